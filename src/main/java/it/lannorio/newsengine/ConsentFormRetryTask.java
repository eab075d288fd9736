/*
 * Runnable posted with a delay after a consent form error. It restarts the whole consent check on
 * the activity with the same config manager.
 */
package it.lannorio.newsengine;

class ConsentFormRetryTask implements Runnable {
    final ConsentFormDismissListener dismissListener;

    ConsentFormRetryTask(ConsentFormDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void run() {
        dismissListener.updateListener.activity.checkConsent(dismissListener.updateListener.adsConfigManager);
    }
}
