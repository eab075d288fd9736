/*
 * Receives the outcome of connecting to the Play install referrer service. On an OK response it
 * reads the referrer string and the install-begin time. It stores both in preferences, so later
 * app starts reuse them instead of fetching again. It then records the campaign parameters through
 * the app and sets an install-time user property. Any other response is only logged. In both cases
 * the connection is ended afterwards.
 */
package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.feeds2.LogUtil;

import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

class InstallReferrerListener implements  InstallReferrerStateListener {
    final CrashWrapperApp app;
    final InstallReferrerClient client;
    final SharedPreferences preferences;
    InstallReferrerListener(CrashWrapperApp app, InstallReferrerClient client, SharedPreferences preferences) {
        this.app = app;
        this.client = client;
        this.preferences = preferences;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if(responseCode != InstallReferrerClient.InstallReferrerResponse.OK)
            LogUtil.logDebugTimed("ReferrerUtil", "Failed to setup install referrer client");
        else {
            try {
                ReferrerDetails response = client.getInstallReferrer();
                String referrer = response.getInstallReferrer();
                // The timestamp is in seconds. The values are saved before tracking, so a later
                // exception still leaves them stored for the next start.
                preferences.edit().putString("install_referrer", referrer).putLong("install_time",
                        response.getInstallBeginTimestampSeconds()).apply();

                app.trackCampaignParams(referrer);
                AppServices.getInstance(app).setUserProperty(app,"PN_INSTALL_TIME",Long.toString(response.getInstallBeginTimestampSeconds()));
                LogUtil.logDebugTimed("ReferrerUtil", "Got time "+ response.getInstallBeginTimestampSeconds() + " referrer " + referrer);

            } catch (Exception e) {
                LogUtil.logDebugThrowable("ReferrerUtil","Failed to fetch referrer",e);
            }
        }
        client.endConnection();
    }

    /**
     * A disconnect is ignored with no reconnect. A fetch happens again on a later start only if
     * nothing was stored.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
}
