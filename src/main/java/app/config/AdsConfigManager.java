/*
 * Holds app-wide settings in one singleton that is created when the class loads: server addresses,
 * daily ad quotas parsed from a JSON ads config, dark-mode state, shared HTTP clients, a
 * background executor and a downloaded blacklist. fetchRemoteConfig applies remote values: it
 * replaces the server lists, parses and saves the ads config, and stores several defaults in
 * preferences. loadSavedAdsConfig restores the last saved config. Daily ad counters live in
 * SharedPreferences. They are reset to the parsed limits whenever the day of year changes, and
 * then decremented as ads are shown. SDK and Realm setup run as tasks on the shared executor, and
 * the wait and getter methods block on those futures once the matching init method has submitted
 * its task.
 */
package app.config;

import app.feeds2.LogUtil;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import app.analytics.AppServices;
import app.analytics.AudienceNetworkInitializer;
import app.analytics.ConsentSettings;
import app.feeds2.ConsentHelper;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import app.listeners.ConfigListener;

import io.realm.Realm;

import it.lannorio.newsengine.R;

import okio.BufferedSink;
import okio.Okio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.storage.AppRealm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.WebViewFeature;

public class AdsConfigManager {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final AdsConfigManager instance = new AdsConfigManager();
    /**
     * Written by updateDarkMode and read by applyTheme. It keeps its last value when the theme
     * preference resolves to something other than L or D.
     */
    public boolean darkMode;
    /**
     * adsConfigJson holds the last JSON string that parseAdsConfig accepted, and hasAdsConfig
     * tests it against null.
     */
    public String adsConfigJson, sourceName, lastSource;
    /**
     * Daily limits parsed from the ads config. A value of -100 means no limit, because every
     * canShow method returns true for it.
     */
    public int banners, interstitials, natives , taboolas;
    /**
     * Integer ids read from the matching JSON arrays. parseAdsConfig builds a new list on each
     * call, and an error part-way through an array keeps the ids added before it.
     */
    public ArrayList interstitialAdIds,
            nativeAdIds,
            taboolaAdIds;

    private AdsConfigManager() {
    }

    public static AdsConfigManager getInstance() {
        return instance;
    }

    /**
     * Returns the stored array itself, not a copy. It is null until loadServerDefaults or
     * setServers runs.
     */
    public String[] getFallbackServers() {
        return fallbackServers;
    }

    private String baseUrl = null;
    private String[] fallbackServers = null;
    /**
     * Null means not yet known. In that case getStatsServer and getPushServer try the preference
     * key on each call.
     */
    private String statsServer = null;
    private String pushServer = null;
    /**
     * Guards Picasso.setSingletonInstance, which Picasso allows only once per process. It becomes
     * true only after that call succeeds.
     */
    private boolean picassoInitialized = false;
    /**
     * Core size 8 and maximum 20, but with an unbounded LinkedBlockingQueue the pool does not grow
     * past its 8 core threads: extra tasks wait in the queue. The 4-second keep-alive applies only
     * to threads above the core.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(8, 20, 4, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    public int retryCount = 0;
    /**
     * Timestamp of the accepted config source. setConfigSource uses it to let the earliest
     * timestamp win.
     */
    private long configTimestamp;
    private String configSource;
    private ConfigListener configListener;
    /** Set once remote config has reported (fetched, timed out or failed), with or without a listener. */
    public boolean configReported;
    public Boolean mostRecentDefault = null;
    public String mrFeedsDefault = null;
    public String imagePosition = null;
    public String configName = "undef";
    public boolean pendingLoad = false;
    private boolean mobileAdsInitialized = false;
    /**
     * Each future is null until its init method submits a task. realmFuture and realmInitFuture
     * point to the same task.
     */
    private Future mobileAdsFuture = null, audienceNetworkFuture, realmFuture, realmInitFuture;
    private boolean secondarySdkInitialized = false;
    private boolean audienceNetworkInitialized = false;
    private boolean realmInitialized = false;
    private AppRealm realmHelper;
    /**
     * Maps a boxed Long timeout in milliseconds to its client. put and get both box the same long
     * value, so lookups match.
     */
    private HashMap httpClients;
    /**
     * A single cache object shared by every client, capped at 52428800 bytes, which is 50 × 1024 ×
     * 1024 (50 MiB).
     */
    private Cache httpCache;
    private String defaultAdsConfig;
    /**
     * Kept in memory only. The URL of the file last written to disk is stored separately under the
     * LastBlackListUrl preference.
     */
    private String lastBlacklistUrl = null;
    /**
     * The lines of the blacklist file. BlacklistFetcher replaces the list on an executor thread.
     * It stays null until a non-empty file has been read.
     */
    private ArrayList blacklist;
    /**
     * Each budget allows two successful tryConsume calls per process. No method of this class
     * refills them.
     */
    int retryBudget=2;
    int altRetryBudget=2;

    /**
     * The result comes only from ConsentHelper.hasRequiredConsent. No network state is queried
     * here.
     */
    public boolean checkConnectivity(Context context) {
        return ConsentHelper.hasRequiredConsent(context);
    }
    public ExecutorService getExecutor() {
        return executor;
    }
    private SharedPreferences preferences;
    /**
     * Cache for the ShowNewButton preference. Null means it has not been read yet.
     */
    Boolean showNewButton = null;

    /**
     * Caches the application context's default preferences on the first call, so later calls
     * ignore their argument. getPushServer and getStatsServer read this field directly and see
     * null until this method has run once.
     */
    public SharedPreferences getPreferences(Context context) {
        if (preferences==null) {
            preferences= PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );
        }
        return preferences;
    }

    /**
     * Takes the count returned by readBannerDaily after its day check and stores one less. The
     * -100 no-limit value is left alone, as is any value at or below -90, so the stored count
     * stops at -90. Example: with 1 remaining, the store becomes 0 and canShowBanner then returns
     * false.
     */
    public void decrementBanners(Context context, SharedPreferences prefs) {

        int remaining = readBannerDaily(context,prefs);
        if ((remaining != -100) && (remaining > -90) ){
            prefs.edit().putInt("curdayBanners", --remaining).apply();
        }
    }

    /**
     * True for the -100 no-limit value or any positive count. Zero and other negative counts mean
     * the day's quota is used up.
     */
    public boolean canShowBanner(Context context, SharedPreferences prefs) {
        int remaining = getInstance().readBannerDaily(context,prefs);

        return (remaining == -100) || (remaining > 0);
    }

    /**
     * Same rule as decrementBanners, applied to the curdayNatives key through the cached
     * preferences.
     */
    public void decrementNative(Context context) {

        SharedPreferences prefs = getPreferences(context);
        int remaining = readNativeDaily(context,prefs);
        if ((remaining != -100) && (remaining > -90) ){
            prefs.edit().putInt("curdayNatives", --remaining).apply();
        }
    }

    /**
     * Reads through getNativeDaily, which also resets the counters when a new day starts.
     */
    public boolean canShowNative(Context context) {
        int remaining = getInstance().getNativeDaily(context);
        return (remaining == -100) || (remaining > 0);
    }

    public boolean canShowTaboola(Context context) {
        int remaining = getInstance().getTaboolaDaily(context);
        return (remaining == -100) || (remaining > 0);
    }

    /**
     * Uses the preferences passed in rather than the cached ones. The day check and the -100 rule
     * are the same as for banners.
     */
    public boolean canShowInterstitial(Context context, SharedPreferences prefs) {
        int remaining = getInstance().readInterstitialDaily(context,prefs);
        return (remaining == -100) || (remaining > 0);
    }

    /**
     * Same rule as decrementBanners, applied to the curdayInterstitials key.
     */
    public void decrementInterstitial(Context context) {

        SharedPreferences prefs = getPreferences(context);
        int remaining = readInterstitialDaily(context,prefs);
        if ((remaining != -100) && (remaining > -90) ){
            prefs.edit().putInt("curdayInterstitials", --remaining).apply();

        }
    }

    /**
     * Falls back to the DefaultPushServer preference only while the field is null and the
     * preferences are already cached. A value found there is kept, so the preference is not read
     * again. Returns null when neither source has a value.
     */
    public String getPushServer() {
        if (pushServer == null) {
            if (preferences != null)
                pushServer = preferences.getString("DefaultPushServer", null);
        }
        return pushServer;
    }

    public String getStatsServer()  {
        if (statsServer == null) {
            if (preferences != null)
                statsServer = preferences.getString("DefaultStatsServer", null);
        }
        return statsServer;
    }

    /**
     * Reads the base URL and the fallback server list from resources. A missing array, an empty
     * array, or one whose first entry is empty is replaced by a one-entry array holding the base
     * URL, so afterwards getFallbackServers has at least one entry. Calling this after
     * fetchRemoteConfig would replace a remote list with these defaults.
     */
    public void loadServerDefaults(Context context) {
        baseUrl = context.getString(R.string.burl);


    try {
        // getStringArray throws Resources.NotFoundException for an unknown id. The catch sends any
        // failure to the fallback below.
        fallbackServers = context.getResources().getStringArray(R.array.fallbackServers);
    } catch (Exception e) {
        fallbackServers = null;
    }

    if ((fallbackServers==null) || (fallbackServers.length <1) || (fallbackServers[0].isEmpty())) {
        fallbackServers = new String[] {baseUrl};
    }
}

    /**
     * Returns false without changing any field when the input is null or is not a JSON object.
     * Otherwise each key is read on its own: a missing or wrongly typed key resets only its own
     * fields to a default, and the rest still load.
     */
    public boolean parseAdsConfig(Context context, String adsConfig) {
        if (adsConfig==null) {
            return false;
        }
        JSONObject config =null;
        try {
            config = new JSONObject(adsConfig);
        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("AdsConfig", "Error while parsing config",e);
            e.printStackTrace();
            return false;
        }

        try {
            // configName is reported as the ad_config user property. When the key is missing it
            // falls back to undef and the property is not updated.
            configName = config.getString("configName");
            AppServices.getInstance(context).setUserProperty(context,"ad_config", configName);

            if (AppServices.isTestMode())
                AppServices.onLog("ad_config",configName);

        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("AdsConfig", "Error while parsing config",e);
            configName = "undef";
        }



        // The daily number, set to -100 if not set in the JSON
        try {
            banners = config.getInt("banners");
        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("AdsConfig", "Error while parsing config",e);
            banners = -100;
        }

        // We store here the list of int found in the "interstitial" field of the
        // config JSON
        //
        interstitialAdIds = new ArrayList();
        try {

            // The count and the array share one try block. A count present without its array still
            // ends at -100: for example, {"interstitials":3} gives interstitials -100 and an empty
            // id list.
            interstitials = config.getInt("interstitials");
            JSONArray ids = config.getJSONArray("interstitial");
            for (int i = 0; i < ids.length(); i++) {
                interstitialAdIds.add(ids.getInt(i));
            }
        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("AdsConfig", "Error while parsing config",e);
            interstitials = -100;
        }

        // We store here the list of int found in the "native" field of the
        // config JSON
        //
        nativeAdIds = new ArrayList();
        try {
            // Here the fallback is 0, not -100. A config without natives or without its native
            // array therefore makes canShowNative return false.
            natives = config.getInt("natives");

            JSONArray ids = config.getJSONArray("native");
            for (int i = 0; i < ids.length(); i++) {
                nativeAdIds.add(ids.getInt (i));
            }
        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("AdsConfig", "Error while parsing config",e);
            natives = 0;
        }


        // We store here the list of int found in the "taboola" field of the
        // config JSON
        //
        taboolaAdIds = new ArrayList();
        try {
            // Same pattern as natives, including the fallback of 0.
            taboolas = config.getInt("taboolas");
            JSONArray ids = config.getJSONArray("taboola");
            for (int i = 0; i < ids.length(); i++) {
                taboolaAdIds.add(ids.getInt (i));
            }

        } catch (JSONException e) {
            LogUtil.forceLogDebugThrowable("AdsConfig", "Error while parsing config",e);
            taboolas = 0;
        }

        try {
            // The NP keys are optional overrides. When one is absent, its NP field copies the
            // value just parsed for the plain key, so this block must stay after the plain ones.
            npBanners = config.getInt("NPbanners");
        } catch (JSONException e) {
            npBanners = banners;
        }

        // We store here the list of int found in the "NPinterstitial" field of the
        // config JSON
        npInterstitialIds = new ArrayList();
        try {
            npInterstitials = config.getInt("NPinterstitials");
            // A count present with its array missing also falls back. For example, NPinterstitials
            // 5 without NPinterstitial gives npInterstitials equal to interstitials.
            JSONArray ids = config.getJSONArray("NPinterstitial");
            for (int i = 0; i < ids.length(); i++) {
                npInterstitialIds.add(ids.getInt(i));
            }
        } catch (JSONException e) {
            npInterstitials = interstitials;
            // On fallback the NP list is the same object as interstitialAdIds, so a change to one
            // shows in the other.
            npInterstitialIds = interstitialAdIds;
        }

        // We store here the list of int found in the "NPnative" field of the
        // config JSON
        npNativeIds = new ArrayList();
        try {
            npNatives = config.getInt("NPnatives");
            JSONArray ids = config.getJSONArray("NPnative");
            for (int i = 0; i < ids.length(); i++) {
                npNativeIds.add(ids.getInt(i));
            }
        } catch (JSONException e) {
            npNatives = natives;
            npNativeIds = nativeAdIds;
        }


        // We store here the list of int found in the "NPtaboola" field of the
        // config JSON
        npTaboolaIds = new ArrayList();
        try {
            npTaboolas = config.getInt("NPtaboolas");
            JSONArray ids = config.getJSONArray("NPtaboola");
            for (int i = 0; i < ids.length(); i++) {
                npTaboolaIds.add(ids.getInt(i));
            }

        } catch (JSONException e) {
            npTaboolas = taboolas;
            npTaboolaIds = taboolaAdIds;
        }

        // Assigned only after every field is set, so hasAdsConfig becomes true only once a config
        // has parsed.
        adsConfigJson = adsConfig;
        return true;
    }


    // Load saved config and parse it
    public boolean loadSavedAdsConfig(Context context) {
        // Reads the string that saveAdsConfig stored under AdsConfig. Returns false when nothing
        // was saved or the saved text fails to parse, leaving the fields as they were.
        SharedPreferences prefs = getPreferences(context);
        String savedConfig = prefs.getString("AdsConfig", null);

        if (savedConfig != null) {
            return parseAdsConfig(context,savedConfig);
        }

        return false;
    }

    /**
     * The listener runs on the caller's thread. With no listener, the report is only logged.
     */
    public void notifyConfigReceived(long timestamp) {
        configReported = true;
        if (configListener != null) {
            configListener.onConfigReceived(timestamp);
        } else {
            LogUtil.forceLogInfo("ACMENEWS", "Warning, notifyConfigReceived called but callback not set");
        }
    }

    /**
     * Written asynchronously with apply(). It does not parse the string, so callers check
     * parseAdsConfig first, as fetchRemoteConfig does.
     */
    public void saveAdsConfig(Context context, String adsConfig) {
        getPreferences(context).edit().putString("AdsConfig", adsConfig).apply();
    }


    public void refreshDarkMode(Context context) {
        updateDarkMode(context, getPreferences(context));
    }

    /**
     * Resolves the appColorTheme preference, whose default comes from resources. A follows the
     * system night mode and becomes D or L; L clears darkMode and D sets it. Any other value
     * leaves darkMode unchanged.
     */
    public void updateDarkMode(Context context, SharedPreferences preferences) {
        // don't bother checking settings if darkmode config won't work at all
        if (!isDarkModeAlways(context)) {
            darkMode = false;
            return;
        }

        String appColorTheme = preferences.getString("appColorTheme", context.getString(R.string.pref_app_color_theme_default_value));
        if ("A".equals(appColorTheme)) {
            // uiMode also carries the UI type bits, so it is masked first. Only UI_MODE_NIGHT_YES
            // counts as dark; an undefined night mode resolves to light.
            boolean isSystemDarkMode = ((context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES);

            appColorTheme = isSystemDarkMode ? "D" : "L";
        }

        if ("L".equals(appColorTheme)) {
            darkMode = false;
        } else if ("D".equals(appColorTheme)){
            darkMode = true;
        }
    }

    /**
     * Picks the theme from darkMode, so call updateDarkMode or refreshDarkMode first. Android
     * applies setTheme only to views inflated afterwards. When services is null, only the theme is
     * set and no user property or crash-log entry is written.
     */
    public void applyTheme(Context context, AppServices services) {


        if (darkMode) {
            context.setTheme(R.style.myapp_darkTheme);

            if (services!=null) {
                services.setUserProperty(context, "colorTheme", "Dark");
                AppServices.logCrashLog("Dark Mode on");
            }
        } else {
            context.setTheme(R.style.myapp_lightTheme);
            if (services!=null) {
                services.setUserProperty(context, "colorTheme", "Light");
                AppServices.logCrashLog("Dark Mode off");


            }
        }
    }

    /**
     * Stores the caller's array as given. Unlike loadServerDefaults, it does not check for empty
     * entries.
     */
    public void setServers(String[] srvArray) {
        fallbackServers=srvArray;
    }

    public void setStatsServer(String server) {
        this.statsServer = server;
    }

    public void setPushServer(String srvPush) {
        this.pushServer = srvPush;
    }

    public void setConfigListener(ConfigListener listener) {
        this.configListener = listener;
    }

    /**
     * Keeps the earliest timestamp. The first call is accepted, and a later call replaces the
     * stored source only when its timestamp is smaller. Example: after a call with 100, a call
     * with 90 replaces it and one with 120 is ignored. A stored timestamp of 0 or less counts as
     * unset, so the next call wins.
     */
    public void setConfigSource(String source, long timestamp) {

        if ((configTimestamp > 0L) && (timestamp>=configTimestamp))
            return;
        configTimestamp=timestamp;
        configSource=source;
    }

    public boolean hasAdsConfig() {
        return adsConfigJson != null;
    }

    /**
     * True when the resource flag is set or the installed WebView reports the FORCE_DARK feature.
     * Either one lets updateDarkMode honor the theme preference.
     */
    public boolean isDarkModeAlways(Context context) {
        return context.getResources().getBoolean(R.bool.darkModeAlwaysEnabled) ||
                WebViewFeature.isFeatureSupported("FORCE_DARK");
    }

    /**
     * Every caller uses a 5000 ms connect timeout and so shares the one client cached under that
     * key.
     */
    public OkHttpClient getHttpClient(Context context) {
        return getHttpClientWithTimeout(context, 5 * 1000L);
    }

    /**
     * Builds one client per distinct timeout on first request and reuses it afterwards, and every
     * client uses the shared cache. Only the connect timeout is set; read and write timeouts keep
     * OkHttp's defaults. The first client that succeeds in setting up Picasso becomes its
     * downloader.
     */
    public OkHttpClient getHttpClientWithTimeout(Context context, long timeoutMillis) {
        if (httpClients == null) {
            httpClients=new HashMap();
        }

        OkHttpClient httpClient = (OkHttpClient)httpClients.get(timeoutMillis);
        if (httpClient == null) {

            // The directory sits under the app cache dir, which the system may clear when storage
            // runs low.
            File httpCacheDirectory = new File(context.getCacheDir(), "acmenews-cache");
            if (!httpCacheDirectory.exists())
                httpCacheDirectory.mkdirs();

            if (httpCache==null)
                httpCache = new Cache(httpCacheDirectory, 52428800L);

            // OkHttp requires HTTP/1.1 in the protocol list whenever HTTP/2 is offered. HTTP/2 is
            // used when the server agrees during the TLS handshake.
            List<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_2);
            protocols.add(Protocol.HTTP_1_1);

            httpClient = new OkHttpClient.Builder()
                    .protocols(protocols)
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .cache(httpCache)
                    .build();


            if (!picassoInitialized) {
                try {

                    // setSingletonInstance throws if a Picasso instance already exists, for
                    // example one created earlier by Picasso.get(). The catch logs it and the flag
                    // stays false, so the next newly built client tries again.
                    Picasso picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(httpClient)).build();
                    Picasso.setSingletonInstance(picasso);
                    picassoInitialized = true;
                } catch (Exception e) {
                    LogUtil.forceLogDebugTimed("PicassoInit", e.getMessage());
                }
            }

            // store by timeout
            httpClients.put(timeoutMillis, httpClient);
        }
        return httpClient;
    }


    // Apply the values read from RemoteConfig
    public void fetchRemoteConfig(final Context context) {

        {
            String serversJson = AppServices.getRemoteString(context, "SERVERS_ARRAY");
            // An empty string keeps the previous list. A malformed value or an empty JSON array
            // also leaves it unchanged.
            if (!"".equals(serversJson)) {
                LogUtil.logDebugTimed("RemoteConfigSRVRS_ARRAY", "Get String: " + serversJson);
                try {
                    JSONArray serversArray = new JSONArray(serversJson);
                    if (serversArray.length() > 0) {
                        String[] srvArray = new String[serversArray.length()];
                        for (int i = 0; i < serversArray.length(); i++)
                            srvArray[i] = serversArray.getString(i);

                        setServers(srvArray);

                        LogUtil.logDebugTimed("RemoteConfigSRVRS_ARRAY", "Got new servers array: " + String.join(" ", srvArray));
                    }
                } catch (JSONException e) {
                    LogUtil.logDebugTimed("RemoteConfigSRVRS_ARRAY", "JSON Error " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                LogUtil.logDebugTimed("RemoteConfigSRVRS_ARRAY", "Got Default value");
            }

            String srv = AppServices.getRemoteString(context, "STATS_URL");
            // An empty remote value sets the server to null, so getStatsServer then falls back to
            // the DefaultStatsServer preference.
            if (("".equals(srv)) || ("".equals(srv)))
                setStatsServer(null);
            else
                setStatsServer(srv);

            srv = AppServices.getRemoteString(context, "PUSH_URL");
            if (("".equals(srv)) || ("".equals(srv)))
                setPushServer(null);
            else
                setPushServer(srv);

            // The config is saved only after it parses, so this path never saves a config that
            // failed to parse.
            String adsConfig = AppServices.getRemoteString(context, "AdsConfig");
            if ((adsConfig != null) && (!adsConfig.isEmpty())) {
                if (parseAdsConfig(context, adsConfig)) { // in case of an error we use existing config
                    saveAdsConfig(context, adsConfig);
                }
            }

            String enableAmplitude = AppServices.getRemoteString(context, "Amplitude");
            LogUtil.logDebugTimed("AMPL", "Amplitude config: " + enableAmplitude);
            // Enabled when the value is True or Enabled in any letter case, or starts with an
            // uppercase P. Anything else, including a missing value, turns it off. Example: "true"
            // enables it, "p1" does not.
            if ((enableAmplitude != null) && (!enableAmplitude.isEmpty()) &&
                    ((enableAmplitude.equalsIgnoreCase("True")) || (enableAmplitude.equalsIgnoreCase("Enabled"))||(enableAmplitude.startsWith("P")))) {
                AppServices.setConsentGranted(true);
            } else {
                AppServices.setConsentGranted(false);
            }

            String enableISamplitude = AppServices.getRemoteString(context, "AmplitudeAllEvents");
            LogUtil.logDebugTimed("AMPL", "Amplitude all events config: " + enableISamplitude);
            // Same test as above, applied to AppServices.setTrackingEnabled.
            if ((enableISamplitude != null) && (!enableISamplitude.isEmpty()) &&
                    ((enableISamplitude.equalsIgnoreCase("True")) || ((enableISamplitude.equalsIgnoreCase("Enabled")))||(enableISamplitude.startsWith("P")))) {
                AppServices.setTrackingEnabled(true);
            } else {
                AppServices.setTrackingEnabled(false);
            }

            // The Y and N checks ignore case, so lowercase y and n work too.
            String mrrcDefault = AppServices.getRemoteString(context, "MostRecentRCDefault");   // this must be Y or N, otherwise we use the R value
            if (mrrcDefault == null) {
                mostRecentDefault = context.getResources().getBoolean(R.bool.enableMRByDefault);
            } else if (mrrcDefault.equalsIgnoreCase("Y")) {
                mostRecentDefault = true;
            } else if (mrrcDefault.equalsIgnoreCase("N")) {
                mostRecentDefault = false;
            } else {
                mostRecentDefault = context.getResources().getBoolean(R.bool.enableMRByDefault);
            }

            String mrFeeds = AppServices.getRemoteString(context, "MRFeedsDefault"); // we use string value in case we don't get RC
            // Unlike the image position below, an empty string is kept as the value here instead
            // of being replaced by the resource default.
            if (mrFeeds == null) {
                mrFeedsDefault = context.getResources().getString(R.string.MRFeedsDefault);
            } else {
                mrFeedsDefault = mrFeeds;
            }

            String imgPosition = AppServices.getRemoteString(context, "ImagePosDefault"); // Default image position, use RC value, if found
            if ((imgPosition == null) || (imgPosition.isEmpty())) {
                imagePosition = context.getResources().getString(R.string.defaultImagePosition);
            } else {
                imagePosition = imgPosition;
            }

            // Save all values in prefs
            SharedPreferences.Editor edit = getPreferences(context).edit();
            // Every branch above assigns mostRecentDefault, so the unboxing for putBoolean always
            // has a value.
            edit.putBoolean("MostRecentFromRemoteConfig", mostRecentDefault)
                    .putString("MRFeedsDefaultFromRemoteConfig", mrFeedsDefault)
                    .putString("ImagePosDefaultFromRemoteConfig", imagePosition)
                    .commit();

        }
    }

    /**
     * Blocks until the task from initMobileAds ends. initMobileAds must have run first, since
     * mobileAdsFuture is null until then. A failed task ends the wait with the error only printed.
     * An interrupt is swallowed and the wait restarts, and Future.get clears the thread's
     * interrupt status.
     */
    public void waitMobileAdsInit() {

        LogUtil.logDebugTimed("MobileAds","waitMobileAdsInitDone");

        if (!mobileAdsInitialized) {
            boolean retry;
            do {
                retry=false;
                try {
                    LogUtil.logDebugTimed("MobileAds","suspending");
                    mobileAdsFuture.get(); // wait for initialization
                    LogUtil.logDebugTimed("MobileAds","awaken");
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retry = true;
                }
            } while (retry);
        }
    }

    /**
     * Same waiting pattern as waitMobileAdsInit, for the initAudienceNetwork task. The flag
     * becomes true before the consent-settings step, so this can return while that step is still
     * running.
     */
    public void waitAudienceNetworkInit() {
        if (!audienceNetworkInitialized) {
            boolean retry;
            do {
                retry=false;
                try {
                    audienceNetworkFuture.get(); // wait for initialization
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retry = true;
                }
            } while (retry);
        }
    }

    /**
     * The flag is set right after Realm.init and before realmHelper is built. A return from here
     * therefore does not mean the helper exists; getRealmHelper waits for it separately.
     */
    public void waitRealmInit() {
        if (!realmInitialized) {
            boolean retry;
            do {
                retry=false;
                try {
                    realmInitFuture.get(); // wait for initialization
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retry = true;
                }
            } while (retry);
        }
    }

    /**
     * Submits the init task once. Later calls see the stored future and do nothing, even if the
     * task failed.
     */
    public void initMobileAds(final Context context) {

        LogUtil.logDebugTimed("MobileAds","initMobileAds");

        if (mobileAdsFuture == null) {
            // Initialize Mobile Ads
            mobileAdsFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("initMobileAds");
                    AppServices.initMobileAds(context);

                    // Set on the executor thread after init returns. waitMobileAdsInit checks it
                    // to skip blocking.
                    mobileAdsInitialized = true;
                }
            });
        }
    }

    /**
     * Unlike initMobileAds, every call submits a new task and replaces the future, so
     * waitAudienceNetworkInit waits on the latest one. Each step runs only when its helper reports
     * pending work, and both flags end true whether or not any work ran.
     */
    public void initAudienceNetwork(final Context context) {

        audienceNetworkFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("initAudienceNetwork");
                if (AudienceNetworkInitializer.isInitPending(context)) {
                    audienceNetworkInitialized = false;
                    AudienceNetworkInitializer.initialize(context);
                }
                audienceNetworkInitialized = true;

                if (ConsentSettings.isUpdatePending()) {
                    secondarySdkInitialized = false;
                    ConsentSettings.apply(context);
                }
                secondarySdkInitialized = true;
            }
        });

    }

    public void initRealm(final Context context) {
        // Each call submits a new task that both futures point to. Realm.init has to run before
        // Realm is used, which is why getRealmHelper waits on this task.
        realmInitFuture = realmFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("initRealm");
                Realm.init(context);
                realmInitialized = true;
                // Created only after Realm.init has returned on this thread.
                realmHelper = new AppRealm(); // Initialize realm helper
            }
        });
    }

    /**
     * Read from resources once and cached. The context passed on later calls is ignored.
     */
    public String getDefaultAdsConfig(Context appContext) {
        if (defaultAdsConfig==null) {
            defaultAdsConfig = appContext.getString(R.string.DefaultAdsConfig);
        }
        return defaultAdsConfig;
    }

    // cache last blacklist url, so we don't request the same blacklist again
    public void fetchBlacklist(final Context context, final String url) {
        if ((url==null) || (url.isEmpty())) {
            return;
        }

        // Only a URL different from the last one requested in this process starts a task.
        // BlacklistFetcher then checks the disk to decide whether to download or just reload the
        // file.
        if ((lastBlacklistUrl==null) || (!lastBlacklistUrl.equals(url))) {
            lastBlacklistUrl=url;
            executor.submit(new BlacklistFetcher(context, url));
        }
    }

    /**
     * Returns null until a BlacklistFetcher has read a non-empty file. The fetcher replaces the
     * list rather than editing it, so a list already returned does not change.
     */
    public ArrayList getBlacklist() {
        return blacklist;
    }

    /**
     * Runs on the executor. It downloads the list into the blist file under the app files dir when
     * that file is missing or came from another URL, then reads the file line by line into
     * blacklist. A failed download still leads to reading whatever file is already there.
     */
    class BlacklistFetcher implements Runnable {
        String url;
        Context context;

        BlacklistFetcher(Context context, String url) {
            this.url=url;
            this.context=context;
        }

        @Override
        public void run() {

            File f = new File(context.getFilesDir(), "blist");
            SharedPreferences prefs = getPreferences(context);

            try {
                // The download is skipped when the file exists and the LastBlackListUrl preference
                // matches, so a restart with the same URL reuses the stored file without a network
                // call.
                if ((!f.exists()) || (!prefs.getString("LastBlackListUrl", "").equals(url))) {
                    LogUtil.forceLogInfo("ACMENEWS", "BLIST Fetching blacklist: " + url);

                    // Uses the 5-second client through FirebasePerfOkHttpClient.execute, which
                    // runs the call synchronously on this executor thread and records it for
                    // performance monitoring.
                    Response response = FirebasePerfOkHttpClient.execute(
                            getInstance().getHttpClient(context.getApplicationContext()).newCall(new Request.Builder().url(url).build()));
                    // An error answer keeps the file and URL of the last list fetched.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    // The body and the file are closed however the copy ends.
                    try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(f))) {
                        if (body != null) {
                            sink.writeAll(body.source());
                            // Closing here flushes the file before the URL is recorded, so the
                            // preference names only a URL whose bytes reached disk. The second
                            // close at the end of the try does nothing on an Okio sink.
                            sink.close();
                            prefs.edit().putString("LastBlackListUrl", url).commit();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            LogUtil.forceLogInfo("ACMENEWS","BLIST Loading blacklist "+ prefs.getString("LastBlackListUrl","Not downloaded yet"));
            try {
                // Reads every line, including empty ones. An empty file leaves the previous
                // blacklist in place.
                BufferedReader reader =new BufferedReader(new FileReader(f));
                String line;
                ArrayList<String> result = new ArrayList<String>();
                while ((line=reader.readLine())!=null) {
                    result.add(line);
                }

                if (result.size()>0)
                    blacklist = result;

                reader.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true and uses one unit while any budget remains. Starting from 2, the third call
     * returns false.
     */
    public boolean tryConsumeRetry() {

        boolean result=false;

        if (retryBudget>0) {
            retryBudget--;
            result=true;
        }
        return result;
    }

    /**
     * Same as tryConsumeRetry, on a separate budget that also starts at 2.
     */
    public boolean tryConsumeAltRetry() {

        boolean result=false;

        if (altRetryBudget>0) {
            altRetryBudget--;
            result=true;
        }
        return result;
    }


    /**
     * These getters are shorthand that use the cached preferences, and each one runs the day check
     * in refreshDailyCounts.
     */
    public int getNativeDaily(Context context) {
        SharedPreferences prefs=getPreferences(context);
        return readNativeDaily(context,prefs);
    }

    public int getTaboolaDaily(Context context) {
        SharedPreferences prefs=getPreferences(context);
        return readTaboolaDaily(context,prefs);
    }

    public int getInterstitialDaily(Context context) {
        SharedPreferences prefs=getPreferences(context);
        return readInterstitialDaily(context,prefs);
    }

    /**
     * Reads the preference once, defaulting to true, and serves the cached value after that.
     * setShowNewButton updates both the preference and the cache.
     */
    public boolean shouldShowNewButton(Context context) {
        if (showNewButton==null) {
            SharedPreferences prefs = getPreferences(context);
            showNewButton = prefs.getBoolean("ShowNewButton", true); // enabled by default
        }

        return Boolean.TRUE.equals((showNewButton));
    }

    public void setShowNewButton(Context context, boolean enabled) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean("ShowNewButton", enabled).apply();
        showNewButton = enabled;
    }

    /**
     * Resets all four counters to the current limit fields when no day was stored or the stored
     * day of year differs from today. Only the day of year is compared, so day 40 of one year and
     * day 40 of the next count as the same day. The reset copies the limits as they are at that
     * moment, before any parse they hold 0, and parsing a config later leaves today's counts
     * unchanged.
     */
    private void refreshDailyCounts(SharedPreferences prefs) {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adsDay = prefs.getInt("ADSDayOfYear", -1);
        if ((adsDay == -1) || (today != adsDay)) {
            prefs.edit().putInt("ADSDayOfYear", today)
                    .putInt("curdayBanners", banners)
                    .putInt("curdayInterstitials", interstitials)
                    .putInt("curdayNatives", natives)
                    .putInt("curdayTaboolas", taboolas)
                    .commit();
        }
    }

    /**
     * Each read runs the day check first, so the count returned belongs to today.
     */
    public int readBannerDaily(Context context, SharedPreferences prefs) {
        refreshDailyCounts(prefs);
        return prefs.getInt("curdayBanners", banners); // if not found we fallback to dayly limit
    }

    public int readNativeDaily(Context context, SharedPreferences prefs) {
        refreshDailyCounts(prefs);
        return prefs.getInt("curdayNatives", natives); // if not found we fallback to dayly limit
    }

    public int readTaboolaDaily(Context context, SharedPreferences prefs) {
        refreshDailyCounts(prefs);
        return prefs.getInt("curdayTaboolas", taboolas); // if not found we fallback to dayly limit
    }

    public int readInterstitialDaily(Context context,SharedPreferences prefs) {
        refreshDailyCounts(prefs);
        return prefs.getInt("curdayInterstitials", interstitials); // if not found we fallback to dayly limit
    }

    /**
     * NP counterparts of the limits and id lists. parseAdsConfig fills them and falls back to the
     * plain values; this class keeps no daily counters for them.
     */
    public int npBanners;
    public int npInterstitials;
    public ArrayList npInterstitialIds;

    public int npNatives;
    public int npTaboolas;
    public ArrayList npNativeIds;
    public ArrayList npTaboolaIds;
    public boolean useAltMode;

    /**
     * Waits on the initRealm task only while the helper is null. The helper is assigned in the
     * task's last step, so it is set after a normal run. If Realm.init or the helper constructor
     * threw, the error is only printed and null is returned. initRealm must have been called
     * before the first call.
     */
    public AppRealm getRealmHelper() {

        if (realmHelper==null) {

            boolean retry;
            do {
                retry=false;
                try {
                    realmFuture.get(); // wait for initialization
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retry = true;
                }
            } while (retry);
        }
        return realmHelper;
    }

}
