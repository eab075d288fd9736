package it.lannorio.newsengine;

import s1.e_2;
import s1.f_2;

/**
 * Load-failure callback given to the consent reset request. A load error triggers no action.
 */
class ConsentFormLoadFailureListener implements f_2.a_2 {
    final ConsentFormDismissListener dismissListener;
    ConsentFormLoadFailureListener(ConsentFormDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onConsentFormLoadFailure(e_2 loadError) {
    }
}
