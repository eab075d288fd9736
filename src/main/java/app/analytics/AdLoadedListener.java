/*
 * Receives each native ad that the ads SDK delivers to a loader built by NativeAdManager. It first
 * attaches a PaidEventListener, so paid events are reported with this listener's ad unit id and
 * activity. It then hands the ad to NativeAdManager.onAdLoaded, which pairs it with a waiting
 * request or stocks it. The response id and mediation adapter are logged only when response info
 * exists.
 */
package app.analytics;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;

import app.feeds2.LogUtil;
import it.lannorio.newsengine.LannorioRssReaderActivity;

class AdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    final NativeAdManager owner;
    final String adUnitId;
    final LannorioRssReaderActivity activity;

    AdLoadedListener(
            final NativeAdManager owner,
            final String adUnitId,
            final LannorioRssReaderActivity activity) {
        this.owner = owner;
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    @Override
    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
        nativeAd.setOnPaidEventListener(new PaidEventListener(this, nativeAd));

        this.owner.onAdLoaded(activity, nativeAd);

        ResponseInfo responseInfo = nativeAd.getResponseInfo();
        if (responseInfo != null) {
            LogUtil.forceLogDebugTimed("NativeAds", "Admob onNativeAdLoaded "
                    + responseInfo.getResponseId() + " "
                    + responseInfo.getMediationAdapterClassName());
        }
    }
}
