/*
 * Failure callback for the consent-form reload started by ConsentFormDismissListener. It keeps
 * that listener, but its handler is empty, so a load error is neither logged nor retried.
 */
package it.lannorio.newsengine;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

class ConsentFormLoadFailureListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener {
    final ConsentFormDismissListener dismissListener;
    ConsentFormLoadFailureListener(ConsentFormDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onConsentFormLoadFailure(FormError loadError) {
    }
}
