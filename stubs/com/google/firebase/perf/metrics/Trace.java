// Stand-in for Firebase Performance's Trace (see FirebasePerformance).
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long start;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        start = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // An unstarted trace logs the time since boot here, since start stays 0; Firebase ignores
        // that stop.
        Log.i("FirebasePerformance", name + " " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
