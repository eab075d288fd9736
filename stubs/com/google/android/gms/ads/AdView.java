// Stand-in for Google Mobile Ads' AdView: a real view that shows a plain placeholder banner when a
// load succeeds, then reports loaded, impression and a paid event; see StubAdServer for settings.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean loading;
    private boolean paused;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) { adUnitId = id; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdSize(AdSize size) { adSize = size; }

    public AdSize getAdSize() { return adSize; }

    public void setAdListener(AdListener l) { listener = l; }

    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public boolean isLoading() { return loading; }

    public AdRequest getLastRequest() { return lastRequest; }

    public void loadAd(AdRequest request) {
        loading = true;
        lastRequest = request;
        StubAdServer.post(() -> {
            loading = false;
            if (StubAdServer.failing()) {
                if (listener != null) listener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                return;
            }
            responseInfo = StubAdServer.respond(adUnitId, request);
            removeAllViews();
            TextView banner = new TextView(getContext());
            banner.setText("Ad");
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.BLACK);
            banner.setBackgroundColor(Color.rgb(255, 224, 130));
            int h = adSize == null ? LayoutParams.WRAP_CONTENT : adSize.getHeightInPixels(getContext());
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, h));
            if (listener != null) {
                listener.onAdLoaded();
                // Fired at load time unless paused, whereas the SDK records an impression only
                // once the banner is actually shown.
                if (!paused) listener.onAdImpression();
            }
            if (paidListener != null && !paused) paidListener.onPaidEvent(StubAdServer.paidValue());
        });
    }

    /**
     * Here this only suppresses the impression and paid event of later loads; a pending load still
     * completes and calls onAdLoaded.
     */
    public void pause() { paused = true; }

    public void resume() { paused = false; }

    public void destroy() {
        removeAllViews();
        listener = null;
        paidListener = null;
    }
}
