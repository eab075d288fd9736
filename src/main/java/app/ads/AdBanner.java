/*
 * Holds the host activity's two orientation banner containers and the state that concrete ad
 * classes share, while subclasses supply loading, interstitial and lifecycle behaviour. The
 * constructor looks up both containers once in the activity's current layout, so it has to run
 * after the content view is set, and either container may be null. onConfigurationChanged is the
 * common path on rotation: it shows one container and hides the other, then calls that
 * orientation's config hook and then its fallback hook.
 */
package app.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import it.lannorio.newsengine.R;

/**
 * The host activity's ads: a banner for each orientation, in the containers of the main layout,
 * and an interstitial. adPersonalization is 2 for personalised ads and 1 for non-personalised
 * ones.
 */
public abstract class AdBanner {
    public final Activity hostActivity;
    public final Handler handler;
    public final int adPersonalization;
    public RelativeLayout portraitContainer;
    public RelativeLayout landscapeContainer;
    /**
     * Both flags start true; only subclasses read or clear them.
     */
    protected boolean portraitDirty = true;
    protected boolean landscapeDirty = true;
    protected boolean portraitSkipped;
    protected boolean landscapeSkipped;
    /**
     * The starting point, interval and ad unit id for personalised ads, then the same three for
     * non-personalised ones; subclasses set them, and they stay zero or null until then.
     */
    protected int persStarting;
    protected int persInterval;
    protected String persAdId;
    protected int nonPersStarting;
    protected int nonPersInterval;
    protected String nonPersAdId;

    protected AdBanner(Activity activity, Handler handler, int adPersonalization) {
        this.hostActivity = activity;
        this.handler = handler;
        this.adPersonalization = adPersonalization;
        // Either lookup gives null if the current layout lacks that id, which is why every method
        // here checks a container for null before using it.
        portraitContainer = activity.findViewById(R.id.admob_article);
        landscapeContainer = activity.findViewById(R.id.admob_landscape);
    }

    /**
     * 2 while personalised ads run, 1 while non-personalised ones do.
     */
    public int getLoadState() {
        return adPersonalization;
    }

    /**
     * Whether the banner of the current orientation is on screen.
     */
    public boolean isAdVisible() {
        // Any orientation other than landscape, including undefined or square, counts as portrait,
        // the same rule onConfigurationChanged uses.
        boolean portrait = hostActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        RelativeLayout container = portrait ? portraitContainer : landscapeContainer;
        // A visible but empty container returns false; a banner counts as showing only when the
        // container is VISIBLE and has at least one child.
        return container != null && container.getVisibility() == View.VISIBLE && container.getChildCount() > 0;
    }

    /**
     * Shows the container of the new orientation and makes sure its banner is loading or loaded.
     */
    public void onConfigurationChanged(Configuration configuration) {
        boolean portrait = configuration.orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (portraitContainer != null) {
            // GONE rather than INVISIBLE, so the hidden container takes no space in the layout.
            portraitContainer.setVisibility(portrait ? View.VISIBLE : View.GONE);
        }
        if (landscapeContainer != null) {
            landscapeContainer.setVisibility(portrait ? View.GONE : View.VISIBLE);
        }
        // The config hook always runs before the fallback hook, and both get the new
        // configuration; the other orientation's hooks are not called.
        if (portrait) {
            onPortraitConfigChanged(configuration);
            portraitFallback(configuration);
        } else {
            onLandscapeConfigChanged(configuration);
            landscapeFallback(configuration);
        }
    }

    public abstract void showInterstitial();

    public abstract void cancelPendingCallbacks();

    public abstract void resetOrientationFlag(Configuration configuration, int orientation);

    public abstract void ensureInterstitialLoading();

    public abstract void loadBannerForOrientation(Configuration configuration, int orientation);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void loadAdConfig();

    public abstract boolean isInterstitialReady();

    public abstract void loadInterstitialDefault();

    protected abstract void onPortraitConfigChanged(Configuration configuration);

    protected abstract void onLandscapeConfigChanged(Configuration configuration);

    protected abstract void landscapeFallback(Configuration configuration);

    protected abstract void portraitFallback(Configuration configuration);

    protected abstract void onLandscapeFallbackReady(Configuration configuration);

    protected abstract void onPortraitFallbackReady(Configuration configuration);
}
