// Stand-in for the Tappx ad SDK (not in the registry; an ad service): its privacy manager keeps
// what it is told.
package com.tappx.sdk.android;

import android.content.Context;

public class Tappx {
    private static final PrivacyManager MANAGER = new PrivacyManager();

    public static PrivacyManager getPrivacyManager(Context context) {
        return MANAGER;
    }

    public static class PrivacyManager {
        private Boolean personalInfoConsent;
        private String gdprConsent;

        public void grantPersonalInfoConsent() { personalInfoConsent = true; }

        public void denyPersonalInfoConsent() { personalInfoConsent = false; }

        public void setGDPRConsent(String consent) { gdprConsent = consent; }

        public Boolean getPersonalInfoConsent() { return personalInfoConsent; }

        public String getGDPRConsent() { return gdprConsent; }
    }
}
