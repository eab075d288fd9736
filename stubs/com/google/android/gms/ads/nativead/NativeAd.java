// Stand-in for Google Mobile Ads' NativeAd: a placeholder ad whose texts name its response; an
// impression (reported the first time it is bound to a NativeAdView) fires the paid event.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StubAdServer;

public class NativeAd {
    private final ResponseInfo responseInfo;
    private final MediaContent media;
    private final AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean destroyed;
    private boolean impressionRecorded;

    public NativeAd(ResponseInfo info, float aspectRatio, AdListener adListener) {
        this.responseInfo = info;
        this.media = new MediaContent(aspectRatio);
        this.adListener = adListener;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public String getHeadline() { return "Ad " + responseInfo.getResponseId(); }

    public String getBody() { return "Placeholder ad"; }

    public String getCallToAction() { return "Open"; }

    public String getAdvertiser() { return "Advertiser"; }

    public String getStore() { return null; }

    public Double getStarRating() { return null; }

    public MediaContent getMediaContent() { return media; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }

    public boolean isDestroyed() { return destroyed; }

    /**
     * Only sets the flag here; a destroyed ad can still be bound and record its impression.
     */
    public void destroy() { destroyed = true; }

    /**
     * Here binding alone counts, once per ad, whereas the SDK counts an impression when the view
     * is on screen.
     */
    void recordImpression() {
        if (impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        if (adListener != null) adListener.onAdImpression();
        if (paidListener != null) paidListener.onPaidEvent(StubAdServer.paidValue());
    }
}
