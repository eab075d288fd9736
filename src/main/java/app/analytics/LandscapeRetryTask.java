/*
 * Retries a failed landscape load with that load's configuration and orientation, but does
 * nothing, and is not re-posted, while the manager is paused.
 */
package app.analytics;

class LandscapeRetryTask implements Runnable {
    final LandscapeAdListener listener;

    LandscapeRetryTask(LandscapeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if(!listener.manager.paused)listener.manager.loadBannerForOrientation(listener.configuration, listener.orientation);
    }
}
