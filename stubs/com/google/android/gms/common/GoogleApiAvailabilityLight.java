// Stand-in for Play services' GoogleApiAvailabilityLight (the Play services app is not on this
// host): Play services is stood in by the stubs, so it is reported available. The build leaves
// the library's own class out (tools/aar-and-aapt.sh).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, whatever the device; the real class checks the installed Play
        // services.
        return ConnectionResult.SUCCESS;
    }
}
