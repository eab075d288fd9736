/*
 * Chains onto whatever default uncaught-exception handler exists at install time, so the new
 * handler is added on top of it and does not replace it.
 */
package app.analytics;

import android.content.Context;

/**
 * Installed before the Application is attached: uncaught exceptions are recorded with Crashlytics
 * before the previous handler ends the process.
 */
public class ContextBootstrap {
    public static void install(Context base) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            AppServices.recordError(error);
            // With no earlier handler the error is only recorded and nothing more runs; the
            // previous handler, when present, runs on the crashing thread.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
