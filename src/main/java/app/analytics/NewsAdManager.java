/*
 * Runs the app's Google Mobile Ads banners and interstitial on top of AdBanner. For each
 * orientation it builds an anchored adaptive AdView in that orientation's container and passes its
 * events to PortraitAdListener or LandscapeAdListener, which update the package-visible view,
 * state and retry-delay fields kept here. Only one interstitial load runs at a time. The loaded
 * interstitial is held until it is shown or fails to show, and a failed load is retried with the
 * same doubling backoff as the banners. Retries and hides all run through the shared handler and
 * are skipped while paused; cancelPendingCallbacks drops them together, and paid events from both
 * formats are logged as revenue in currency units.
 */
package app.analytics;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.AdBanner;
import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

public class NewsAdManager extends AdBanner {
static final String LOG_TAG="AdsAdMob";
    /**
     * Null while no ad is ready; it is reset to null when the ad is shown or fails to show, so
     * isInterstitialReady turns false after each showing.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created on the first load and reused by every later one; it writes the manager's fields
     * rather than holding per-load state.
     */
    private InterstitialAdLoadCallback interstitialCallback;
    private String interstitialUnitId;
    /**
     * True from the start of a load until the callback reports success or failure; while set,
     * loadInterstitial returns at once, so loads never overlap.
     */
    private boolean interstitialLoading=false;
    private AdListener portraitListener;
    private AdListener landscapeListener;
    private boolean landscapeCreated = false;
   /**
    * Package-visible so the listeners and hide tasks reach the current view directly; each
    * createBannerWithUnitId call destroys the previous view and replaces it.
    */
   AdView portraitAdView;
   AdView landscapeAdView;

    /**
     * 0 is set whenever a load starts and 1 by onAdLoaded; the fallback methods reload an existing
     * view only when its state is not 1.
     */
    int portraitState;
    int landscapeState;
    boolean portraitReloading = false;
    boolean landscapeReloading = false;

    /**
     * Backoff delays in ms: each failure posts a retry after max(delay, 6000), then doubles the
     * delay until it reaches 32000; a successful load resets it to 4000.
     */
    private int interstitialRetryDelay =4000;
    int portraitRetryDelay =4000;
    int landscapeRetryDelay =4000;
    /**
     * Set by onPause and cleared by onResume; pending retries check it and do nothing while it is
     * set.
     */
    boolean paused;
    private int portraitWidthDp;
    private int landscapeWidthDp;

    /**
     * Used for resources, ad size conversions, preferences and analytics, while AdView
     * construction and interstitial loads use the inherited hostActivity.
     */
    final Activity activity;

    public NewsAdManager(Activity activity, Handler handler, int adPersonalization) {
        super(activity, handler, adPersonalization);
        this.activity = activity;

        // Converts the screen to dp for both orientations, swapping width and height when the
        // device is in landscape; a 1080x2340 px portrait screen at density 2.625 gives 411 dp
        // portrait and 891 dp landscape (2340 / 2.625 = 891.4, truncated by the int cast).
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitWidthDp = (int) (outMetrics.widthPixels / outMetrics.density);
            landscapeWidthDp = (int) (outMetrics.heightPixels / outMetrics.density);
        } else {
            landscapeWidthDp = (int) (outMetrics.widthPixels / outMetrics.density);
            portraitWidthDp = (int) (outMetrics.heightPixels / outMetrics.density);
        }
    }

    private void loadBanner(AdView adView) {
        // A fresh request is built for every load; a throw from loadAd is logged and swallowed, so
        // the caller carries on and the view's listener handles failures that the SDK reports.
        AdRequest.Builder builder = buildAdRequest(true);
        try {
            adView.loadAd(builder.build());
        } catch (Exception e1) {
            LogUtil.logDebugThrowable(LOG_TAG, "Exception ", e1);
        }
    }

    private void logScreenHeight(Configuration activityConf, int orientation) {
        String servicetime = "";
        // Only logs the configuration's screenHeightDp as a debug line.
        int heightdp = activityConf.screenHeightDp;
        servicetime += "screenheightdp "+heightdp;

        LogUtil.logDebugTimed(LOG_TAG, servicetime);
    }

    @Override
    public void showInterstitial() {
        // Shows only when an ad is held; any exception from show is ignored and leaves
        // interstitialAd as it was, while the content callback clears the field once the ad is
        // actually shown.
        if(interstitialAd!=null) {
            try {
                interstitialAd.show(hostActivity);
            } catch (Exception e) {
            }
        }
    }

    public AdRequest.Builder buildAdRequest(boolean loadInterest) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle bundle = new Bundle();

        // Personalization 1 adds the "npa" extra for the AdMob adapter, and any other value adds
        // nothing; the extras bundle is attached only when it holds something, and ConsentSettings
        // adjusts the builder in every case.
        if(adPersonalization==1)
        {
            bundle.putString("npa", "1"); // Un-personalized ads (contextual)
        }
        ConsentSettings.configureRequest(builder);
        if (!bundle.isEmpty()) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        return builder;
    }
    public void createBanner(Configuration configuration, int orientation, final boolean retry)
    {
        // Passes no unit id, so the unit comes from resources according to the personalization
        // setting.
        createBannerWithUnitId(configuration,orientation,retry,null);
    }


    /**
     * Builds a new AdView for one orientation, places it in that orientation's container with a
     * fresh listener and an adaptive size, then starts its load. A new view is needed on each call
     * because an AdView's unit id and size can be set only once. An explicit adId wins; otherwise
     * personalization 2 picks the personalized unit and any other value the non-personalized one.
     */
    public void createBannerWithUnitId(final Configuration configuration, final int orientation, final boolean retry, String adId)
    {
        AdSize adSize;

        logScreenHeight(configuration,orientation);

        final AdView adView = new AdView(hostActivity);
        if(adId!=null)
        {
            adView.setAdUnitId(adId);
        }
        else {
            if (adPersonalization == 2) {
                adView.setAdUnitId(activity.getString(R.string.AdMobMediationPersID));
            } else {
                adView.setAdUnitId(activity.getString(R.string.AdMobMediationNonPersID));
            }
        }


        // Turns each paid event into a revenue record: 1500000 micros become 1.5 in the reported
        // currency, and the source name stays "admob" unless the SDK reports the adapter that
        // served the ad.
        adView.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                long micros=adValue.getValueMicros();
                String cur=adValue.getCurrencyCode();
                int precision=adValue.getPrecisionType();
                String adId=adView.getAdUnitId();
                String msg="micros "+micros+" cur "+cur+" precision "+precision+" adid "+adId;
                LogUtil.logDebugTimed("AdValue",msg);
                ResponseInfo responseInfo=adView.getResponseInfo();
                String src="admob";

                if(responseInfo !=null)
                {
                    AdapterResponseInfo adapterResponseInfo= responseInfo.getLoadedAdapterResponseInfo();
                    if(adapterResponseInfo!=null)
                    {
                        src=adapterResponseInfo.getAdSourceName();
                        msg="src "+src+" id "+adapterResponseInfo.getAdSourceId()+" instance "+adapterResponseInfo.getAdSourceInstanceName()+" id "+adapterResponseInfo.getAdSourceInstanceId();
                        LogUtil.logDebugTimed("AdValue",msg);
                    }
                    // Mediation group and A/B test names are only logged, not sent with the
                    // revenue.
                    Bundle bundle= responseInfo.getResponseExtras();
                    String med_grp=bundle.getString("mediation_group_name");
                    String med_testname=bundle.getString("mediation_ab_test_name");
                    String med_variant=bundle.getString("mediation_ab_test_variant");
                    msg="med grp "+med_grp+" testname "+med_testname+" variant "+med_variant;
                    LogUtil.logDebugTimed("AdValue",msg);
                }
                // The format is tagged "Banner" here and "Interstitial" in the interstitial's paid
                // listener.
                AppServices.logAdRevenue(activity, src, "Banner", adId, Currency.getInstance(cur), (double) micros / 1000000.0, precision);

            }
        });

        // Full width, content height, pinned to the top and centred horizontally in the container.
        RelativeLayout.LayoutParams arl = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        arl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arl.addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The field is set before the container check, so after an early return it holds a
            // view that was never added or loaded. The view it held before is destroyed.
            if (portraitAdView != null)
                portraitAdView.destroy();
            portraitAdView = adView;

            if (portraitContainer == null) {
                LogUtil.forceLogDebugTimed("ADS", "Error, newsAdContainerViewPortrait is null");
                return;
            }

            // The container keeps only the newest banner.
            portraitContainer.removeAllViews();
            portraitContainer.addView(adView, arl);
            portraitContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            // The new listener is bound to this AdView and to this call's configuration and
            // orientation, which its retry task reuses.
            portraitState=0;
            portraitListener=new PortraitAdListener(this,configuration,orientation,adView);
            DisplayMetrics display = activity.getResources().getDisplayMetrics();
            // Width in px comes from the current window bounds on API 30 and later and from the
            // display metrics before that; dividing by density gives dp (1080 px at 2.625 gives
            // 411 dp), from which the SDK computes the anchored adaptive size.
            int screenWidth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getWindowManager()
                    .getCurrentWindowMetrics()
                    .getBounds()
                    .width() :display.widthPixels;
            int width = ((int) (screenWidth / display.density));
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,width);
            LogUtil.logDebugTimed(LOG_TAG, "Adaptive banner size height:" + adSize.getHeight() + " " + adSize.getHeightInPixels(activity) + "px width " + adSize.getWidth());
                // The container reserves the adaptive height before the ad arrives, so its height
                // does not change when the ad fills it.
                portraitContainer.setMinimumHeight(adSize.getHeightInPixels(activity));
            adView.setAdListener(portraitListener);
            // Clearing the dirty flag makes portraitFallback reload this view later instead of
            // building a new one.
            portraitDirty=false;
        } else {
            if (landscapeAdView != null)
                landscapeAdView.destroy();
            landscapeAdView = adView;

            if (landscapeContainer == null) {
                LogUtil.forceLogDebugTimed("ADS", "Error, newsAdContainerViewLandscape is null");
                return;
            }
            landscapeContainer.removeAllViews();
            landscapeContainer.addView(adView, arl);
            landscapeContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            landscapeState=0;
            landscapeListener=new LandscapeAdListener(this,configuration,orientation,adView);
            DisplayMetrics display = activity.getResources().getDisplayMetrics();
            int screenWidth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getWindowManager()
                    .getCurrentWindowMetrics()
                    .getBounds()
                    .width() :display.widthPixels;
            int width = ((int) (screenWidth / display.density));
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,width);
            LogUtil.logDebugTimed(LOG_TAG, "Adaptive banner size height:" + adSize.getHeight() + " " + adSize.getHeightInPixels(activity) + "px width "+ adSize.getWidth());

            landscapeContainer.setMinimumHeight(adSize.getHeightInPixels(activity));
            adView.setAdListener(landscapeListener);
            landscapeDirty=false;
        }

        // An INVALID size is only logged; it is still applied and the load goes ahead.
        if(adSize.equals(AdSize.INVALID)) {
            LogUtil.logDebugTimed(LOG_TAG, "Adaptive banner size Invalid");
        }
            // The size has to be set before loadAd, so it comes after both branches and before
            // loadBanner.
            adView.setAdSize(adSize);

        adView.setVisibility(View.VISIBLE);
        loadBanner(adView);
    }

    public void loadInterstitial(String adid) {
        // Starts at most one interstitial load; a second call while one is running only logs.
        if(interstitialLoading) {
            LogUtil.logDebugTimed(LOG_TAG,"loadInterstitial: interstitial already loading");
            return;
        }
        int dCap=AdsConfigManager.getInstance().getInterstitialDaily(hostActivity);

        // A cap of exactly -100 bypasses this check; any other value of 0 or below skips the load
        // without setting interstitialLoading.
        if(dCap!=-100 && dCap<=0) {
            return;
        }
        {
            interstitialLoading=true;
            // The articles-read count is read only for the log line.
            int numArt = AdsConfigManager.getInstance().getPreferences(hostActivity).getInt("prefNumArticleRead", 0);
            // the unit id always comes from the resources, the argument is not used
            String inter_id;
            if (adPersonalization == 2) {
                inter_id = hostActivity.getString(R.string.AdMobInterstitialMediationPersID);
            } else {
                inter_id = hostActivity.getString(R.string.AdMobInterstitialMediationNonPersID);
            }
            LogUtil.forceLogDebugTimed(LOG_TAG, "Loading interstitial numArt: " + numArt +" ID: "+inter_id);
            // Dropping any held ad makes isInterstitialReady report false until this load
            // succeeds.
            interstitialAd=null;
            if(interstitialCallback==null) {
                interstitialCallback =new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(final InterstitialAd interstitialAdx) {
                        final ResponseInfo responseInfo = interstitialAdx.getResponseInfo();
                        LogUtil.forceLogDebugTimed(LOG_TAG,  "interstitial onAdLoaded "+(responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName()):"responseinfo null"));
                        interstitialAd=interstitialAdx;
                        interstitialLoading=false;
                        interstitialRetryDelay =4000;
                        interstitialAdx.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                ResponseInfo responseInfo = interstitialAdx.getResponseInfo();
                                LogUtil.forceLogDebugTimed(LOG_TAG, "InterstitialAd onAdClicked "+ (responseInfo.getResponseId()!=null?responseInfo.getResponseId():"null response info"));
                                // Clicks and dismissals are reported only in test mode, while a
                                // showing below is reported in every mode, both locally and
                                // remotely.
                                if (AppServices.isTestMode()) {
                                    JSONObject params = new JSONObject();
                                    try {
                                        params.put("source", responseInfo.getMediationAdapterClassName());
                                        params.put("id", responseInfo.getResponseId());
                                        params.put("ad_id", interstitialAdx.getAdUnitId());
                                        if (activity instanceof LannorioRssReaderActivity)
                                            params.put("pers", ((LannorioRssReaderActivity) activity).adPersonalization == 2);
                                        params.put("ad_config", AdsConfigManager.getInstance().configName);
                                        AppServices.onEvent("ad:google_interstitial:clicked", params);
                                        AppServices.logRemoteEvent(activity,"ad:google_interstitial:clicked", params);
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                ResponseInfo responseInfo = interstitialAdx.getResponseInfo();
                                LogUtil.forceLogDebugTimed(LOG_TAG, "InterstitialAd was dismissed "+ (responseInfo.getResponseId()!=null?responseInfo.getResponseId():"null response info"));
                                if(AppServices.isTestMode()) {
                                    JSONObject params = new JSONObject();
                                    try {
                                        params.put("source",responseInfo.getMediationAdapterClassName());
                                        params.put("id",responseInfo.getResponseId());
                                        params.put("ad_id",interstitialAdx.getAdUnitId());
                                        if (activity instanceof LannorioRssReaderActivity)
                                            params.put("pers", ((LannorioRssReaderActivity) activity).adPersonalization==2);
                                        params.put("ad_config",AdsConfigManager.getInstance().configName);
                                        AppServices.onEvent("ad:google_interstitial:dismissed", params);
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                ResponseInfo responseInfo = interstitialAdx.getResponseInfo();
                                LogUtil.forceLogDebugTimed(LOG_TAG, "InterstitialAd failed to show "+ (responseInfo.getResponseId()!=null?responseInfo.getResponseId():"null response info"));
                                // Clearing the ad after a failed show lets
                                // ensureInterstitialLoading start a new load.
                                interstitialAd=null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared first so the same ad is never offered twice;
                                // isInterstitialReady is false from here on.
                                interstitialAd=null;
                                ResponseInfo responseInfo = interstitialAdx.getResponseInfo();
                                LogUtil.forceLogDebugTimed(LOG_TAG, "InterstitialAd was shown id: " + (responseInfo.getResponseId()!=null?(responseInfo.getResponseId()+" from "+responseInfo.getMediationAdapterClassName()):"responseinfo null"));
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("source",responseInfo.getMediationAdapterClassName());
                                    params.put("id",responseInfo.getResponseId());
                                    params.put("ad_id",interstitialAdx.getAdUnitId());
                                    if (activity instanceof LannorioRssReaderActivity)
                                        params.put("pers", ((LannorioRssReaderActivity) activity).adPersonalization==2);
                                    params.put("ad_config",AdsConfigManager.getInstance().configName);
                                    AppServices.onEvent("ad:google_interstitial:shown", params);
                                    AppServices.logRemoteEvent(activity,"ad:google_interstitial:shown", params);
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Same revenue conversion as for banners, logged with an "Interstitial"
                        // prefix and tag.
                        interstitialAdx.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                long micros=adValue.getValueMicros();
                                String cur=adValue.getCurrencyCode();
                                int precision=adValue.getPrecisionType();
                                String adId=interstitialAdx.getAdUnitId();
                                String msg="micros "+micros+" cur "+cur+" precision "+precision+" adid "+adId;
                                LogUtil.logDebugTimed("AdValue","Interstitial "+msg);
                                ResponseInfo responseInfo=interstitialAdx.getResponseInfo();
                                String src="admob";

                                if(responseInfo !=null)
                                {
                                    AdapterResponseInfo adapterResponseInfo= responseInfo.getLoadedAdapterResponseInfo();
                                    if(adapterResponseInfo!=null)
                                    {
                                        src=adapterResponseInfo.getAdSourceName();
                                        msg="src "+src+" id "+adapterResponseInfo.getAdSourceId()+" instance "+adapterResponseInfo.getAdSourceInstanceName()+" id "+adapterResponseInfo.getAdSourceInstanceId();
                                        LogUtil.logDebugTimed("AdValue","Interstitial "+msg);
                                    }
                                    Bundle bundle= responseInfo.getResponseExtras();
                                    String med_grp=bundle.getString("mediation_group_name");
                                    String med_testname=bundle.getString("mediation_ab_test_name");
                                    String med_variant=bundle.getString("mediation_ab_test_variant");
                                    msg="med grp "+med_grp+" testname "+med_testname+" variant "+med_variant;
                                    LogUtil.logDebugTimed("AdValue","Interstitial "+msg);
                                }
                                AppServices.logAdRevenue(activity, src, "Interstitial", adId, Currency.getInstance(cur), (double) micros / 1000000.0, precision);
                            }
                        });


                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        LogUtil.logDebugTimed(LOG_TAG,  "interstitial onAdFailedToLoad "+loadAdError.toString());
                        // Clears the loading flag so a new load can start, then retries after
                        // max(delay, 6000) ms unless paused, doubling the delay up to 32000;
                        // successive failures wait 6000, 8000, 16000, 32000, 32000 ms.
                        interstitialLoading=false;
                        LogUtil.logDebugTimed(LOG_TAG, "Reloading interstitial with delay "+ interstitialRetryDelay);
                        interstitialAd=null;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!paused) {
                                    loadInterstitial(null);
                                }
                            }
                        }, Math.max(interstitialRetryDelay,6000));
                        if(interstitialRetryDelay <32000) interstitialRetryDelay*=2;
                    }
                };
            }
            AdRequest.Builder builder=buildAdRequest(true);
            interstitialUnitId=inter_id;
            // The shared callback gets the result, and either of its two outcomes clears
            // interstitialLoading.
            InterstitialAd.load(hostActivity, inter_id,builder.build(), interstitialCallback);
        }
    }

    @Override
    public void cancelPendingCallbacks() {
        if(handler!=null) {
            // removeCallbacksAndMessages(null) drops every pending runnable and message on this
            // handler, including banner and interstitial retries and the 45-second hide tasks.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPortraitConfigChanged(Configuration configuration) {
        // hasPortraitFallback is false in this class, so the early return is not taken here;
        // passing ORIENTATION_LANDSCAPE makes resetOrientationFlag clear portraitSkipped.
        if(!portraitSkipped && hasPortraitFallback()) {
            return;
        }
        resetOrientationFlag(configuration,Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void resetOrientationFlag(Configuration configuration, int landscape) {
        // ORIENTATION_PORTRAIT clears landscapeSkipped and any other value clears portraitSkipped;
        // the configuration is not read.
        if(landscape ==Configuration.ORIENTATION_PORTRAIT) {
            landscapeSkipped =false;
        } else {
            portraitSkipped =false;
        }
    }

    @Override
    public void ensureInterstitialLoading() {
        LogUtil.logDebugTimed(LOG_TAG,"ensureInterstitialLoading: called");
        // Same cap rule as loadInterstitial; the two checks below only log, and a load starts only
        // when no ad is held and none is loading.
        int dCap=AdsConfigManager.getInstance().getInterstitialDaily(hostActivity);

        if(dCap!=-100 && dCap<=0) {
            return;
        }
        if(interstitialAd!=null) {
            LogUtil.logDebugTimed(LOG_TAG,"ensureInterstitialLoading: interstitial already available");
        }
        if(interstitialLoading) {
            LogUtil.logDebugTimed(LOG_TAG,"ensureInterstitialLoading: interstitial already loading");
        }
        if(interstitialAd==null && !interstitialLoading) {
            LogUtil.logDebugTimed(LOG_TAG,"ensureInterstitialLoading: calling loadInterstitial");
            loadInterstitialDefault();
        }
    }

    @Override
    protected void onLandscapeConfigChanged(Configuration configuration) {
        // hasLandscapeFallback is false in this class, so the call below always runs and the
        // ORIENTATION_PORTRAIT argument clears landscapeSkipped.
        if(!landscapeSkipped && hasLandscapeFallback()) {
            return;
        }
        resetOrientationFlag(configuration,Configuration.ORIENTATION_PORTRAIT);
    }
    @Override
    public void loadBannerForOrientation(Configuration configuration, int orientation) {
        // Always builds a new AdView through createBanner; the listeners' retry tasks come through
        // here.
        createBanner(configuration,orientation,true);
    }

    @Override
    protected void landscapeFallback(Configuration configuration) {
        // A dirty or missing view is rebuilt; otherwise the existing view is reloaded in place
        // only when it is not loading and its state is not 1, so a banner already showing is left
        // alone.
        if(landscapeDirty || !hasLandscapeView()) {
            loadBannerForOrientation(configuration,Configuration.ORIENTATION_LANDSCAPE);
        } else if (!landscapeAdView.isLoading() && landscapeState!=1) {
            landscapeState=0;
            loadBanner(landscapeAdView);
        }
    }

    protected boolean hasPortraitFallback()
    {
        // Returns false here, so onPortraitConfigChanged never returns early; a subclass can
        // override it.
        return false;
    }


    @Override
    protected void portraitFallback(Configuration configuration) {
        if (portraitDirty || !hasPortraitView()) {
            loadBannerForOrientation(configuration,Configuration.ORIENTATION_PORTRAIT);
        } else if (!portraitAdView.isLoading() && portraitState!=1) {
            portraitState=0;
            loadBanner(portraitAdView);
        }
    }

    protected boolean hasLandscapeFallback()
    {
        return false;
    }

    protected boolean hasLandscapeView() {
            // Only tests the field for null.
            return landscapeAdView!=null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        // Pauses whichever views exist; setting paused last makes any retry that fires before
        // onResume do nothing.
        if(portraitAdView !=null) {
            portraitAdView.pause();
            LogUtil.forceLogDebugTimed(LOG_TAG,"newsAdViewPortrait paused");
        }
        if(landscapeAdView !=null) {
            landscapeAdView.pause();
            LogUtil.forceLogDebugTimed(LOG_TAG,"newsAdViewLandscape paused");
        }
        paused=true;
    }


    @Override
    public void onResume() {
        // Resumes the views and clears the flag; retries skipped while paused are not re-posted,
        // so a banner that failed meanwhile stays absent until another path loads it.
        if (portraitAdView !=null) {
            portraitAdView.resume();
            LogUtil.forceLogDebugTimed(LOG_TAG,"newsAdViewPortrait resume");
        }
        if(landscapeAdView !=null) {
            landscapeAdView.resume();
            LogUtil.forceLogDebugTimed(LOG_TAG,"newsAdViewLandscape resumed");
        }
        paused=false;
    }

    @Override
    protected void onLandscapeFallbackReady(Configuration configuration) {
        // An existing view is reloaded only if it is not already loading, and a new one is built
        // when there is none; unlike landscapeFallback this ignores the state and the dirty flag,
        // so a loaded banner is requested again.
        if(landscapeAdView!=null)
        {
            if(!landscapeAdView.isLoading()) {
                loadBanner(landscapeAdView);
            }
        } else {
            loadBannerForOrientation(configuration,Configuration.ORIENTATION_LANDSCAPE);
        }
    }
    @Override
    public void loadAdConfig()
    {
        // Expects JSON of the shape
        // {"PERS":{"starting":n,"interval":n,"ADID":"..."},"NON_PERS":{same keys}}; a null or
        // empty string leaves the current settings alone.
        String ids=AppServices.getRemoteString(activity.getApplicationContext(),"AdIdsConfig");
        if(ids!=null && !"".equals(ids)) {

            try {
                JSONObject jo_ids=new JSONObject(ids);
                JSONObject jo_pers=jo_ids.getJSONObject("PERS");
                int pStart=jo_pers.getInt("starting");
                int pInt=jo_pers.getInt("interval");
                String pAdid=jo_pers.getString("ADID");
                JSONObject jo_nonpers=jo_ids.getJSONObject("NON_PERS");

                int npStart=jo_nonpers.getInt("starting");
                int npInt=jo_nonpers.getInt("interval");
                String npAdid=jo_nonpers.getString("ADID");
                // All six values are parsed into locals first, so a missing key or wrong type
                // throws before any field changes and the previous settings stay intact.
                persStarting=pStart;
                persInterval=pInt;
                persAdId=pAdid;
                nonPersStarting=npStart;
                nonPersInterval=npInt;
                nonPersAdId=npAdid;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean hasPortraitView() {
            return portraitAdView!=null;
    }

    @Override
    protected void onPortraitFallbackReady(Configuration configuration) {
        // Same rule as onLandscapeFallbackReady, applied to the portrait view.
        if(portraitAdView!=null)
        {
            if(!portraitAdView.isLoading()) {
                loadBanner(portraitAdView);
            }
        } else {
            loadBannerForOrientation(configuration,Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean isInterstitialReady() {
        // True from a successful load until the ad is shown or fails to show.
        return interstitialAd!=null;
    }

    @Override
    public void loadInterstitialDefault() {
        // Entry point that ensureInterstitialLoading uses to start a load.
        loadInterstitial(null);
    }
}
