// Stand-in for Google Mobile Ads' MobileAds: records initialisation and the app volume.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static boolean initialized;
    static float volume = 1f;
    static boolean muted;

    /**
     * Only sets a flag here; the SDK starts initialising asynchronously.
     */
    public static void initialize(Context context) {
        initialized = true;
    }

    public static void setAppVolume(float v) {
        volume = v;
    }

    public static void setAppMuted(boolean m) {
        muted = m;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
