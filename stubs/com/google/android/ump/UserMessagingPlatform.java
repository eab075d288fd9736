// Stand-in for UMP's UserMessagingPlatform (see ConsentInformation).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static ConsentInformation info;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new ConsentInformation(context);
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener l) {
        ConsentInformation ci = getConsentInformation(activity);
        if (ci.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            new ConsentForm(ci).show(activity, l);
        } else {
            l.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener l) {
        new ConsentForm(getConsentInformation(activity)).show(activity, l);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener s, OnConsentFormLoadFailureListener f) {
        // Succeeds before returning and never calls the failure listener, whereas UMP loads the
        // form asynchronously.
        s.onConsentFormLoadSuccess(new ConsentForm(getConsentInformation(context)));
    }
}
