/*
 * Starts WorkManager by hand with a default configuration.
 */
package startup;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Starts the libraries the app uses that would otherwise start from their own manifest
 * entries: WorkManager.
 */
public class AppInitializer {
    public static void initialize(Context context) {
        // The check keeps a second call from initializing WorkManager again, which WorkManager
        // rejects with an exception.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
    }
}
