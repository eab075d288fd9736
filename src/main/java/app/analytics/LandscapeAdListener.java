/*
 * Handles Google Mobile Ads events for the landscape banner that NewsAdManager builds, reading and
 * writing the manager's landscape fields (view, container, state, retry delay, handler) directly.
 * A failed load tears the view down and posts a LandscapeRetryTask with a doubling delay. A
 * successful load sizes the container to the ad and resets that delay. Each impression spends one
 * banner from the daily allowance, and once the allowance is spent a LandscapeHideTask removes the
 * banner 45 seconds later; in test mode clicks and impressions are also reported as analytics
 * events.
 */
package app.analytics;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import it.lannorio.newsengine.LannorioRssReaderActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

/**
 * createBannerWithUnitId builds one instance per AdView; it keeps that load's configuration and
 * orientation so the retry task can rebuild the banner the same way.
 */
class LandscapeAdListener extends AdListener {
    final NewsAdManager manager;
    final Configuration configuration;
    final int orientation;
    final AdView adView;

    LandscapeAdListener(NewsAdManager manager, Configuration configuration, int orientation, AdView adView) {
        this.manager=manager;
        this.configuration=configuration;
        this.orientation=orientation;
        this.adView=adView;
    }


    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        final ResponseInfo responseInfo=manager.landscapeAdView.getResponseInfo();
        // The log line holds the response id and mediation adapter when the SDK returned them,
        // otherwise "Response info null", followed by the error text.
        String msg="newsAdViewLandscape onAdFailedToLoad "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null")+loadAdError.toString();
        LogUtil.logDebugTimed("AdsAdMob",msg);
        // The failed view is detached, paused and destroyed; the retry builds a fresh AdView
        // through the manager rather than reloading this one.
        manager.landscapeContainer.removeView(manager.landscapeAdView);
        manager.landscapeAdView.pause();
        manager.landscapeAdView.destroy();
        // The wait is never below 6000 ms although the delay starts at 4000: with the delay at
        // 4000, 8000, 16000 and 32000 the waits are 6000, 8000, 16000 and 32000 ms.
        manager.handler.postDelayed(new LandscapeRetryTask(this), Math.max(manager.landscapeRetryDelay,6000));
        // Doubling stops once the delay reaches 32000, so it stays there until onAdLoaded resets
        // it to 4000.
        if(manager.landscapeRetryDelay<32000) manager.landscapeRetryDelay*=2;

        // never true, so the reloading state is left unchanged here
        if(!manager.landscapeReloading && manager.landscapeReloading) {

            if (manager.landscapeReloading) {
                LogUtil.logDebugTimed("AdsAdMob", "newsAdViewLandscape already reloading");
            } else {
                manager.landscapeReloading = true;
                manager.landscapeState=2;
            }
        }
    }
    @Override
    public void onAdLoaded() {
        final ResponseInfo responseInfo=manager.landscapeAdView.getResponseInfo();
        LogUtil.forceLogDebugTimed("AdsAdMob", "newsAdViewLandscape onAdLoaded "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null"));
        // The layout params are changed in place, so requestLayout below is needed for the new
        // height to take effect; state 1 stops landscapeFallback from reloading a banner that is
        // already showing.
        manager.landscapeContainer.getLayoutParams().height = manager.landscapeAdView.getAdSize().getHeightInPixels(manager.activity);
        manager.landscapeState=1;
        manager.landscapeRetryDelay=4000;
        manager.landscapeContainer.setMinimumHeight(manager.landscapeAdView.getAdSize().getHeightInPixels(manager.activity));
        manager.landscapeContainer.requestLayout();
        // These are the view's last laid-out dimensions, which may not yet reflect the layout pass
        // just requested.
        LogUtil.logDebugTimed("AdsAdMob", "NewsAdView Landscape "+ manager.landscapeAdView.getWidth()+"x"+ manager.landscapeAdView.getHeight());
    }

    @Override
    public void onAdOpened() {
        final ResponseInfo responseInfo=manager.landscapeAdView.getResponseInfo();
        LogUtil.forceLogDebugTimed("AdsAdMob", "newsAdViewLandscape onAdOpened "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null"));
    }
    @Override
    public void onAdClicked() {
        final ResponseInfo responseInfo=manager.landscapeAdView.getResponseInfo();
        LogUtil.forceLogDebugTimed("AdsAdMob", "newsAdViewLandscape onAdClicked "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null"));
        // Clicks are reported only in test mode and only as a local event, while impressions below
        // are also sent remotely.
        if(AppServices.isTestMode()) {
            JSONObject params = new JSONObject();
            try {
                // Source and id are added only when the SDK supplied response info; "pers" is
                // added only for the reader activity and is true when its personalization setting
                // is 2.
                if(responseInfo!=null)
                {
                    params.put("source",responseInfo.getMediationAdapterClassName());
                    params.put("id",responseInfo.getResponseId());
                }
                params.put("orientation","landscape");
                params.put("ad_id",manager.landscapeAdView.getAdUnitId());
                if (manager.activity instanceof LannorioRssReaderActivity)
                    params.put("pers", ((LannorioRssReaderActivity) manager.activity).adPersonalization==2);
                params.put("ad_config",AdsConfigManager.getInstance().configName);
                AppServices.onEvent("ad:google_banner:clicked", params);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onAdClosed() {
        final ResponseInfo responseInfo=manager.landscapeAdView.getResponseInfo();
        LogUtil.logDebugTimed("AdsAdMob", "newsAdViewLandscape onAdClosed "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null"));
    }
    @Override
    public void onAdImpression() {
        final String msg;
        final ResponseInfo responseInfo=manager.landscapeAdView.getResponseInfo();
        msg="newsAdViewLandscape onAdImpression "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null");
        LogUtil.logDebugTimed("AdsAdMob",msg);
        if(AppServices.isTestMode()) {
            JSONObject params = new JSONObject();
            try {
                if(responseInfo!=null)
                {
                    params.put("source",responseInfo.getMediationAdapterClassName());
                    params.put("id",responseInfo.getResponseId());
                }
                params.put("orientation","landscape");
                params.put("ad_id",manager.landscapeAdView.getAdUnitId());
                if (manager.activity instanceof LannorioRssReaderActivity)
                    params.put("pers", ((LannorioRssReaderActivity) manager.activity).adPersonalization==2);
                params.put("ad_config",AdsConfigManager.getInstance().configName);
                AppServices.onEvent("ad:google_banner:shown", params);
                AppServices.logRemoteEvent(manager.activity,"ad:google_banner:shown", params);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Every impression decrements the stored banner count, in test mode or not; when
        // canShowBanner then reports the allowance spent, the banner stays up 45 more seconds
        // before the hide task removes it.
        final AdsConfigManager adm = AdsConfigManager.getInstance();
        final SharedPreferences mSharedPreferences = adm.getPreferences(manager.activity);
        adm.decrementBanners(manager.activity, mSharedPreferences);

        if (!adm.canShowBanner(manager.activity, mSharedPreferences)) {
            LogUtil.logDebugTimed("AdsAdMob", "Ads: no more banners for today, removing in 45");
            manager.handler.postDelayed(new LandscapeHideTask(this), 45000);
        }
    }
}
