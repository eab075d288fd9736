/*
 * Handles ad events for the portrait banner that NewsAdManager builds, working directly on the
 * manager's portrait fields. A failed load destroys the view and posts a PortraitRetryTask with a
 * doubling delay. A successful load sizes the container, sets state 1 and resets the delay. Each
 * impression spends one banner from the daily allowance, and once the allowance is spent a
 * PortraitHideTask removes the banner 45 seconds later; in test mode clicks and impressions are
 * reported both locally and remotely.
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
 * Created once per AdView; keeps that load's configuration and orientation for the retry task.
 */
class PortraitAdListener extends AdListener {
    final NewsAdManager manager;
    final Configuration configuration;
    final int orientation;
    final AdView adView;

    PortraitAdListener(NewsAdManager manager, Configuration configuration, int orientation, AdView adView) {
        this.manager=manager;
        this.configuration=configuration;
        this.orientation=orientation;
        this.adView=adView;
    }
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        String msg;
        final ResponseInfo responseInfo=manager.portraitAdView.getResponseInfo();
        // The response id, or an empty string when it is missing, comes before the error text.
        msg="newsAdViewPortrait onAdFailedToLoad "+(responseInfo!=null&& responseInfo.getResponseId()!=null?responseInfo.getResponseId():"")+" "+loadAdError.toString();
        LogUtil.logDebugTimed("AdsAdMob",msg);
        LogUtil.logDebugTimed("AdsAdMob","doing nothing for the test");
        // The failed view is detached, paused and destroyed; the retry builds a new AdView through
        // the manager rather than reloading this one.
        manager.portraitContainer.removeView(manager.portraitAdView);
        manager.portraitAdView.pause();
        manager.portraitAdView.destroy();
        // Waits at least 6000 ms: with the delay at 4000 the first retry comes after 6000 ms, then
        // 8000, 16000 and 32000, where doubling stops until a successful load resets it.
        manager.handler.postDelayed(new PortraitRetryTask(this), Math.max(manager.portraitRetryDelay,6000));
        if(manager.portraitRetryDelay<32000) manager.portraitRetryDelay*=2;

        // never true, so the reloading state is left unchanged here
        if(!manager.portraitReloading && manager.portraitReloading) {
            if (manager.portraitReloading) {
                LogUtil.logDebugTimed("AdsAdMob", "newsAdViewPortrait already reloading");
            } else {
                manager.portraitReloading = true;
                manager.portraitState=2;
            }
        }
    }
    @Override
    public void onAdLoaded() {
        String msg;
        final ResponseInfo responseInfo=manager.portraitAdView.getResponseInfo();
        msg="newsAdViewPortrait onAdLoaded "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null");
        LogUtil.forceLogDebugTimed("AdsAdMob",msg);
        // Logs the ad size in pixels and then the view's current laid-out size, which may not yet
        // reflect this ad.
        msg="newsAdViewPortrait onAdLoaded "+manager.portraitAdView.getAdSize().getWidthInPixels(manager.activity)+"x"+manager.portraitAdView.getAdSize().getHeightInPixels(manager.activity);
        LogUtil.logDebugTimed("AdsAdMob",msg);
        msg="newsAdViewPortrait onAdLoaded "+manager.portraitAdView.getWidth()+"x"+manager.portraitAdView.getHeight()+" measured "+manager.portraitAdView.getMeasuredHeight();
        LogUtil.logDebugTimed("AdsAdMob",msg);
        // The container height comes from the ad size in pixels, while the minimum height below
        // uses the view's current height; requestLayout is needed because the params were changed
        // in place.
        manager.portraitContainer.getLayoutParams().height= manager.portraitAdView.getAdSize().getHeightInPixels(manager.activity);
        // State 1 stops portraitFallback from reloading this banner, and after the reset the next
        // failure starts again at a 6000 ms wait.
        manager.portraitState=1;
        manager.portraitRetryDelay=4000;
        manager.portraitContainer.setMinimumHeight(manager.portraitAdView.getHeight());
        manager.portraitContainer.requestLayout();
        msg="NewsAdView Portrait "+ manager.portraitAdView.getWidth()+"x"+ manager.portraitAdView.getHeight()+" current container height "+manager.portraitContainer.getHeight();
        LogUtil.logDebugTimed("AdsAdMob",msg);
    }

    @Override
    public void onAdOpened() {
        final ResponseInfo responseInfo=manager.portraitAdView.getResponseInfo();
        LogUtil.logDebugTimed("AdsAdMob", "newsAdViewPortrait onAdOpened "+(responseInfo!=null&& responseInfo.getResponseId()!=null?responseInfo.getResponseId():""));
    }
    @Override
    public void onAdClicked() {
        final ResponseInfo responseInfo=manager.portraitAdView.getResponseInfo();
        LogUtil.forceLogDebugTimed("AdsAdMob", "newsAdViewPortrait onAdClicked "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null"));
        // Test mode only; source and id are included when the SDK gave response info, and "pers"
        // is true when the reader activity's personalization setting is 2.
        if(AppServices.isTestMode()) {
            JSONObject params = new JSONObject();
            try {
                if(responseInfo!=null)
                {
                    params.put("source",responseInfo.getMediationAdapterClassName());
                    params.put("id",responseInfo.getResponseId());
                }
                params.put("orientation", "portrait");
                params.put("ad_id",manager.portraitAdView.getAdUnitId());
                if (manager.activity instanceof LannorioRssReaderActivity)
                    params.put("pers", ((LannorioRssReaderActivity) manager.activity).adPersonalization==2);
                params.put("ad_config",AdsConfigManager.getInstance().configName);
                AppServices.onEvent("ad:google_banner:clicked", params);
                AppServices.logRemoteEvent(manager.activity,"ad:google_banner:clicked", params);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onAdClosed() {
        final ResponseInfo responseInfo=manager.portraitAdView.getResponseInfo();
        LogUtil.forceLogDebugTimed("AdsAdMob", "newsAdViewPortrait onAdClosed "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null"));
    }
    @Override
    public void onAdImpression() {
        final String msg;
        final ResponseInfo responseInfo=manager.portraitAdView.getResponseInfo();
        msg="newsAdViewPortrait onAdImpression "+(responseInfo!=null&& responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"Response info null");
        LogUtil.logDebugTimed("AdsAdMob",msg);
        if(AppServices.isTestMode()) {
            JSONObject params = new JSONObject();
            try {
                if(responseInfo!=null)
                {
                    params.put("source",responseInfo.getMediationAdapterClassName());
                    params.put("id",responseInfo.getResponseId());
                }
                params.put("orientation","portrait");
                params.put("ad_id",manager.portraitAdView.getAdUnitId());
                if (manager.activity instanceof LannorioRssReaderActivity)
                    params.put("pers", ((LannorioRssReaderActivity) manager.activity).adPersonalization==2);
                params.put("ad_config",AdsConfigManager.getInstance().configName);
                AppServices.onEvent("ad:google_banner:shown", params);
                AppServices.logRemoteEvent(manager.activity,"ad:google_banner:shown", params);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        // The allowance is decremented on every impression, in test mode or not; the hide task is
        // scheduled only when canShowBanner then reports it spent.
        final AdsConfigManager adm = AdsConfigManager.getInstance();
        final SharedPreferences mSharedPreferences = adm.getPreferences(manager.activity);
        adm.decrementBanners(manager.activity, mSharedPreferences);

        if (!adm.canShowBanner(manager.activity, mSharedPreferences)) {
            LogUtil.logDebugTimed("AdsAdMob", "Ads: no more banners for today, removing in 45");
            // The banner stays visible for 45 seconds after the allowance runs out before the task
            // removes it.
            manager.handler.postDelayed(new PortraitHideTask(this), 45000);
        }

    }
}
