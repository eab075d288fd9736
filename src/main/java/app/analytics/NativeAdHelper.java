/*
 * Supplies no-op hooks for the alternate ad path: isAvailable reports false, createAd returns a
 * plain Object, and the show, hide and personalization calls do nothing, so NativeAdManager.bindAd
 * never shows anything through them.
 */
package app.analytics;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

public abstract class NativeAdHelper {
	public static boolean isAvailable() {
		return false;
	}

	public static void setPersonalized(Context context, boolean personalized) {
	}

	@NonNull
	public static Object createAd(Context context, LinearLayout wrapper, @NonNull NativeAdManager.AdSlot adSlot) {
		return new Object();
	}

	public static void showAd(Context context, LinearLayout wrapper, @NonNull Object adSlot) {
	}

	public static void hideAd(Context context, LinearLayout wrapper, @NonNull NativeAdManager.AdSlot adSlot) {
	}
}
