// Stand-in for Google Mobile Ads' InterstitialAd: show() opens a plain full-screen dialog with a
// placeholder and reports shown, impression and paid event; closing it reports dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StubAdServer;

public class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;

    InterstitialAd(String adUnitId, ResponseInfo info) {
        this.adUnitId = adUnitId;
        this.responseInfo = info;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        StubAdServer.post(() -> {
            if (StubAdServer.failing()) {
                cb.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            } else {
                cb.onAdLoaded(new InterstitialAd(adUnitId, StubAdServer.respond(adUnitId, request)));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }

    /**
     * Every call opens a fresh dialog and reports again, whereas the SDK shows an ad once and
     * reports a second show through onAdFailedToShowFullScreenContent.
     */
    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Ad");
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        // Shown and impression are reported synchronously as the dialog opens; onAdClicked is
        // never called here.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paidListener != null) paidListener.onPaidEvent(StubAdServer.paidValue());
    }
}
