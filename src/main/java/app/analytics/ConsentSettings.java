/*
 * Keeps the consent choice in static fields. setConsentGiven stores it and marks an update as
 * pending, configureRequest reads it for each AdMob request, and apply hands it to Tappx and
 * clears the pending mark. The choice is null until it is first set.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.tappx.sdk.android.Tappx;

/**
 * Keeps the user's ad consent. Ad requests carry it, and apply hands it to the secondary ad SDK.
 */
public class ConsentSettings {
    private static Boolean consentGiven;
    private static boolean updatePending;

    public static synchronized void setConsentGiven(boolean given, Context context) {
        consentGiven = given;
        updatePending = true;
    }

    /**
     * Without consent the request asks for non-personalised ads.
     */
    public static synchronized void configureRequest(AdRequest.Builder builder) {
        // Only an explicit false adds the npa extra; null (never set) and true leave the request
        // personalised.
        if (Boolean.FALSE.equals(consentGiven)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    public static synchronized boolean isUpdatePending() {
        return updatePending;
    }

    public static synchronized void apply(Context context) {
        // Unlike configureRequest, this treats null as false: anything other than an explicit true
        // denies consent.
        if (Boolean.TRUE.equals(consentGiven)) {
            Tappx.getPrivacyManager(context).grantPersonalInfoConsent();
        } else {
            Tappx.getPrivacyManager(context).denyPersonalInfoConsent();
        }
        updatePending = false;
    }
}
