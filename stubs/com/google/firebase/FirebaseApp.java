// Stand-in for FirebaseApp (Firebase is not in the registry and its servers are not reachable):
// the Firebase stand-ins reach the running Application through it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    /**
     * Never throws here, whereas FirebaseApp.getInstance throws IllegalStateException when no
     * default app was initialised.
     */
    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
