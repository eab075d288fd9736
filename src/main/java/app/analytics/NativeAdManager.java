/*
 * Pairs native ad requests from feed rows with ads loaded through the ads SDK and renders each ad
 * into a card inside the row's layout. Callers take the shared instance, call init once an
 * activity and AdBanner exist, then call requestAd for each row; requests made before init are
 * queued and served after it. Loaded ads flow from AdLoadedListener into onAdLoaded, which serves
 * the oldest pending request or stocks the ad, and starts another load whenever the stock is
 * empty. loadAd spaces SDK calls with a jittered next-load time kept in shared preferences.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.config.AdsConfigManager;
import app.config.NewsItemRenderer;
import app.feeds2.LogUtil;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import app.model.FeedItem;
import app.ads.AdBanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdManager {

    /**
     * Created lazily and shared by every caller; it is only ever assigned in getInstance, so state
     * from an earlier activity carries over.
     */
    private static NativeAdManager instance;
    private AdLoader adLoader;
    private AdBanner adProvider;

    private LannorioRssReaderActivity activity;
    private NewsItemRenderer adConfig;
    /**
     * Becomes true only at the end of init's loader setup; while false, requestAd queues work, and
     * scheduleLoad and loadAd do nothing.
     */
    private boolean adsEnabled = false;

    /**
     * Every slot already given an ad; requestAd searches it by position and slot, so a row asked
     * for again gets its earlier ad back instead of a new one.
     */
    ArrayList loadedAds = new ArrayList<>();
    /**
     * Native requests waiting for an ad, served first in, first out by onAdLoaded.
     */
    ConcurrentLinkedQueue pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * Loaded ads that no request has claimed yet; requestAd takes from here before it queues a new
     * pending request.
     */
    ConcurrentLinkedQueue readyAds = new ConcurrentLinkedQueue<>();
    /**
     * Requests on the useTaboola path made before init; init replays them through addAdView, which
     * is why they keep their own context.
     */
    private final ConcurrentLinkedQueue deferredRequests = new ConcurrentLinkedQueue<>();

    public Handler handler;

    public static NativeAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        // Each call replaces handler with a new Handler on the calling thread's looper, so the
        // delayed work in scheduleLoad and loadAd runs on the thread that last called this; the
        // context argument is unused.
        instance.handler = new Handler();
        return instance;
    }

    /**
     * One placement keyed by feed position and slot. adObject is either a NativeAd or the helper's
     * object, and that choice decides how bindAd renders it; loaded is set true only in
     * onAdLoaded.
     */
    public static class AdSlot {
        public int position;
        public int slot;
        public Object adObject;
        public boolean loaded;
    }

    static class DeferredAdRequest {
        public Context context;
        public int position;
        public int slot;
        public LinearLayout layout;
    }

    /**
     * Returns the personalized unit id when adProvider.adPersonalization equals 2 and the
     * non-personalized one otherwise; adProvider is set in init, so this must run after init
     * stores it.
     */
    public String getAdUnitId(LannorioRssReaderActivity activity) {
        if (adProvider.adPersonalization == 2) {
            return activity.getString(R.string.AdMobNativeAdsPersID);
        }
        return activity.getString(R.string.AdMobNativeAdsNonPersID);
    }

    /**
     * Unlike DeferredAdRequest it keeps no context, because onAdLoaded binds with the context it
     * receives.
     */
    static class PendingAdRequest {
	    int position;
	    int slot;
	    LinearLayout layout;
	}

    /**
     * Waits 25 ms, then rechecks the provider type and canShowNative before building, because
     * either can change during the delay. Position and slot only choose which request variant is
     * built.
     */
    public void scheduleLoad(final Context context, final int position, final int slot) {
        if (adsEnabled) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final AdsConfigManager adsConfig = AdsConfigManager.getInstance();
                    if (adProvider instanceof NewsAdManager && adsConfig.canShowNative(context)) {
                        AdRequest.Builder requestBuilder = null;

                        // Uses buildAdRequest(false) only when position is inside feedState.items and
                        // slot is in 1..items.size(). Any other case falls back to
                        // buildAdRequest(true).
                        if (activity != null && activity.feedState != null && activity.feedState.items != null && activity.feedState.items.size() > position) {
                            FeedItem feedItem = activity.feedState.items.get(position);
                            // Example: for a row whose result holds 3 items, slot 3 takes
                            // buildAdRequest(false), while slot 0 or slot 4 falls back to
                            // buildAdRequest(true).
                            if (feedItem != null && feedItem.result != null && feedItem.result.items != null && feedItem.result.items.size() >= slot && slot > 0) {
                                requestBuilder = ((NewsAdManager)adProvider).buildAdRequest(false);
                            }
                        }

                        if (requestBuilder == null) {
                            requestBuilder = ((NewsAdManager)adProvider).buildAdRequest(true);
                        }

                        LogUtil.logDebugTimed("NativeAds", "loading Native ad");
                        // Goes through loadAd, so the shared next-load-time spacing still applies
                        // to scheduled loads.
                        loadAd(context, requestBuilder.build());
                    }
                }
            }, 25);
        }
    }

    /**
     * Serves the useTaboola path. The slot gets the helper's object and is recorded in loadedAds,
     * so later requests for the same position and slot reuse it; it is then bound at once. The
     * hide call 25 ms later runs on a fresh Handler for the calling thread, not on the shared one.
     */
    public void addAdView(final Context context, int position, int slot, final LinearLayout layout) {
        final AdSlot adSlot = new AdSlot();

        adSlot.position = position;
        adSlot.slot = slot;
        adSlot.loaded = false;
        adSlot.adObject = NativeAdHelper.createAd(context, layout, adSlot);
        loadedAds.add(adSlot);

        bindAd(context, layout, adSlot);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                NativeAdHelper.hideAd(context, layout, adSlot);
            }
        }, 25);
    }

    /**
     * Resolves a request in order: rebind a slot already recorded for this position and slot,
     * ignore the request if an identical one is pending, otherwise serve it from the chosen path.
     * Before init, native requests go straight to pendingRequests so onAdLoaded serves them once
     * loading starts, and useTaboola requests wait in deferredRequests.
     */
    public void requestAd(final Context context, int position, int slot, LinearLayout layout, boolean useTaboola) {
        final AdsConfigManager adsConfig = AdsConfigManager.getInstance();

        if (adsEnabled) {
            Iterator iterator = loadedAds.iterator();
            NativeAdManager.AdSlot adLoaded;
            while (iterator.hasNext()) {
                adLoaded = (NativeAdManager.AdSlot)iterator.next();
                if (adLoaded.position == position && adLoaded.slot == slot) {
                    bindAd(context, layout, adLoaded);
                    return;
                }
            }

            iterator = pendingRequests.iterator();
            NativeAdManager.PendingAdRequest pendingRequest;

            // Nothing to do if a request for this position and slot is already pending
            do {
                if (!iterator.hasNext()) {
                    if (useTaboola) {
                        if (adsConfig.canShowTaboola(context)) {
                            addAdView(context, position, slot, layout);
                            return;
                        }
                    } else {
                        if (adsConfig.canShowNative(context)) {
                            // A stocked ad is bound right away; when the stock is empty, the
                            // request waits in pendingRequests for onAdLoaded.
                            Object readyAd = readyAds.poll();
                            if (readyAd == null) {
                                pendingRequest = new NativeAdManager.PendingAdRequest();
                                pendingRequest.position = position;
                                pendingRequest.slot = slot;
                                pendingRequest.layout = layout;
                                pendingRequests.add(pendingRequest);
                            } else {
                                NativeAdManager.AdSlot adSlot = new NativeAdManager.AdSlot();
                                adSlot.position = position;
                                adSlot.slot = slot;
                                adSlot.adObject = readyAd;
                                loadedAds.add(adSlot);
                                bindAd(context, layout, adSlot);
                            }

                            // Keeps the stock from running dry. Example: taking the only stocked
                            // ad leaves size 0, so one load is scheduled; with 2 stocked, 1
                            // remains and no load is scheduled.
                            if (readyAds.size() < 1) {
                                scheduleLoad(context, position, slot);
                            }
                        }
                    }

                    return;
                }

                pendingRequest = (NativeAdManager.PendingAdRequest) iterator.next();
            } while(pendingRequest.position != position || pendingRequest.slot != slot);

        } else {
            DeferredAdRequest deferredRequest;
            if (useTaboola) {
                if (adsConfig.canShowTaboola(context)) {
                    deferredRequest = new DeferredAdRequest();
                    deferredRequest.context = context;
                    deferredRequest.position = position;
                    deferredRequest.slot = slot;
                    deferredRequest.layout = layout;
                    deferredRequests.add(deferredRequest);
                }
            } else {
                if (adsConfig.canShowNative(context)) {
                    PendingAdRequest pendingRequest = new PendingAdRequest();
                    pendingRequest.position = position;
                    pendingRequest.slot = slot;
                    pendingRequest.layout = layout;
                    pendingRequests.add(pendingRequest);
                }
            }
        }
    }

    /**
     * A NativeAd is rendered through the native layout; any other object reaches the helper only
     * when it reports itself available, and otherwise stays unbound.
     */
    public void bindAd(Context context, LinearLayout layout, AdSlot adSlot) {
        if (adSlot.adObject instanceof NativeAd) {
            renderNativeAd(context, layout, adSlot);
        } else if(NativeAdHelper.isAvailable()) {
            NativeAdHelper.showAd(context, layout, adSlot);
        }
    }

    /**
     * Does nothing until init sets adsEnabled. A null request means a fresh buildAdRequest(true)
     * request, sent only for a NewsAdManager provider with native ads allowed. adLoader is
     * assigned only in buildLoader.
     */
    public void loadAd(Context context, AdRequest adRequest) {
        if (adsEnabled) {
            SharedPreferences prefs = context.getSharedPreferences("ALPrefs", Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();

            long nextLoadTime = prefs.getLong("nextLoadTime", 0);

            LogUtil.logDebugTimed("AdLoader", "Current Time: " + currentTime);
            LogUtil.logDebugTimed("AdLoader", "Next Load Time from Prefs: " + nextLoadTime);

            final AdsConfigManager adsConfig = AdsConfigManager.getInstance();
            Random random = new Random();
            // One random value in 0..1499 ms serves as both the retry delay and the spacing stored
            // for the next load.
            long jitter = random.nextInt(1500);

            // Retry later while the stored next load time has not been reached
            if (currentTime < nextLoadTime) {
                // Example: a load at time 1000 with jitter 800 stores 1800. A call at 1200 is
                // reposted after 10 ms plus a new jitter, and keeps being reposted until the clock
                // passes 1800.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd(context, adRequest);
                    }
                }, 10 + jitter);
                return;
            }

            if (adRequest != null) {
                adLoader.loadAd(adRequest);
            } else if (adProvider instanceof NewsAdManager && adsConfig.canShowNative(context)) {
                adLoader.loadAd(((NewsAdManager)adProvider).buildAdRequest(true).build());
            }

            LogUtil.logDebugTimed("NativeAds", "Loading Native ad at time " + currentTime);
            // The next-load time is written even when no request was sent. It lives in shared
            // preferences, so the spacing also holds across instances and app restarts.
            prefs.edit().putLong("nextLoadTime", currentTime + jitter).apply();

        }
    }

    /**
     * Pairs each arriving ad with the oldest pending request, or stocks it when none is waiting,
     * then starts another load whenever the stock is empty. Example: with two pending requests,
     * the first two ads serve them and each triggers a load; a third ad is stocked, size becomes
     * 1, and the chain stops.
     */
    public void onAdLoaded(Context context, NativeAd adObject) {
        PendingAdRequest pendingRequest = (PendingAdRequest) pendingRequests.poll();
        if (pendingRequest == null) {
            readyAds.add(adObject);
        } else {
            NativeAdManager.AdSlot adSlot = new NativeAdManager.AdSlot();
            adSlot.position = pendingRequest.position;
            adSlot.slot = pendingRequest.slot;
            adSlot.adObject = adObject;
            adSlot.loaded = true;
            loadedAds.add(adSlot);
            bindAd(context, pendingRequest.layout, adSlot);
        }

        if (readyAds.size() < 1) {
            loadNextAd(context);
        }
    }

    /**
     * Order matters. adProvider and adConfig are set before buildLoader, which reads both through
     * getAdUnitId and adConfig.lineCount. adsEnabled becomes true before loadNextAd, which would
     * otherwise return without loading. Native requests queued before init wait in pendingRequests
     * for the first loaded ad.
     */
    public void init(LannorioRssReaderActivity activity, AdBanner provider) {
        boolean useTaboola = false;
        boolean useAdmob = false;

        this.adProvider = provider;
        this.activity = activity;
        this.adConfig = new NewsItemRenderer(activity);

        AdsConfigManager adsConfig = AdsConfigManager.getInstance();
        // The useTaboola path needs both permission and an available helper, while native loading
        // needs only canShowNative.
        if (adsConfig.canShowTaboola(activity) && NativeAdHelper.isAvailable()) {
            useTaboola = true;
        }
        if (adsConfig.canShowNative(activity)) {
            useAdmob = true;
        }

        if (useTaboola) {
            NativeAdHelper.setPersonalized(activity, provider.adPersonalization == 2);
        }

        if (useAdmob) {
            buildLoader(activity, provider, false);
        }

        adsEnabled = true;

        if (useTaboola) {
            for (DeferredAdRequest deferredRequest : (ConcurrentLinkedQueue<DeferredAdRequest>) deferredRequests) {
                addAdView(deferredRequest.context, deferredRequest.position, deferredRequest.slot, deferredRequest.layout);
            }
            // Served once: a later init binds none of them again.
            deferredRequests.clear();
        }

        if (useAdmob) {
            loadNextAd(activity);
        }

    }

    /**
     * Builds the SDK loader for the current unit id. Loaded ads go to AdLoadedListener, and clicks
     * and impressions are reported remotely with the unit id, personalization flag and config
     * name. loadNext starts a load at once; init passes false because it loads by itself after
     * enabling ads.
     */
    public void buildLoader(final LannorioRssReaderActivity activity, final AdBanner provider, boolean loadNext) {
        final String adUnitId = getAdUnitId(activity);
	    adLoader = new AdLoader.Builder(activity, adUnitId)
            .forNativeAd(new AdLoadedListener(this, adUnitId, activity))
            .withAdListener(new AdListener() {
                public void onAdFailedToLoad(LoadAdError adError) {
                }

                public void onAdClicked() {
		            // Report the click with the ad unit and configuration
		            super.onAdClicked();

                    LogUtil.forceLogDebugTimed("NativeAds", "Admob onNativeAdClicked");

		            // Collect the ad's details
		            JSONObject jsonData = new JSONObject();
		            // Failures while building or sending the report are printed and swallowed, so
		            // the SDK callback still returns normally.
		            try {
			            jsonData.put("ad_id", adUnitId);
			            if (activity != null) {
			            	jsonData.put("pers", activity.adPersonalization == 2);
			            }
			            jsonData.put("source", "AdMob");
			            jsonData.put("ad_config", AdsConfigManager.getInstance().configName);
			            AppServices.logRemoteEvent(activity,"ad:sponsored_content:clicked",jsonData);
		            } catch (NullPointerException | JSONException e) {
			            e.printStackTrace();
		            }
                }

                public void onAdImpression() {
		            // Report the impression with the ad unit and configuration
		            super.onAdImpression();

		            // Collect the ad's details
		            JSONObject jsonData = new JSONObject();
		            try {
			            jsonData.put("ad_id", adUnitId);
			            if (activity != null) {
				            jsonData.put("pers", activity.adPersonalization == 2);
			            }
			            jsonData.put("source", "AdMob");
			            jsonData.put("ad_config", AdsConfigManager.getInstance().configName);
			            AppServices.logRemoteEvent(activity,"ad:sponsored_content:shown",jsonData);
		            } catch (NullPointerException | JSONException e) {
			            e.printStackTrace();
		            }

		            // This call sits outside the try, so decrementNative runs on every impression
		            // even when the report fails.
		            AdsConfigManager.getInstance().decrementNative(activity);
	            }
            })
            .withNativeAdOptions(
	            new NativeAdOptions.Builder()
		            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
		            .setRequestMultipleImages(false)
		            .setMediaAspectRatio(adConfig.lineCount)
		            .setVideoOptions(new VideoOptions.Builder()
		            	.setStartMuted(true)
		            	.build())
		            .build())
            .build();

        if (loadNext) {
            loadNextAd(activity);
        }
    }

    public void loadNextAd(final Context context) {
        loadAd(context, null);
    }

    /**
     * Fills the row's NativeAdView from the ad and registers each filled view with it, and calls
     * setNativeAd only at the end, after every asset view is registered. The wrapper and card are
     * made visible before the ad view is looked up, so a card without native_ad_view stays visible
     * but empty.
     */
    public void renderNativeAd(final Context context, LinearLayout wrapper, AdSlot adSlot) {
        NativeAd adObject = (NativeAd)adSlot.adObject;

        wrapper.setVisibility(View.VISIBLE);
        CardView cardView = (CardView) wrapper.findViewById(R.id.card_view_ads);
        cardView.setVisibility(View.VISIBLE);

        NativeAdView adView = (NativeAdView)cardView.findViewById(R.id.native_ad_view);

        if (adView == null) {
            return;
        }

        TextView headlineView = (TextView)adView.findViewById(R.id.ad_headline);
        headlineView.setText(adObject.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = (TextView)adView.findViewById(R.id.ad_body);
        // The body and media views are optional in the layout and are skipped when absent.
        if (bodyView != null) {
            bodyView.setText(adObject.getBody());
            bodyView.setVisibility(View.VISIBLE);
            adView.setBodyView(bodyView);
        }

        MediaView mediaView = adView.findViewById(R.id.ad_media);

        if (mediaView != null) {
            mediaView.setVisibility(View.VISIBLE);
            adView.setMediaView(mediaView);
        }

        MediaContent mediaContent = adObject.getMediaContent();
        if (mediaContent != null && mediaView != null) {
            mediaView.setMediaContent(mediaContent);
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            mediaView.setVisibility(View.VISIBLE);

            LogUtil.forceLogDebugTimed("NativeAds", "Native Ad loaded, aspect ratio: " + mediaContent.getAspectRatio());

            // Set the OnHierarchyChangeListener
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                // Works on ImageView children as they are added, so an image the MediaView inserts
                // after this point still gets adjustViewBounds.
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Check if the added view is the ImageView within the MediaView
                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.setAdjustViewBounds(true); // Adjust the view bounds
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }


        String textCta = adObject.getCallToAction();
        // The call-to-action is shown and registered only when the ad has text for it and the
        // layout has the button.
        if (textCta != null) {
            Button ctaView = (Button) adView.findViewById(R.id.itemCallToAction);

            if (ctaView != null) {
                ctaView.setText(textCta);
                adView.setCallToActionView(ctaView);
            }
        }


        String textAdvertiser = adObject.getAdvertiser();
        String textStore = adObject.getStore();
        TextView secondaryView = (TextView)adView.findViewById(R.id.secondaryView);

        if (secondaryView != null) {
            // One view shows the advertiser, or the store when the advertiser is empty, and is
            // registered as whichever it shows. Example: empty advertiser, store text present and
            // a rating of 4.5 with a rating bar in the layout: the secondary view is hidden but
            // stays registered as the store view, and the bar shows 4.5. With a null or 0 rating,
            // the store text is shown instead.
            String displaySecondaryText = "";
            if (!TextUtils.isEmpty(textAdvertiser)) {
                displaySecondaryText = textAdvertiser;
                adView.setAdvertiserView(secondaryView);
            } else if (!TextUtils.isEmpty(textStore)) {
                displaySecondaryText = textStore;
                adView.setStoreView(secondaryView);
            }

            Double starRating = adObject.getStarRating();
            RatingBar ratingBar = (RatingBar)adView.findViewById(R.id.rating_bar);

            if (ratingBar != null && starRating != null && starRating > 0) {
                secondaryView.setVisibility(View.GONE);
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(starRating.floatValue());
                adView.setStarRatingView(ratingBar);
            } else {
                secondaryView.setText(displaySecondaryText);
                secondaryView.setVisibility(View.VISIBLE);
                if (ratingBar != null) {
                    ratingBar.setVisibility(View.GONE);
                }
            }
        }

        adView.setNativeAd(adObject);
    }
}
