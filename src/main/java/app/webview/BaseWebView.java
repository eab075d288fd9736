/*
 * An abstract WebView base whose constructor stores the activity and then calls the subclass's
 * configure. Because of this order, configure runs before any field initializer or constructor
 * body of the subclass. A NullPointerException thrown while drawing is swallowed, so that frame is
 * skipped instead of crashing. The view can also be switched between hardware and software layers.
 */
package app.webview;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import it.lannorio.newsengine.LannorioRssReaderActivity;

public abstract class BaseWebView extends WebView {
    public BaseWebView(LannorioRssReaderActivity readerActivity) {
        super(readerActivity);
        disabled = false;
        activity = readerActivity;
        configure();
        initialized = true;
    }

    @Override
    public void draw(Canvas c) {
        try {
            super.draw(c);
        } catch (NullPointerException e) {
            // Ignore
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public abstract void configure();

    public void checkViewport() {
        getSettings().getUseWideViewPort();
    }

    public void setHwAccel(boolean enabled) {
        setHwAccelAPI11(enabled);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setHwAccelAPI11(boolean enabled) {
        if (enabled) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
            this.hwAccelEnabled = true;
        } else {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            this.hwAccelEnabled = false;
        }
    }

    boolean invalidatePending;
    /**
     * Each run redraws the view and then clears invalidatePending.
     */
    Runnable invalidateRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
            invalidatePending = false;
        }
    };

    public LannorioRssReaderActivity activity = null;
    protected boolean hwAccelEnabled;
    final boolean disabled;
    boolean initialized;
    boolean ready = false;
}
