// Stand-in for Firebase Crashlytics: writes to the log (tag FirebaseCrashlytics).
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.i("FirebaseCrashlytics", msg);
    }

    public void recordException(Throwable t) {
        // Only logged here; Crashlytics records a non-fatal event for its reports.
        Log.w("FirebaseCrashlytics", "exception", t);
    }

    public void setCustomKey(String key, String value) {
        Log.i("FirebaseCrashlytics", key + "=" + value);
    }
}
