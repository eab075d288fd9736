/*
 * Removes the portrait banner once the daily allowance is spent: it pauses and hides the
 * listener's own view, then hides the manager's current portrait view and empties and hides its
 * container, so whichever banner is current also disappears.
 */
package app.analytics;

import android.view.View;
import android.view.ViewGroup;

class PortraitHideTask implements Runnable {
    final PortraitAdListener listener;

    PortraitHideTask(PortraitAdListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.manager.portraitReloading = false;
        View parent=listener.adView.getRootView();
        listener.adView.pause();
        listener.adView.setVisibility(View.GONE);
        if(parent instanceof ViewGroup)
        {
            ((ViewGroup)parent).removeView(listener.adView);
        }
        listener.manager.portraitAdView.setVisibility(View.GONE);
        listener.manager.portraitContainer.removeAllViews();
        listener.manager.portraitContainer.setVisibility(View.GONE);
    }
}
