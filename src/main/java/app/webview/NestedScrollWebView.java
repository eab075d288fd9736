/*
 * A WebView that acts as a nested-scrolling child, so a parent can take part of each vertical drag
 * before and after the page scrolls. On touch down it starts a vertical nested scroll. Each move
 * offers the drag to the parent around the WebView's own scrolling, and up or cancel ends the
 * nested scroll. All contact with the parent goes through one NestedScrollingChildHelper.
 * configure, called from the base constructor, sets the JavaScript, storage, zoom and Safe
 * Browsing options.
 */
package app.webview;

import app.feeds2.LogUtil;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import it.lannorio.newsengine.LannorioRssReaderActivity;

import androidx.webkit.WebViewFeature;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;

public class NestedScrollWebView extends BaseWebView implements NestedScrollingChild {

	/**
	 * The helper is created in the constructor after super returns, so it is still null while
	 * configure runs.
	 */
	private NestedScrollingChildHelper nestedHelper;
	/**
	 * These are out-arrays for the helper. In the pre-scroll call, scrollOffset receives the
	 * distance the parent consumed and scrollConsumed the view's shift in the window. The later
	 * scroll call writes its window shift into scrollConsumed again.
	 */
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	/**
	 * lastMotionY is the finger's last raw Y. nestedOffsetY adds up how far the view has moved in
	 * the window during the gesture, and it is added to each copied event so the WebView sees
	 * steady coordinates.
	 */
	private int lastMotionY;
	private int nestedOffsetY;

	public NestedScrollWebView(LannorioRssReaderActivity readerActivity) {
		super(readerActivity);
		initHelper();
	}

	private void initHelper() {
		this.nestedHelper = new NestedScrollingChildHelper(this);
		this.setNestedScrollingEnabled(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void configure() {
		WebSettings ws = this.getSettings();
		ws.setDomStorageEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setJavaScriptEnabled(true);
		// Compatibility mode lets an https page load some http content, as the WebView decides.
		ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		ws.setMediaPlaybackRequiresUserGesture(true);
		// Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);

		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setSupportMultipleWindows(false);
		ws.setSupportZoom(true);
		ws.setAllowFileAccess(true);
		ws.setGeolocationEnabled(false);
		// Each Safe Browsing call runs only if the installed WebView reports the feature.
		if (WebViewFeature.isFeatureSupported("SAFE_BROWSING_ENABLE")) {
			WebSettingsCompat.setSafeBrowsingEnabled(ws, true);
			LogUtil.logDebugTimed("WV", "SafeBrowsing setSafeBrowsingEnabled");
		}
		if (WebViewFeature.isFeatureSupported("START_SAFE_BROWSING")) {
			WebViewCompat.startSafeBrowsing(
					getContext().getApplicationContext(),
					new ValueCallback<Boolean>() {
						@Override
						public void onReceiveValue(Boolean enabled) {
							LogUtil.logDebugTimed("WV", "SafeBrowsing enabling: " + enabled);
						}
					});

		}
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		// This static switch applies to every WebView in the process. It is on only for debuggable
		// builds.
		WebView.setWebContentsDebuggingEnabled(
				(getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	/**
	 * The NestedScrollingChild methods forward to nestedHelper. The helper finds the parent in
	 * startNestedScroll and passes scrolls and flings on to it.
	 */
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(
			int dxConsumed,
			int dyConsumed,
			int dxUnconsumed,
			int dyUnconsumed,
			int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean hasOverlappingRendering() {
		// Returning false lets alpha be drawn without an offscreen buffer.
		return false;
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The copy is shifted and handed to the WebView, leaving the caller's event untouched.
		MotionEvent trackedEvent = MotionEvent.obtain(event);
		final int action = MotionEventCompat.getActionMasked(trackedEvent);

		// Reset the nested offset
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		int eventY = (int) event.getY();
		trackedEvent.offsetLocation(0, nestedOffsetY);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// On touch down the event goes to the WebView first, and then the vertical nested
			// scroll starts.
			boolean returnValue = super.onTouchEvent(trackedEvent);
			lastMotionY = eventY;
			startNestedScroll(SCROLL_AXIS_VERTICAL);
			return returnValue;
		case MotionEvent.ACTION_MOVE:
			// This is positive when the finger moves up. For example, lastMotionY 500 and eventY
			// 480 give 20.
			int deltaY = lastMotionY - eventY;
			// NestedPreScroll
			if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
				// The parent's consumed part is removed: 20 with 12 taken leaves 8 for the page.
				// The window shift is then applied to lastMotionY, the copied event and
				// nestedOffsetY.
				deltaY -= scrollOffset[1];
				lastMotionY = eventY - scrollConsumed[1];
				trackedEvent.offsetLocation(0, -scrollConsumed[1]);
				nestedOffsetY += scrollConsumed[1];
			}
			// The WebView scrolls by what is left after the parent. The remaining deltaY is then
			// offered to the parent as unconsumed distance.
			boolean returnValueMove = super.onTouchEvent(trackedEvent);
			// NestedScroll
			if (dispatchNestedScroll(0, scrollConsumed[1], 0, deltaY, scrollConsumed)) {
				// A further window shift from the parent is applied the same way as in the
				// pre-scroll step.
				trackedEvent.offsetLocation(0, scrollConsumed[1]);
				nestedOffsetY += scrollConsumed[1];
				lastMotionY -= scrollConsumed[1];
			}
			return returnValueMove;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean returnValueUp = super.onTouchEvent(trackedEvent);
			// This ends the nested scroll started on ACTION_DOWN.
			stopNestedScroll();
			return returnValueUp;
		// Other actions, such as extra pointers for a pinch zoom, go to the WebView as they are.
		default:
			return super.onTouchEvent(trackedEvent);
		}
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedHelper.setNestedScrollingEnabled(enabled);

	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll();
	}

}
