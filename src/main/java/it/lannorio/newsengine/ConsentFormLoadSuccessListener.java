package it.lannorio.newsengine;

import s1.f_2;

/**
 * Load-success callback given to the consent reset request. Its callback body is empty.
 */
class ConsentFormLoadSuccessListener implements f_2.b_2 {
    final ConsentFormDismissListener dismissListener;

    ConsentFormLoadSuccessListener(ConsentFormDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onConsentFormLoadSuccess(s1.b_2 consentForm) {
    }
}
