// Stand-in for Google Mobile Ads' ResponseInfo: the stand-in serves every ad itself.
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {
    private final String responseId;
    private final Bundle extras;

    ResponseInfo(String responseId, Bundle extras) {
        this.responseId = responseId;
        this.extras = extras;
    }

    public String getResponseId() { return responseId; }

    /**
     * Always the AdMob adapter here; the SDK names whichever adapter served the ad.
     */
    public String getMediationAdapterClassName() { return "com.google.ads.mediation.admob.AdMobAdapter"; }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return new AdapterResponseInfo(); }

    public Bundle getResponseExtras() { return extras; }
}
