/*
 * Application subclass that runs the app-wide startup sequence. It bootstraps the base context,
 * starts analytics, opens Realm, applies preference defaults, dark mode and the theme, initializes
 * remote config, and loads server defaults and the URL blacklist. It also sets up ads when stored
 * TCF values allow it, and optional Calligraphy fonts. Install-referrer campaign parameters become
 * analytics user properties: they are read from preferences when already saved, or fetched once
 * through InstallReferrerListener, which stores them and calls back into trackCampaignParams.
 */
package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.analytics.ContextBootstrap;
import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

import io.github.inflationx.viewpump.ViewPump;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.security.Provider;
import java.security.Security;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashWrapperApp extends Application {
    /**
     * The listener receives the client so it can end the connection once the referrer has been
     * read.
     */
    private void fetchInstallReferrer(SharedPreferences p) {
        InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        mReferrerClient.startConnection(new InstallReferrerListener(this, mReferrerClient,p));
    }

    void trackCampaignParams(String url) {
        // Dummy base URL so the referrer string can be parsed as a query
        Uri uri = Uri.parse("https://fake.com/?"+url);
        Set<String> queryPars = uri.getQueryParameterNames();

        // Only four keys are recognised and all others are ignored. For example,
        // "utm_source=x&utm_medium=y" sets PNREF_UTM_SOURCE to "x" and PNREF_UTM_MEDIUM to "y".
        for(String key : queryPars) {
            switch (key) {
                case "campaign_id":
                    AppServices.getInstance(this).setUserProperty(this,"PNREF_UTM_CAMPAIGN_ID",uri.getQueryParameter(key));
                    break;
                case "utm_medium":
                    AppServices.getInstance(this).setUserProperty(this,"PNREF_UTM_MEDIUM",uri.getQueryParameter(key));
                    break;
                case "utm_source":
                    AppServices.getInstance(this).setUserProperty(this,"PNREF_UTM_SOURCE",uri.getQueryParameter(key));
                    break;
                case "utm_campaign":
                    AppServices.getInstance(this).setUserProperty(this,"PNREF_UTM_CAMPAIGN",uri.getQueryParameter(key));
                    break;
            }
        }
    }

    /**
     * Passes the "urls_blacklist" remote config string to AdsConfigManager. onCreate calls this
     * only after remote config has been initialized.
     */
    public void loadBlacklist() {

        LogUtil.logDebugTimed("RemoteConfig Blist","check and load blist");
        String blistUrls = AppUtils.getRemoteConfigString(this,"urls_blacklist");
        LogUtil.forceLogDebugTimed("RemoteConfig Blist","check and load blist " + blistUrls);
        AdsConfigManager.getInstance().fetchBlacklist(this, blistUrls);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The bootstrap runs on the raw base context before it is attached to the application.
        ContextBootstrap.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(){
        final Context context = getApplicationContext();
        // Analytics start and the config singleton lookup happen before super.onCreate, so they
        // precede any other application setup.
        AppServices.onAppStart(context);

        AdsConfigManager config = AdsConfigManager.getInstance();

        super.onCreate();

        config.initRealm(context);

        try {
            // Forces the AsyncTask class to load and initialize on the thread running onCreate.
            // Any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        SharedPreferences preferences = config.getPreferences(getApplicationContext());
        // Because readAgain is false, defaults are written only on the first run and never
        // overwrite values the user has changed.
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
        config.updateDarkMode(context, preferences);
        AppServices analytics = AppServices.getInstance(this);
        analytics.initEngine(context);

        analytics.initRemoteConfig(this);

        config.applyTheme(this,null);

        LogUtil.logDebugTimed("TLS-Provider","Dumping providers");
        for (Provider p: Security.getProviders()) {
            LogUtil.logDebugTimed("TLS-Provider", p.getName() + "  version=" + p.getVersion());
        }

        // The key is absent as -1. Ads start here only when GDPR is stored as not applying (0), or
        // as applying (1) with a non-empty TC string. Otherwise startup leaves ads to the consent
        // flow.
        int gdprApplies = preferences.getInt("IABTCF_gdprApplies",-1);
        String IABTCFString = preferences.getString("IABTCF_TCString", "");
        if(gdprApplies == 0 || (gdprApplies == 1 && !IABTCFString.isEmpty())) {
            LannorioRssReaderActivity.initAds(this);
        }
        config.loadServerDefaults(context);

        analytics.onContextAttached(this);

        analytics.setCrashlyticsEngineVersion(context);
        loadBlacklist();

        // The default is "L". "D" leaves ViewPump uninitialized, "B" picks the bold font, and any
        // other value picks the regular one.
        String fontType = preferences.getString("fontText","L");
        if(!"D".equals(fontType)) {
            CalligraphyConfig.Builder configBuilder = new CalligraphyConfig.Builder();
            if ("B".equals(fontType)) {
                configBuilder.setDefaultFontPath("fonts/NotoSansUI-Bold.ttf");
            } else {
                configBuilder.setDefaultFontPath("fonts/NotoSansUI-Regular.ttf");
            }
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(
                            new CalligraphyInterceptor(configBuilder.setFontAttrId(R.attr.fontPath).build()))
                    .build());
        }

        // Once a referrer key exists, even with an empty value, no new fetch happens. An empty
        // stored value sets no properties.
        if(preferences.contains("install_referrer")) {
            String referrer = preferences.getString("install_referrer", "");
            if(!referrer.isEmpty()) {
                this.trackCampaignParams(referrer);
                AppServices.getInstance(this).setUserProperty(this,"PNREF_INSTALL_TIME",Long.toString(preferences.getLong("install_time",0)));
            }
        } else {
            // The executor ends its thread once the fetch has run.
            ExecutorService referrerExecutor = Executors.newSingleThreadExecutor();
            // The fetch runs off the main thread. Calling shutdown right after execute still lets
            // the queued fetch run.
            referrerExecutor.execute(()-> fetchInstallReferrer(preferences));
            referrerExecutor.shutdown();
        }

    }

}
