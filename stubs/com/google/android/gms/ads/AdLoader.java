// Stand-in for Google Mobile Ads' AdLoader: each load serves one placeholder native ad built from
// the request, or fails when StubAdServer says so.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private final NativeAdOptions options;
    private boolean loading;

    AdLoader(Builder b) {
        adUnitId = b.adUnitId;
        nativeListener = b.nativeListener;
        adListener = b.adListener;
        options = b.options;
    }

    public boolean isLoading() { return loading; }

    public void loadAd(AdRequest request) {
        loading = true;
        StubAdServer.post(() -> {
            loading = false;
            if (StubAdServer.failing()) {
                // Fails whenever stub.ads.fail is set, always with code 3 and "No fill.", whatever
                // the request holds.
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                return;
            }
            int ratio = options == null ? 0 : options.mediaAspectRatio;
            // The SDK takes the media ratio from the served creative; here option value 3 gives
            // 0.75 and any other value 16:9.
            NativeAd ad = new NativeAd(StubAdServer.respond(adUnitId, request), ratio == 3 ? 0.75f : 16f / 9f, adListener);
            if (nativeListener != null) nativeListener.onNativeAdLoaded(ad);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public static class Builder {
        final String adUnitId;
        NativeAd.OnNativeAdLoadedListener nativeListener;
        AdListener adListener;
        NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) {
            nativeListener = l;
            return this;
        }

        public Builder withAdListener(AdListener l) {
            adListener = l;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions o) {
            options = o;
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }
}
