// Stand-in for the AdMob mediation adapter class: only its name keys the request's extras.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the SDK's working mediation adapter.
 */
public class AdMobAdapter {
}
