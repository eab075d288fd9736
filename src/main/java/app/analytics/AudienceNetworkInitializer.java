/*
 * Keeps a process-wide flag: isInitPending stays true until initialize runs, and initialize also
 * records a user property through AppServices. Both methods are synchronized on the class, so
 * every caller sees the same flag.
 */
package app.analytics;

import android.content.Context;

/**
 * Starts the secondary ad network once per process.
 */
public class AudienceNetworkInitializer {
    private static boolean initialized;

    public static synchronized boolean isInitPending(Context context) {
        return !initialized;
    }

    public static synchronized void initialize(Context context) {
        AppServices.getInstance(context).setUserProperty(context, "secondary_ads", "initialized");
        initialized = true;
    }
}
