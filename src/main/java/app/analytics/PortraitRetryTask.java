/*
 * Retries a failed portrait load with that load's configuration and orientation, but does nothing,
 * and is not re-posted, while the manager is paused.
 */
package app.analytics;

class PortraitRetryTask implements Runnable {
    final PortraitAdListener listener;

    PortraitRetryTask(PortraitAdListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        if(!listener.manager.paused)listener.manager.loadBannerForOrientation(listener.configuration, listener.orientation);
    }
}
