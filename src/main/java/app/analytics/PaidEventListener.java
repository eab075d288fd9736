/*
 * Forwards each paid event of one native ad to AppServices.onNativeAdPaid and logNativeAdValue,
 * reusing the ad unit id and activity held by the AdLoadedListener that attached it.
 */
package app.analytics;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.nativead.NativeAd;

class PaidEventListener implements OnPaidEventListener {
    final AdLoadedListener outer;
    final NativeAd ad;

    PaidEventListener(AdLoadedListener outer,
                        NativeAd ad) {
        this.outer = outer;
        this.ad = ad;
    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        AppServices.onNativeAdPaid(ad, outer.adUnitId, adValue);
        AppServices.logNativeAdValue(outer.activity, ad, outer.adUnitId, adValue);
    }
}
