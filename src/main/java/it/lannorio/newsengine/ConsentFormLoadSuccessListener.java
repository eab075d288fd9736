/*
 * Success callback for the consent-form reload started by ConsentFormDismissListener. It holds
 * that listener, but its handler is empty, so the loaded form is not shown from here.
 */
package it.lannorio.newsengine;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

class ConsentFormLoadSuccessListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    final ConsentFormDismissListener dismissListener;

    ConsentFormLoadSuccessListener(ConsentFormDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
    }
}
