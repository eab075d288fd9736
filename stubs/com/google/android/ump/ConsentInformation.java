// Stand-in for Google's User Messaging Platform (UMP, not in the registry; its consent service
// is not reachable here). Whether consent is required is the setting stub.ump.required (JVM system
// property, default true). The answer given in the form is kept in the standard IABTCF_* keys of
// the default preferences, so the status survives a restart.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    final SharedPreferences prefs;
    private boolean updated;

    ConsentInformation(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    static boolean required() {
        return Boolean.parseBoolean(System.getProperty("stub.ump.required", "true"));
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Always succeeds on the main looper, ignoring params; the failure listener is never
        // called here.
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            if (!required()) prefs.edit().putInt("IABTCF_gdprApplies", 0).apply();
            success.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        // Unknown until an update in this process, whereas UMP returns the status cached from an
        // earlier session, so canRequestAds is false right after a restart.
        if (!updated) return ConsentStatus.UNKNOWN;
        if (!required()) return ConsentStatus.NOT_REQUIRED;
        return prefs.contains("IABTCF_TCString") ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        int s = getConsentStatus();
        return s == ConsentStatus.NOT_REQUIRED || s == ConsentStatus.OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!updated) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return required() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
