/*
 * Gathers the app's static entry points to Firebase Analytics, Crashlytics, Performance and Remote
 * Config, the Mobile Ads SDK, the UMP consent SDK, Tappx privacy calls and FCM token retrieval.
 * Event logging flows from logAnalyticsEvent, logJsonEvent and logRemoteEvent into the singleton's
 * logEvent, which lazily obtains FirebaseAnalytics and sanitizes the event name. initRemoteConfig
 * starts a chain of task listeners: RemoteConfigLoader, DefaultsListener, FetchListener, and on
 * failure RetryListener and ActivateListener. That chain shares a startDate, a timeout runnable
 * and the static startupTrace. Remote values are read through getRemoteString and getRemoteLong,
 * which replace the caller's default only for values whose source is 2.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.Trace;
import com.tappx.sdk.android.Tappx;

import it.lannorio.newsengine.CrashWrapperApp;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import java.util.Currency;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

import app.ads.AdBanner;
import messaging.FcmTokenCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import startup.AppInitializer;

public class AppServices {

    /**
     * Created eagerly at class load; getInstance returns this one object whatever Context is
     * passed, so instance fields such as firebaseAnalytics and remoteConfig are shared app-wide.
     */
    private static final AppServices instance = new AppServices();
    /**
     * Filled lazily by logEvent or setUserProperty on first use, from the Context given at that
     * call.
     */
    FirebaseAnalytics firebaseAnalytics;
    /**
     * Null until initRemoteConfig runs; fetchRemoteConfig does nothing while it is null, and the
     * listener chain reads it through RemoteConfigLoader.appServices.
     */
    FirebaseRemoteConfig remoteConfig;
    public static boolean enabled = true;

    public enum ConsentStatus {
        REQUIRED, NOT_REQUIRED, UNKNOWN
    }

    public static void onAppStart(Context cx) {}

    public static void trackEvent(String eventId, JSONObject eventParams, boolean fromEventsOnly) {}

    public static void onEvent(String eventName, JSONObject eventParams) {}

    public static AppServices getInstance(Context cx) {
        return instance;
    }

    public static void initAdsForActivity(Activity act) {}

    public static void recordError(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Delegates to UMP; unlike getPrivacyOptionsStatus, this does not handle a null
     * ConsentInformation.
     */
    public static boolean canRequestAds(ConsentInformation consentInformation) {
        return consentInformation.canRequestAds();
    }

    /**
     * Translates UMP's privacy-options requirement into the local enum so callers need not depend
     * on the UMP type; a null argument or any status other than REQUIRED and NOT_REQUIRED yields
     * UNKNOWN.
     */
    public static ConsentStatus getPrivacyOptionsStatus(ConsentInformation consentInformation) {
        if (consentInformation != null) {
            ConsentInformation.PrivacyOptionsRequirementStatus status = consentInformation.getPrivacyOptionsRequirementStatus();
            switch (status) {
                case REQUIRED:
                    return ConsentStatus.REQUIRED;
                case NOT_REQUIRED:
                    return ConsentStatus.NOT_REQUIRED;
                default:
                    return ConsentStatus.UNKNOWN;
            }
        }
        return ConsentStatus.UNKNOWN;
    }

    /**
     * Reads through the FirebaseRemoteConfig singleton directly, so it works even if
     * initRemoteConfig has not run, and it logs the resolved key and value on each call.
     */
    public static String getRemoteString(Context ctx, String key, String def) {
        FirebaseRemoteConfigValue str = FirebaseRemoteConfig.getInstance().getValue(key);
        // Only a value whose source equals 2 replaces def; for any other source the caller's
        // default is returned. For example, def "a" with a source-2 value "b" gives "b", and
        // otherwise "a".
        if (str.getSource() == 2) {
            def = str.asString();
        }
        LogUtil.logDebugTimed("RemoteConfig", "Get String " + key + "=" + def);
        return def;
    }

    /**
     * Uses an empty default, so a missing key and a key with an empty value look the same to
     * callers.
     */
    public static String getRemoteString(Context ctx, String key) {
        return getRemoteString(ctx, key, "");
    }

    /**
     * Builds the Play Store listing address from the running package name plus fixed campaign
     * parameters, so the link follows whichever application id is installed.
     */
    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName() +
                "&utm_source=InAppInvite&utm_medium=InAppInvite&utm_campaign=InAppInvite&utm_id=InAppInvite";
    }

    public static void onLog(String tag, String msg) {}

    public static boolean isTestMode() {
        return false;
    }

    /**
     * Hands the whole load-and-show decision to UMP: the form appears only if UMP reports it is
     * required, and formCallback receives the dismissal outcome.
     */
    public static void loadConsentForm(final LannorioRssReaderActivity activity, final ConsentForm.OnConsentFormDismissedListener formCallback) {
        LogUtil.logDebugTimed("FCM", "Using UMP 2.1.0+ loadAndShowConsentFormIfRequired");
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formCallback);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener formCallback) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formCallback);
    }

    public static void setTrackingEnabled(boolean enabled) {}

    public static boolean isAdsSupported() {
        return true;
    }

    /**
     * Keeps the local consent record and the Tappx privacy state in step. On true, the IAB TCF
     * string stored in preferences under IABTCF_TCString (or "None" if absent) is also forwarded
     * to Tappx as GDPR consent. On false, only the deny call is made and no TCF string is sent.
     */
    public static void setConsent(final Context context, boolean value) {
        if (value) {
            ConsentSettings.setConsentGiven(true, context);
            Tappx.getPrivacyManager(context.getApplicationContext()).grantPersonalInfoConsent();
            String privacy_string = AdsConfigManager.getInstance().getPreferences(context).getString("IABTCF_TCString", "None");
            LogUtil.logDebugTimed("TCF", "TCF String: " + privacy_string);
            Tappx.getPrivacyManager(context).setGDPRConsent(privacy_string);
        } else {
            ConsentSettings.setConsentGiven(false, context);
            Tappx.getPrivacyManager(context.getApplicationContext()).denyPersonalInfoConsent();
        }
    }

    /**
     * Follows the same source rule as getRemoteString: only a source of 2 replaces def, so def 30
     * with a fetched 60 returns 60.
     */
    public static long getRemoteLong(Context ctx, String key, long def) {

        FirebaseRemoteConfigValue lng = FirebaseRemoteConfig.getInstance().getValue(key);
        if (lng.getSource() == 2) {
            def = lng.asLong();
        }

        LogUtil.logDebugTimed("RemoteConfig", "Get Long " + key + " = " + def);
        return def;

    }

    /**
     * Builds a map of consent types for Firebase Analytics, with analytics storage granted in
     * every case. When isAdConsentGranted is false, the ad keys are left out of the map, so
     * Analytics keeps whatever state it already had for them. For example, (true, false) grants ad
     * storage but denies ad user data and ad personalization.
     */
    public static void updateAnalyticsConsent(Context context, boolean isAdConsentGranted, boolean isAdUserConsentGranted) {
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED); // Accepti sempre l'analisi base
        if (isAdConsentGranted) {
            consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            if (isAdUserConsentGranted) {
                consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
            }
        }
        FirebaseAnalytics.getInstance(context).setConsent(consentMap);
        LogUtil.logDebugTimed("ConsentMap", "Consent Map: " + consentMap.toString());
    }

    /**
     * Called from FetchListener when the first fetch attempt completes; the null check covers a
     * call made before startConfigTrace has run.
     */
    static void stopConfigTrace() {
        if (startupTrace != null) {
            startupTrace.stop();
        }
    }

    /**
     * Replaces startupTrace with a new remote_config_load trace; initRemoteConfig calls it before
     * the listener chain begins, so the trace spans settings, defaults and the first fetch.
     */
    private static void startConfigTrace() {
        startupTrace = FirebasePerformance.getInstance().newTrace("remote_config_load");
        startupTrace.start();
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * fetch() downloads values without activating them, so readers keep seeing the previously
     * active config until an activate step runs; it does nothing before initRemoteConfig.
     */
    public void fetchRemoteConfig() {
        if (remoteConfig != null) {
            remoteConfig.fetch();
        }
    }

    public static void logCrashLog(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void setConsentGranted(boolean granted) {}

    public static void onNativeAdPaid(NativeAd nativeAd, String format, AdValue adValue) {}

    /**
     * Logs the raw ad value plus adapter and mediation details for debugging, then reports revenue
     * through logAdRevenue. The ad source falls back to admob when no loaded adapter info exists.
     * The value is converted from micros to currency units, so 2500 micros becomes 0.0025.
     * Currency.getInstance throws on a null or unknown currency code, which ends the call before
     * logAdRevenue.
     */
    public static void logNativeAdValue(Context context, NativeAd nativeAd, String adUnitId, AdValue adValue) {
        long valueMicros = adValue.getValueMicros();
        String currencyCode = adValue.getCurrencyCode();
        int precisionType = adValue.getPrecisionType();
        LogUtil.logDebugTimed("AdValue", "Native micros " + valueMicros + " cur " + currencyCode + " precision "
                + precisionType + " adid " + adUnitId);
        ResponseInfo responseInfo = nativeAd.getResponseInfo();
        String adSource = "admob";
        if (responseInfo != null) {
            AdapterResponseInfo loadedAdapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
            if (loadedAdapterResponseInfo != null) {
                adSource = loadedAdapterResponseInfo.getAdSourceName();
                LogUtil.logDebugTimed("AdValue", "Native src " + adSource + " id " + loadedAdapterResponseInfo.getAdSourceId()
                        + " instance " + loadedAdapterResponseInfo.getAdSourceInstanceName() + " id "
                        + loadedAdapterResponseInfo.getAdSourceInstanceId());
            }
            Bundle responseExtras = responseInfo.getResponseExtras();
            LogUtil.logDebugTimed("AdValue", "Native med grp " + responseExtras.getString("mediation_group_name")
                    + " testname " + responseExtras.getString("mediation_ab_test_name") + " variant "
                    + responseExtras.getString("mediation_ab_test_variant"));
        }
        logAdRevenue(context, adSource, "Native Advanced", adUnitId, Currency.getInstance(currencyCode),
                valueMicros / 1E06, precisionType);
    }

    /**
     * Emits a pn_ad_revenue event only when source, unit name, currency and value are all present
     * and the source is non-empty; adFormat is passed through unchecked. Otherwise it only writes
     * a debug log, so the revenue event is dropped.
     */
    public static void logAdRevenue(Context context, String adSource, String adFormat, String adUnitName,
                                    Currency currency, Double value, int precision) {
        if (adSource != null && adUnitName != null && currency != null && value != null && !adSource.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("ad_format", adFormat);
            params.putString("ad_source", adSource);
            params.putString("ad_unit_name", adUnitName);
            params.putString("currency", currency.toString());
            params.putDouble("value", value);
            params.putInt("Precision", precision);
            logAnalyticsEvent(context, "pn_ad_revenue", params);
            return;
        }
        LogUtil.logDebugTimed("AdRev", "logAdRevenue: null or empty mandatory parameter");
    }

    /**
     * The logging helpers below all funnel into the singleton's logEvent.
     */
    public static void logAnalyticsEvent(Context context, String event, Bundle params) {
        getInstance(context).logEvent(context, event, params);
    }

    public static void logJsonEvent(Context context, String event, JSONObject eventParams) {
        getInstance(context).logEvent(context, event, AppUtils.jsonToBundle(eventParams));
    }

    public static void logRemoteEvent(Context context, String event, JSONObject eventParams) {
        logAnalyticsEvent(context, event, AppUtils.jsonToBundle(eventParams));
    }

    public static void logRemoteEvent(Context context, String event, JSONObject eventParams, boolean fromEventsOnly) {
        getInstance(context).logEvent(context, event, AppUtils.jsonToBundle(eventParams));
    }

    public static void onConsentReady(LannorioRssReaderActivity activity, AdsConfigManager adsConfigManager) {}

    /**
     * Maps each character outside ASCII letters and digits to an underscore, keeping the length
     * the same, so "ad-revenue 2" becomes "ad_revenue_2"; null passes through.
     */
    public static String sanitizeName(String s) {
        if (s == null)
            return null;
        return s.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Initializes the Mobile Ads SDK and sets the app volume to zero and muted, so ads with sound
     * start silent.
     */
    public static void initMobileAds(Context cx) {
        MobileAds.initialize(cx);
        MobileAds.setAppVolume(0.0f);
        MobileAds.setAppMuted(true);
        LogUtil.forceLogDebugTimed("MobileAds", "Initialized muted");
    }

    public static void onActivityCreated(Activity act) {}
    public static void onActivityDestroyed(LannorioRssReaderActivity act) {}

    /**
     * Returns a fresh NewsAdManager on each call, bound to the given activity, handler and
     * interstitial delay.
     */
    public static AdBanner createUpdateCallback(LannorioRssReaderActivity act, Handler handler, int interstitialLoadDelay) {
        return new NewsAdManager(act, handler, interstitialLoadDelay);

    }

    public void onContextAttached(Context base) {

    }

    /**
     * Tags Crashlytics reports with the engine version string resource so crashes can be grouped
     * by it.
     */
    public void setCrashlyticsEngineVersion(Context cx) {
        String engineVer = cx.getResources().getString(R.string.pnuts_ngine_ver);
        FirebaseCrashlytics.getInstance().setCustomKey("PnutsEngineVer", engineVer);
    }

    public void initEngine(Context context) {
        AppInitializer.initialize(context);
    }

    public void onResume(LannorioRssReaderActivity act) {}

    /**
     * Any result other than SUCCESS counts as unavailable, including codes the user could resolve
     * by updating Play Services.
     */
    public boolean isPlayServicesAvailable(Context context) {
        int availableResult = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        LogUtil.logDebugTimed("FCM", "isGooglePlayServicesAvailable " + availableResult);
        return availableResult == ConnectionResult.SUCCESS;
    }

    public void onAppPause(Context context) {}

    /**
     * Calls exactly one callback method per invocation. onTokenFailed covers missing Play
     * Services, a failed token task, or a null or empty token, and onTokenReceived covers
     * everything else. The missing-services case reports synchronously, while the task cases
     * report later from the completion listener.
     */
    public void fetchFcmToken(Context context, FcmTokenCallback callback) {
        // Use FCM.
        if (isPlayServicesAvailable(context)) {
            LogUtil.logDebugTimed("FCM", "Getting FCM token");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                LogUtil.logWarningThrowable("FCM", "Fetching FCM registration token failed", task.getException());
                                callback.onTokenFailed();
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            if (token == null || token.isEmpty()) {
                                callback.onTokenFailed();
                            } else {
                                callback.onTokenReceived(token);
                            }
                        }
                    });
        } else {
            callback.onTokenFailed();
        }
    }
    /**
     * Lazily creates the FirebaseAnalytics client on the shared instance; because getInstance
     * returns that same instance, the field read below is the one just set. The event name is
     * sanitized before it is sent.
     */
    public void logEvent(Context cx, String event, Bundle params) {
        if (instance.firebaseAnalytics == null) {
            instance.firebaseAnalytics = FirebaseAnalytics.getInstance(cx);
        }

        firebaseAnalytics.logEvent(sanitizeName(event), params);
    }

    /**
     * Uses the same lazy setup as logEvent; the property name and value are passed on without
     * sanitizing.
     */
    public void setUserProperty(Context cx, String property, String value) {
        if (instance.firebaseAnalytics == null) {
            instance.firebaseAnalytics = FirebaseAnalytics.getInstance(cx);
        }

        firebaseAnalytics.setUserProperty(property, value);
    }

    public void onActivityStart(LannorioRssReaderActivity act) {}

    public void onActivityPaused(Activity activity) {}

    public void onPropertyChanged(Context context, String event, Map<String, Object> propertyMap) {

    }

    public void onTrackingChanged(boolean enabled) {

    }


    /**
     * Sets a 2-second fetch timeout and a one-hour minimum fetch interval, then starts the
     * listener chain. startDate and timeoutTask are created here and carried by
     * RemoteConfigLoader, so later listeners measure elapsed time from this point and can cancel
     * the same runnable.
     */
    public void initRemoteConfig(CrashWrapperApp crashWrapperApp) {

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Define a configuration object with minimum fetch
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setFetchTimeoutInSeconds(2)
                        .setMinimumFetchIntervalInSeconds(3600) // 1 hour in seconds.
                        .build();

        startConfigTrace();
        final Date startDate = new Date();
        // DefaultsListener posts this runnable, and a completed fetch removes it; if it fires
        // first, it reports the elapsed time to AdsConfigManager without waiting for the fetch.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                LogUtil.forceLogDebugTimed("RemoteConfig", "Acme Custom Timeout, config not fetched yet");
                long fetchTime = new Date().getTime() - startDate.getTime();
                // On timeout, report the config as received even though it has not been fetched yet
                AdsConfigManager.getInstance().notifyConfigReceived(fetchTime);
            }
        };
        // Settings are applied asynchronously; RemoteConfigLoader moves on to the defaults step
        // once that task completes, whether or not it succeeded.
        remoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(
                new RemoteConfigLoader(this, crashWrapperApp, timeoutTask, startDate));
    }

    /**
     * Static so that stopConfigTrace, called from FetchListener, can reach the trace started by
     * initRemoteConfig.
     */
    private static Trace startupTrace = null;
}
