// Stand-in for Google Mobile Ads (not in the registry; ads are not served here): loads are
// answered on the main looper with a plain placeholder ad. Settings (JVM system properties):
// stub.ads.fail=true makes every load fail (to run the retry paths); stub.ads.micros sets the
// value of each paid event (default 1000 micros, currency stub.ads.currency, default EUR).
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class StubAdServer {
    static int served;
    private StubAdServer() {}

    public static boolean failing() {
        return Boolean.getBoolean("stub.ads.fail");
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static ResponseInfo respond(String adUnitId, AdRequest request) {
        Bundle extras = new Bundle();
        Bundle npa = request == null ? null : request.getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class);
        extras.putString("npa", npa == null ? "0" : npa.getString("npa", "0"));
        return new ResponseInfo(adUnitId + "#" + (++served), extras);
    }

    public static AdValue paidValue() {
        return new AdValue(Long.getLong("stub.ads.micros", 1000L), System.getProperty("stub.ads.currency", "EUR"));
    }
}
