/*
 * Removes the landscape banner once the daily allowance is spent: it pauses and hides the
 * listener's own view, then hides the manager's current landscape view and empties and hides its
 * container, so whichever banner is current at that moment disappears too.
 */
package app.analytics;

import android.view.View;
import android.view.ViewGroup;

class LandscapeHideTask implements Runnable {
    final LandscapeAdListener listener;

    LandscapeHideTask(LandscapeAdListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.manager.landscapeReloading = false;
        View parent=listener.adView.getRootView();
        listener.adView.pause();
        listener.adView.setVisibility(View.GONE);
        if(parent instanceof ViewGroup)
        {
            ((ViewGroup)parent).removeView(listener.adView);
        }
        listener.manager.landscapeAdView.setVisibility(View.GONE);
        listener.manager.landscapeContainer.removeAllViews();
        listener.manager.landscapeContainer.setVisibility(View.GONE);
    }
}
