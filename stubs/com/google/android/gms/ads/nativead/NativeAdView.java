// Stand-in for Google Mobile Ads' NativeAdView: a FrameLayout holding the asset views; binding an
// ad records its impression.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd ad;

    public NativeAdView(Context context) { super(context); }

    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Asset views are ignored here, so no views are registered for click reporting as the SDK
     * does.
     */
    public void setHeadlineView(View v) {}
    public void setBodyView(View v) {}
    public void setMediaView(MediaView v) {}
    public void setCallToActionView(View v) {}
    public void setAdvertiserView(View v) {}
    public void setStoreView(View v) {}
    public void setStarRatingView(View v) {}

    public NativeAd getNativeAd() { return ad; }

    public void setNativeAd(NativeAd nativeAd) {
        ad = nativeAd;
        nativeAd.recordImpression();
    }
}
