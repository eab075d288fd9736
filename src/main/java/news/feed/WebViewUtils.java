/*
 * Static helpers around WebView. They create a NestedScrollWebView after syncing cookies through
 * CookieSyncManager, pause and resume a view, and point its database path at an app-private
 * directory.
 */
package news.feed;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import app.webview.BaseWebView;
import app.webview.NestedScrollWebView;

import it.lannorio.newsengine.LannorioRssReaderActivity;

public abstract class WebViewUtils {

    public static BaseWebView createCookieStore(LannorioRssReaderActivity activity){
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        // createInstance must run before sync, since sync is called on the instance it returns.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        return webView;
    }

    public static void pauseWebView(WebView v){
        v.onPause();
    }

    public static void setDatabaseDir(WebView v, Context context){
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the "databases" directory if it does
        // not exist.
        v.getSettings().setDatabasePath(context.getDir("databases", 0).getPath());
    }

    public static void resumeWebView(WebView v){
            v.onResume();
    }

}
