/*
 * Runnable posted one second after a consent-info update failure. It restarts the activity's full
 * consent check with the stored config manager.
 */
package it.lannorio.newsengine;

class ConsentInfoRetryTask implements Runnable {
    final ConsentInfoUpdateFailureListener failureListener;

    ConsentInfoRetryTask(ConsentInfoUpdateFailureListener failureListener) {
        this.failureListener = failureListener;
    }

    @Override
    public void run() {
        failureListener.activity.checkConsent(failureListener.adsConfigManager);
    }
}
