/*
 * Static helpers for a news app: theme lookups, converting feed and saved items into Article
 * objects, remote config with resource fallbacks, image URL sizing, fire-and-forget analytics
 * posts, WebView cache expiry, HTTP text downloads with mirror fallback, a feedback email, and
 * opening links or store pages. The network paths share one chain: fetchFromMirrors calls
 * downloadUrlDefault or downloadText, which build OkHttp requests on clients from
 * AdsConfigManager. cleanWebViewCacheIfExpired and clearWebViewCache share the "lastDBDeleteTime"
 * preference, which the first reads and the second rewrites after each clear.
 */
package app.feeds2;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.lannorio.newsengine.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AppServices;
import okhttp3.RequestBody;
import app.config.AdsConfigManager;
import app.model.Article;
import app.model.FeedEntry;
import app.readitem.ReadItem;

import it.lannorio.share.ShareActionReceiver;

public abstract class AppUtils {

    /**
     * An attribute of 0 gives 0 without touching the theme. An attribute the theme cannot resolve
     * throws Resources.NotFoundException. resolveRefs is true, so a reference is followed through
     * to the final resource id.
     */
    public static int getThemeResourceId(Activity activity, int newsEngineThemeAttr) {
        if (newsEngineThemeAttr == 0) {
            return 0;
        }
        TypedValue value = new TypedValue();
        if (!activity.getTheme().resolveAttribute(newsEngineThemeAttr, value, true)) {
            throw new Resources.NotFoundException();
        }
        return value.resourceId;
    }

    /**
     * Resolves the fixed mytheme_cardBackgroundColor attribute and returns its data field, which
     * holds the packed color for a color attribute; if nothing resolves, the fresh TypedValue's
     * default data is returned.
     */
    public static int getCardBackgroundColor(Context context, int newsEngineThemeAttr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.mytheme_cardBackgroundColor, value, true);
        return value.data;
    }

    /**
     * Copies the String, Long, Integer, Float and Boolean values of a JSON object into a Bundle
     *
     * @return null on a JSON error
     */
    public static Bundle jsonToBundle(JSONObject json) {
        try {
            Bundle bundle = new Bundle();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values of any other type, such as nested objects, arrays, Double or JSON null,
                // match no branch and are left out of the Bundle without error.
                Object value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                    continue;
                }
                if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                    continue;
                }
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                    continue;
                }
                if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                    continue;
                }
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                }
            }
            return bundle;
        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("UTILS", "JSON ERROR", e);
            return null;
        }
    }

    /**
     * The feed entry's category becomes the article's source and its mobileLink the mirrorLink;
     * description and category stay unset, unlike the ReadItem overload.
     */
    public static Article toArticle(FeedEntry entry) {
        if (entry == null) {
            return null;
        }
        Article article = new Article();
        article.source = entry.category;
        article.mirrorLink = entry.mobileLink;
        article.date = entry.pubDate;
        article.imageUrl = entry.imageUrl;
        article.link = entry.link;
        article.title = entry.title;
        return article;
    }

    /**
     * The same for an article saved in Realm. A null item gives null.
     */
    public static Article toArticle(ReadItem item) {
        if (item == null) {
            return null;
        }
        Article article = new Article();
        article.title = item.getTitle();
        article.link = item.getLink();
        article.date = item.getPubDate();
        article.source = item.getSource();
        article.mirrorLink = item.getMobileUrl();
        article.imageUrl = item.getImageUrl();
        article.description = item.getDescription();
        article.category = item.getCategory();
        return article;
    }

    /**
     * Reads a remote config string, falling back to the "RemoteConfigDefault_" string resource
     * when the remote value is empty
     */
    public static String getRemoteConfigString(Context context, String key) {
        String value = AppServices.getRemoteString(context, key);
        // Only an exact empty string triggers the fallback, so a null remote value is returned as
        // it is. For key "ads" the looked-up resource is string/RemoteConfigDefault_ads; a missing
        // resource or null Resources gives "".
        if ("".equals(value)) {
            LogUtil.logDebugTimed("RemoteConfig", "Get String " + key + " getting from appconfig xml");
            Resources resources = context.getResources();
            if (resources != null) {
                int identifier = resources.getIdentifier("RemoteConfigDefault_" + key, "string", context.getPackageName());
                if (identifier != 0) {
                    value = context.getString(identifier);
                } else {
                    value = "";
                }
            } else {
                value = "";
            }
        }
        LogUtil.logDebugTimed("RemoteConfig", "Get String " + key + ": " + value);
        return value;
    }

    /**
     * Content type of the JSON body that sendAnalyticsEvent posts.
     */
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /***
     * Append image size for type of server
     */
    public static String appendImageSize(String currentUrl, int size) {
        // URLs on hosts outside this list come back unchanged.
        if (currentUrl.contains(".nyb.netdna-cdn.com")
                || currentUrl.contains(".netdna-ssl.com")
                || currentUrl.contains(".appspot.com")
                || currentUrl.contains(".r.worldssl.net")
                || currentUrl.contains("r.cdnsun.net")
                || currentUrl.contains("gbal.newsappdev.example")
            ) {

            // Only the first '$' is replaced: "img/$pic.jpg" with size 300 becomes
            // "img/300/pic.jpg". Without '$', "&size=300" is appended, which assumes the URL
            // already has a query string.
            if (currentUrl.contains("$")) {
                int dollar = currentUrl.indexOf("$");
                String leftPart = currentUrl.substring(0, dollar);
                String rightPart = currentUrl.substring(dollar + 1);
                return leftPart + size + "/" + rightPart;
            } else {

                return currentUrl + "&size=" + size;
            }
        }

        return currentUrl;
    }

    /**
     * The TAG argument is sent as the event's action name, and the article's Date goes through
     * sendAnalyticsEventWithDate.
     */
    public static void shareItem(Context context, String TAG, Article item) {
        sendAnalyticsEventWithDate(context, TAG, item.link, item.imageUrl,
                item.mirrorLink, item.newsfeed, item.source, item.title, item.date);
    }

    /**
     * Does nothing unless the stats server from AdsConfigManager starts with "http". action, link
     * and app are always sent; the other fields only when present. The request is queued
     * asynchronously and this method returns at once.
     */
    public static void sendAnalyticsEvent(Context context, String action, String link, String img, String mlink, String newsfeed, String nfname, CharSequence seq, long itemDate) {
        String statsUrl = AdsConfigManager.getInstance().getStatsServer();
        if (statsUrl != null && statsUrl.startsWith("http")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", action);
                jsonObject.put("link", link);
                jsonObject.put("app", context.getPackageName());
                if (img != null) {
                    jsonObject.put("img", img);
                }
                if (mlink != null) {
                    jsonObject.put("mlink", mlink);
                }
                if (newsfeed != null) {
                    jsonObject.put("newsfeed", newsfeed);
                }
                if (nfname != null) {
                    jsonObject.put("nfname", nfname);
                }
                if (seq != null) {
                    jsonObject.put("title", seq);
                }
                // A date of 0 or below means unknown and is left out.
                if (itemDate > 0) {
                    jsonObject.put("date", itemDate);
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                // The push token is read from default preferences under "PUSH_token"; when it is
                // set, it is sent together with src "FCM".
                String currentToken = sp.getString("PUSH_token", null);
                if (currentToken != null && !currentToken.isEmpty()) {
                    jsonObject.put("token", currentToken);
                    jsonObject.put("src", "FCM");
                }


                // The event is posted to the stats server path "/as".
                final Request request = new Request.Builder().url(
                        statsUrl + "/as")
                        .post(RequestBody.create(jsonObject.toString(), jsonMediaType))
                        .build();

                // Both callbacks are empty, so the outcome of the request is never looked at.
                FirebasePerfOkHttpClient.enqueue(AdsConfigManager.getInstance().getHttpClient(context).newCall(request), new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) {

                    }

                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Send a news analytics event
     *
     * @param action    event name
     * @param link      news link
     * @param img       item image
     * @param mlink     mirror link
     * @param newsfeed  newsfeed id
     * @param nfname    newsfeed name
     * @param itemDate  news date
     */

    public static void sendAnalyticsEventWithDate(Context context, String action, String link, String img, String mlink, String newsfeed, String nfname, CharSequence seq, Date itemDate) {
        // A null date becomes 0, which sendAnalyticsEvent treats as no date.
        long millis = itemDate == null ? 0 : itemDate.getTime();
        sendAnalyticsEvent(context, action, link, img, mlink, newsfeed, nfname, seq, millis);
    }

    /**
     * The Handler is bound to the calling thread's Looper, so this must be called on a thread that
     * has one, and the clear runs on that thread 200 ms later. sp and context are not used until
     * the Runnable runs.
     */
    public static void clearWebViewCache(final SharedPreferences sp, Context context, final WebView webView) {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
                webView.clearHistory();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
                // The clear time is written only after the clear runs; cleanWebViewCacheIfExpired
                // measures the next expiry from it.
                sp.edit().putLong("lastDBDeleteTime", System.currentTimeMillis()).apply();

            }
        }, 200);
    }

    /**
     * check if a preference flag is set
     *
     * @return true if is set
     */
    public static boolean hasFlag(int preferenceValue, int flag) {
        // Example: preference 5 (binary 101) and flag 4 give 4, which is set; flag 2 gives 0,
        // which is not set.
        return (preferenceValue & flag) > 0;
    }

    /**
     * return true if no network is active
     */
    public static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only the absence of an active network counts; a network that is active but has no
        // working connection still reads as available.
        return activeNetworkInfo == null;
    }

    /**
     * Returns true when the item is whitelisted or its format is filtered. A whitelist entry
     * matches "format_value" or the bare value, ignoring case; for format "tag" and value "sport",
     * either "tag_sport" or "sport" matches. The filter list is compared against the format only.
     */
    public static boolean matchesFilter(String filterStringValue, String format, String whitelist, String filter) {
        boolean isWhiteListed = false;
        String currentLookupTag = format + "_" + filterStringValue;
        if (whitelist != null && !whitelist.isEmpty()) {
            // Entries are not trimmed, so "a, b" yields " b", which matches nothing that lacks the
            // leading space.
            String[] currentWhitelist = whitelist.split(",");
            for (String aCurrentWhitelist : currentWhitelist) {
                if (currentLookupTag.equalsIgnoreCase(aCurrentWhitelist)
                        || filterStringValue.equalsIgnoreCase(aCurrentWhitelist)
                        ) {
                    isWhiteListed = true;
                    break;
                }

            }
        }

        // A whitelist match returns true before the filter list is checked.
        if (!isWhiteListed) {
            if (filter != null && !filter.isEmpty()) {
                String[] currentBlackList = filter.split(",");
                for (String aCurrentBlacklist : currentBlackList) {
                    if (aCurrentBlacklist.equalsIgnoreCase(format)) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /***
     * concat 2 arrays of Object
     */
    public static Object[] concatArrays(Object[] array1,
                                       Object[] array2) {
        // copyOf makes a new array of the combined length with array1 at the front, and array2
        // fills the tail: lengths 2 and 3 give length 5 with array2 from index 2. The result keeps
        // array1's runtime component type, so an array2 element that type cannot hold throws
        // ArrayStoreException.
        array1 = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, array1, array1.length - array2.length, array2.length);
        return array1;
    }


    public static Intent createEmailIntent(String email, String subject, String body, String cc) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_CC, cc);
        // The message/rfc822 type asks the system for apps that handle mail messages.
        i.setType("message/rfc822");
        return i;
    }


    /**
     * Timeout passed to getHttpClientWithTimeout for normal downloads; fetchFromMirrors triples it
     * for the last mirror.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT = 5000;

    public static String downloadUrlDefault(Context context, String url) throws IOException {
        return downloadText(context, url, DEFAULT_REQUEST_TIMEOUT);
    }

    /**
     * Opens a mail chooser addressed to support, attaching a logcat dump when the
     * enableLogCatinSupportEmail resource allows it. The dump and compression run on the calling
     * thread and wait for the logcat process to finish.
     */
    public static void sendFeedbackEmail(Context context) {
        File attachment = null;
        File txtFile;
        boolean sendLogCat = false;
        try {
            // Any failure reading the resource leaves sendLogCat false, so no log is attached.
            sendLogCat = context.getResources().getBoolean(R.bool.enableLogCatinSupportEmail);
        } catch (Exception e) {
        }

        if (sendLogCat) {


            txtFile = new File(context.getExternalCacheDir().getAbsolutePath(), "logcat.txt");
            attachment = txtFile;
            java.lang.Process logcat = null;
            try {
                // waitFor blocks until logcat has written the dump file before it is compressed.
                logcat = Runtime.getRuntime().exec("logcat -d -f" + txtFile.getAbsolutePath());
                logcat.waitFor();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            // The compressed copy goes next to the plain dump in the external cache directory.
            File gzipFile = new File(context.getExternalCacheDir().getAbsolutePath(), "logcat.txt.gz");
            byte[] buffer = new byte[1024];
            // Both streams are closed however the copy ends.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(gzipFile));
                 FileInputStream inputStream = new FileInputStream(txtFile)) {
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    gzipOutputStream.write(buffer, 0, len);
                }
                gzipOutputStream.finish();
                // the compressed log replaces the plain one only when compression succeeded
                attachment = gzipFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ACTION_SENDTO with a bare "mailto:" URI asks for mail apps only.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@newsapp.example"});
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The subject uses the application label; if package info cannot be read, the subject
            // is left out.
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact form for " + context.getString(pInfo.applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // attachment holds the gzip file when compression succeeded and the plain text dump
        // otherwise.
        if (sendLogCat) {
            // A content link through the app's FileProvider, which the chosen mail app may read.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", attachment));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }


        JSONObject params = new JSONObject();
        try {
            // Logged with an empty parameter object.
            AppServices.logRemoteEvent(context, "feedback:clicked", params);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Intent receiver = new Intent("it.lannorio.share.SHARE_ACTION");
        // Named explicitly: a manifest receiver gets no implicit broadcast.
        receiver.setClass(context, ShareActionReceiver.class);
        receiver.putExtra("eventName", "feedback:sent");
        // FLAG_IMMUTABLE means the receiving side cannot change the "eventName" extra set above.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiver, PendingIntent.FLAG_IMMUTABLE);
        // The chooser fires the IntentSender once the user picks a target, so "feedback:sent" goes
        // to ShareActionReceiver only after a choice and not on cancel.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.mail_sender_list_title), pendingIntent.getIntentSender()));
    }

    /**
     * "WVCacheClean" holds the expiry in days as a string, default "3"; 0 turns the clearing off.
     */
    public static void cleanWebViewCacheIfExpired(SharedPreferences sp, Context context, WebView webView) {
        String k = sp.getString("WVCacheClean", "3");
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        int preferenceCacheClean = Integer.parseInt(k != null ? k : "3");
        if(preferenceCacheClean != 0) {
            long lastDBCacheCleanTime = sp.getLong("lastDBDeleteTime", 0);
            if (lastDBCacheCleanTime == 0) {
                //First call only records the current time
                sp.edit().putLong("lastDBDeleteTime", System.currentTimeMillis()).apply();
            } else {
                // The long literal keeps the product from overflowing int. With 3 days the window
                // is 259,200,000 ms, so a clear last recorded over 3 days ago schedules a new one.
                if (lastDBCacheCleanTime + (preferenceCacheClean * 86400000L) < System.currentTimeMillis()) {
                    AppUtils.clearWebViewCache(sp, context, webView);
                }
            }
        }
    }

    /***
     * Downloads an http url directly; any other path (prefixed with /f/ when not starting with /)
     * is tried on each fallback server in turn, the last one with a longer timeout
     */
    public static String fetchFromMirrors(Context context, String endUrl) throws IOException {
        // Full URLs bypass the mirrors. For "abc.json" the path becomes "/f/abc.json" and is
        // appended to each server.
        LogUtil.logDebugTimed("Get URL Mirrors", endUrl);
        if(endUrl.startsWith("http")) {
            return AppUtils.downloadUrlDefault(context, endUrl);
        }else{
            if(!endUrl.startsWith("/")) {
                endUrl = "/f/"+endUrl;
            }
            String servers[] = AdsConfigManager.getInstance().getFallbackServers();
            // Servers are tried in order, and the first successful download is returned at once.
            for(int cnt = 0;cnt < servers.length;cnt++) {
                String site = servers[cnt];
                try{
                    String finalUrlString = site+endUrl;
                    LogUtil.logDebugTimed("Get URL Mirrors", "site "+cnt+" trying : "+finalUrlString);
                    // The last server gets three times the default timeout as a final attempt.
                    if(cnt == (servers.length - 1)) {
                        return AppUtils.downloadText(context, finalUrlString, AppUtils.DEFAULT_REQUEST_TIMEOUT * 3);
                    }else {
                        return AppUtils.downloadUrlDefault(context, finalUrlString);
                    }
                }catch(Exception e){
                    LogUtil.logDebugTimed("Get URL Mirrors", e.getMessage());
                }
            }
        }
        // Reached when every server failed or the list was empty; the IOException carries no
        // message.
        throw new IOException();
    }

    /**
     * Downloads the body as UTF-8 text whatever charset the server declares. A non-success status
     * closes the response and throws an IOException with the code and URL.
     */
    public static String downloadText(Context context, String url, long timeOuts) throws IOException {
        // Setting Accept-Encoding by hand means OkHttp does not decompress the body on its own, so
        // gzip has to be undone below.
        final Request request = new Request.Builder().addHeader("Accept-Encoding","gzip").url(
                url)
                .build();

        Response response = FirebasePerfOkHttpClient.execute(AdsConfigManager.getInstance().getHttpClientWithTimeout(context, timeOuts).newCall(request));
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        final String encoding = response.header("Content-Encoding");
        InputStream in = response.body().byteStream();

        // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
        // gzip throws IOException here.
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            in = new GZIPInputStream(in);
        }
        StringBuilder builder = new StringBuilder(16384);
        char[] buffer = new char[1024];
        int bytesRead;
        try {
            Reader bin = new InputStreamReader(in, StandardCharsets.UTF_8);

            // read returns -1 at end of stream; reads of 0 chars append nothing and the loop
            // continues.
            do {
                bytesRead = bin.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    builder.append(buffer, 0, bytesRead);
                }
            } while (bytesRead >= 0);

        } finally {
            // Closing the body releases the connection even when reading fails.
            response.body().close();
        }
        LogUtil.logDebugTimed("GetURL", "got " + response.code() + " size " + builder.length() + " for " + url);
        // Each header is logged only when debug logging is on; response.headers() is built again
        // on each pass.
        for (int cnt = 0; cnt < response.headers().size(); cnt++) {
            String h = response.headers().name(cnt);
            LogUtil.logDebugTimed("GetURL", h + ": " + response.headers().get(h));
        }
        return builder.toString();
    }

    public static String intentToString(Intent intent) {
        // A null intent gives null; otherwise its extras are appended in bundleToString's form.
        return intent == null ? null : intent.toString() + " " + bundleToString(intent.getExtras());
    }

    /**
     * Produces text such as "Bundle[a=1, b=[1, 2]]", with keys in keySet order. Primitive and
     * object arrays go through Arrays.toString so their contents show rather than an array
     * reference; a null bundle gives "Bundle[null]".
     */
    public static String bundleToString(Bundle bundle) {
        final StringBuilder b = new StringBuilder("Bundle[");
        if (bundle == null) {
            b.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    b.append(", ");
                }
                b.append(key);
                b.append('=');
                Object o = bundle.get(key);
                if (o instanceof int[]) {
                    b.append(Arrays.toString((int[]) o));
                } else if (o instanceof byte[]) {
                    b.append(Arrays.toString((byte[]) o));
                } else if (o instanceof boolean[]) {
                    b.append(Arrays.toString((boolean[]) o));
                } else if (o instanceof short[]) {
                    b.append(Arrays.toString((short[]) o));
                } else if (o instanceof long[]) {
                    b.append(Arrays.toString((long[]) o));
                } else if (o instanceof float[]) {
                    b.append(Arrays.toString((float[]) o));
                } else if (o instanceof double[]) {
                    b.append(Arrays.toString((double[]) o));
                } else if (o instanceof String[]) {
                    b.append(Arrays.toString((String[]) o));
                } else if (o instanceof CharSequence[]) {
                    b.append(Arrays.toString((CharSequence[]) o));
                } else if (o instanceof Parcelable[]) {
                    b.append(Arrays.toString((Parcelable[]) o));
                } else if (o instanceof Bundle) {
                    // A nested Bundle is printed recursively in the same form.
                    b.append(bundleToString((Bundle) o));
                } else {
                    b.append(o);
                }
                first = false;
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * If no app handles the URI, ActivityNotFoundException reaches the caller.
     */
    public static void openUrlInBrowser(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    public static void openMarketOrUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        if (url.startsWith("market://")) {
            try {
                context.startActivity(i);
                return;
            } catch (ActivityNotFoundException e) {
                //app not installed, try opening in browser
                if (url.contains("details?")) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + url.substring(url.indexOf("details?"))));
                }
            }
        }

        // Second attempt: the web store intent after a rewrite, or the original intent for links
        // that are not market links.
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            //no activity can open this link
            Toast.makeText(context, context.getString(R.string.errorActivityNotFoundMessage, uri), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openAppStore(Context context, String storeLink) {
        if (!URLUtil.isValidUrl(storeLink)) {
            //try with package name
            storeLink = "market://details?id=" + storeLink;
        }
        // The referrer is joined with '&', so it expects storeLink to already have a query string.
        // %3D and %26 encode '=' and '&' inside the one referrer value.
        storeLink += "&referrer=utm_medium%3DinappCross%26utm_source%3D" + context.getString(R.string.app_name);

        openMarketOrUrl(context, storeLink);

    }


}
