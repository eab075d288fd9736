/*
 * For each navigation in the article WebView, this client decides whether the page loads it,
 * another app handles it, or the load is cancelled. Returning true from either
 * shouldOverrideUrlLoading cancels the load in the WebView. Blocklisted addresses, file URLs and
 * non-HTTP schemes are cancelled; mail, YouTube and store links start intents; plain http or https
 * links load in place. The request-based variant applies this app routing only to navigations made
 * by a user gesture, while the string variant applies it to all of them. Page start and finish
 * show and hide the activity's loadingBar, and a crashed renderer makes the activity rebuild its
 * WebView.
 */
package app.webview;

import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

import app.analytics.AppServices;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import news.feed.BlacklistChecker;
import it.lannorio.newsengine.CrashWrapperApp;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

public class ArticleWebViewClient extends WebViewClient {
    /**
     * The owning activity supplies intents, toasts, the loading bar and the article state. It is
     * set once, in the constructor.
     */
    LannorioRssReaderActivity activity;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        LogUtil.forceLogInfo("ARTICLEWEBVIEW", "onReceivedError " + failingUrl + " " + errorCode + " " + description);
        // The newer overload below calls super, and the default implementation passes main-frame
        // errors to this method. Those failures therefore end in this short toast, which carries
        // the error description.
        Toast toast = Toast.makeText(activity, activity.getString(R.string.errorMessage) + ": " + description, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onReceivedError(WebView wv, WebResourceRequest wrr, WebResourceError wre) {
        LogUtil.forceLogInfo("ARTICLEWEBVIEW", "onReceivedError " + wrr.getUrl().toString() + " " + wre.toString());
        super.onReceivedError(wv, wrr, wre);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        LogUtil.forceLogInfo("ARTICLEWEBVIEW", "onReceivedSslError " + error.toString());
        // Any SSL error cancels the load with no prompt to the user, so the page stays unloaded.
        handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "shouldInterceptRequest " + request.getUrl());
        // This only logs. The default returns null, so the WebView fetches every resource itself.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        final String url = request.getUrl().toString();

        if (url == null) {
            LogUtil.logDebugTimed("ARTICLEWEBVIEW", "url null");
            return false;
        } else {
            LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "shouldOverrideUrlLoading2 " + url);
            final Uri uri = Uri.parse(url);
            // The literal "LANNORIO" skips the blocklist. Returning true cancels a blocked
            // navigation without any message.
            if (!"LANNORIO".equals(url) && BlacklistChecker.isBlacklisted(((CrashWrapperApp) activity.getApplication()), uri)) {
                LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "shouldOverrideUrlLoading2 url blacklisted " + url);
                return true;
            }
            LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "shouldOverrideUrlLoading2 " + url);

            // App routing runs only for navigations made by a gesture. Without a gesture, the
            // request falls through to the scheme check at the end: an http or https target loads
            // in place and anything else is cancelled.
            if (request.hasGesture()) {
                // Local file links are cancelled, not loaded.
                if (url.startsWith("file:///")) {
                    return true;
                }
                if (url.startsWith("mailto:")) {
                    // MailTo splits the address into recipient, subject, body and cc for the app's
                    // email intent, and the WebView does not load it.
                    MailTo mt = MailTo.parse(url);
                    Intent i = AppUtils.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    activity.startActivity(i);
                    return true;
                }
                // articleLoadPending is true whenever the target differs from the activity's
                // articleUrl. It is set before the YouTube and store checks, so it is also updated
                // for links that go to other apps.
                if (!url.equals(activity.articleUrl)) {
                    activity.articleLoadPending = true;
                } else {
                    activity.articleLoadPending = false;
                }
                // Any host containing youtube.com, such as m.youtube.com, goes to an external VIEW
                // intent. If no app handles it, a toast shows the link. Either way, the load in
                // the WebView is cancelled.
                if (uri.getHost() != null && uri.getHost().contains("youtube.com")) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW");
                    viewIntent.setData(Uri.parse(url));
                    try {
                        activity.startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, activity.getString(R.string.errorActivityNotFoundMessage, Uri.parse(url)), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (url.startsWith("http://market.android.com/details?") || url.startsWith("https://market.android.com/details?")
                        || url.startsWith("http://play.google.com/store/apps/details?") || url.startsWith("https://play.google.com/store/apps/details?")) {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://" + url.substring(url.indexOf("details?")))));
                    } catch (android.content.ActivityNotFoundException e) {
                        // With no market handler, the original web link is opened through a plain
                        // VIEW intent.
                        activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                    }
                    return true;
                }
                // A web link followed by a gesture loads in the WebView.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    return false;
                }
            }
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "Unrecognized scheme " + url);
                return true;
            }
            return false;
        }
    }

    /**
     * In this deprecated variant, the blocklist, file, mail, YouTube and store rules apply to
     * every navigation, whether or not it came from a gesture, and articleLoadPending is left
     * unchanged.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            LogUtil.logDebugTimed("ARTICLEWEBVIEW", "url null");
            return false;
        } else {
            final Uri uri = Uri.parse(url);
            if (!"LANNORIO".equals(url) && BlacklistChecker.isBlacklisted(((CrashWrapperApp) activity.getApplication()), uri)) {
                LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "shouldOverrideUrlLoading url blacklisted " + url);
                return true;
            }

            LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "shouldOverrideUrlLoading " + url);
            if (url.startsWith("file:///")) {
                return true;
            }

            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = AppUtils.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                activity.startActivity(i);
                return true;
            }
            if (uri.getHost() != null && uri.getHost().contains("youtube.com")) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse(url));
                try {
                    activity.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, activity.getString(R.string.errorActivityNotFoundMessage, Uri.parse(url)), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            if (url.startsWith("http://market.android.com/details?") || url.startsWith("https://market.android.com/details?")
                    || url.startsWith("http://play.google.com/store/apps/details?") || url.startsWith("https://play.google.com/store/apps/details?")) {
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://" + url.substring(url.indexOf("details?")))));
                } catch (android.content.ActivityNotFoundException e) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                }
                return true;
            } else if (url.startsWith("https://") || url.startsWith("http://")) {
            } else {
                // The empty http/https branch above lets web links fall through to return false
                // and load in the WebView. Any other scheme is cancelled here.
                LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "Unrecognized scheme " + url);
                return true;
            }

            return false;
        }
    }

    public ArticleWebViewClient(LannorioRssReaderActivity readerActivity) {
        super();
        activity = readerActivity;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW", "onLoadResource : " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        BaseWebView pv = (BaseWebView) view;
        LogUtil.forceLogInfo("ARTICLEWEBVIEW", "Page Finished");
        // The viewport check runs after the default handling. The bar is then hidden whatever
        // value onProgressChanged last saw.
        pv.checkViewport();
        activity.loadingBar.setVisibility(View.GONE);

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        BaseWebView pv = (BaseWebView) view;
        LogUtil.forceLogInfo("ARTICLEWEBVIEW", "Page Started: " + url);
        // The bar is shown at each page start, and the activity is told the new URL.
        activity.loadingBar.setVisibility(View.VISIBLE);
        activity.onArticlePageStarted(url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true reports the renderer loss as handled, so the app process is not killed.
        // The event is logged first.
        AppServices.getInstance(activity).logEvent(activity, "webview_crashed_prevented", null);
        // Only the activity's main webView is rebuilt.
        if (view == activity.webView) {
            activity.recreateWebView();
        }
        return true;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        LogUtil.forceLogInfo("ARTICLEWEBVIEW", "onReceivedHttpError " + request.getUrl().toString());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        LogUtil.forceLogDebugTimed("ARTICLEWEBVIEW",
                "onSafeBrowsingHit url:" + request.getUrl().toString() + " threatType:" + threatType);
        // The super call keeps the default Safe Browsing response; this method only adds logging
        // of the threat type.
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        BaseWebView pv = (BaseWebView) view;
        // The viewport check runs before the default scale handling.
        pv.checkViewport();
        super.onScaleChanged(view, oldScale, newScale);
    }

}
