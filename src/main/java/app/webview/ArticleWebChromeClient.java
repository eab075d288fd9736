/*
 * Page progress and fullscreen views are the two pieces of state here. lastProgress decides when
 * the loading bar is shown again. customViewContainer and its callback connect onShowCustomView to
 * onHideCustomView. Each received page title is handed to the activity's setPageTitle.
 */
package app.webview;

import app.feeds2.LogUtil;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/**
 * Chrome client for the article view. It logs window and JavaScript dialog requests and leaves
 * them to the default handling. It also moves and toggles the activity's loading bar as page
 * progress changes, and shows a page's fullscreen view over the window.
 */
public class ArticleWebChromeClient extends WebChromeClient {
	private final LannorioRssReaderActivity activity;
	private final boolean fullscreen = false;
	private FrameLayout customViewContainer;

	/**
	 * This is the progress value the bar logic compares against. It starts at 20, drops to any
	 * lower value, and rises only in steps of at least 15.
	 */
	public int lastProgress;

	public ArticleWebChromeClient(LannorioRssReaderActivity activity) {
		super();
		this.activity = activity;
		this.lastProgress = 20;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onCreateWindow dialog:" + dialog + " isUserGesture:" + userGesture);
		return super.onCreateWindow(view, dialog, userGesture, resultMsg);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onJsAlert: " + url + " " + message);
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onJsBeforeUnload: " + url + " " + message);
		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onJsConfirm: " + url + " " + message);
		return super.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onJsPrompt: " + url + " " + message);
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// A value below lastProgress means a new load has begun. For example, with lastProgress
		// 100 and progress 10, the mark resets to 10 and the bar is shown again.
		if (lastProgress > progress) {
			lastProgress = progress;
			activity.loadingBar.setVisibility(View.VISIBLE);
		}
		// Only rises of 15 or more are tracked. Starting from 10, progress 20 leaves the mark at
		// 10, while 25 moves it to 25.
		if (progress >= (lastProgress + 15)) {
			lastProgress = progress;
		}
		// From 70 on, the bar is anchored above the ad view while an ad is showing, and to the
		// parent's bottom otherwise.
		if (progress >= 70) {
			// New params replace the bar's layout on each call, so rules from an earlier call do
			// not pile up.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			if (activity.adManager != null && activity.adManager.isAdVisible()) {
				params.addRule(RelativeLayout.ABOVE, R.id.admob_article);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
			activity.loadingBar.setLayoutParams(params);
		}
		// At 100 the bar is hidden. The branch above has already run, so the bar is placed for the
		// next time it is shown.
		if (progress >= 100) {
			activity.loadingBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// The title is forwarded only after the default handling has run.
		activity.setPageTitle(title);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onShowCustomView ");
		// Only FrameLayout custom views are kept. They cover the whole window until
		// onHideCustomView. For any other view the callback is not stored and nothing is shown.
		if (view instanceof FrameLayout) {
			LogUtil.logDebugTimed("ARTICLEWEBVIEW",
					"onShowCustomView FrameLayout " + view.getClass().toString() + " : " + view.toString());
			customViewContainer = (FrameLayout) view;
			customViewCallback = callback;
			((ViewGroup) activity.getWindow().getDecorView()).addView(customViewContainer,
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			for (int i = 0; i < customViewContainer.getChildCount(); i++) {
				View v = customViewContainer.getChildAt(i);
				LogUtil.logDebugTimed("ARTICLEWEBVIEW",
						"onShowCustomView child " + Integer.toString(i) + " Class " + v.getClass().toString());
			}
			// Only a VideoView that holds focus inside the container is started, and the container
			// is made visible first.
			if (customViewContainer.getFocusedChild() instanceof VideoView) {
				LogUtil.logDebugTimed("ARTICLEWEBVIEW", "onShowCustomView child is VideoView");
				videoView = (VideoView) customViewContainer.getFocusedChild();
				customViewContainer.setVisibility(View.VISIBLE);
				videoView.start();
			}
		}
	}

	@Override
	public void onHideCustomView() {
		// Because of the null check, a second call does nothing, and so does a call after a
		// non-FrameLayout view was offered.
		if (customViewContainer != null) {
			((ViewGroup) activity.getWindow().getDecorView()).removeView(customViewContainer);
			customViewContainer = null;
			// The callback is notified only after the view is detached and the container field is
			// cleared.
			customViewCallback.onCustomViewHidden();
		}
	}

	/**
	 * This is set only when onShowCustomView finds a focused VideoView, which is then started.
	 */
	private VideoView videoView;
	/**
	 * It is stored together with customViewContainer and read only in onHideCustomView.
	 */
	private CustomViewCallback customViewCallback;
}
