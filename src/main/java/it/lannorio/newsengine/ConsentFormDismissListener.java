/*
 * Handles the closing of the consent form that is loaded after a successful consent-info update.
 * It reads the activity, the config manager and the consent info through the
 * ConsentInfoUpdateSuccessListener it holds. On a form error it counts consecutive failures in
 * preferences and schedules a delayed recheck through ConsentFormRetryTask, and it falls back to
 * non-personalized ads once the count reaches 15. Without an error it resets the count, updates
 * analytics consent and starts personalized or non-personalized ads, unless a matching ad load is
 * already under way.
 */
package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.feeds2.ConsentHelper;
import app.feeds2.LogUtil;

import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    final ConsentInfoUpdateSuccessListener updateListener;

    ConsentFormDismissListener(ConsentInfoUpdateSuccessListener listener) {
        this.updateListener = listener;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        SharedPreferences preferences =  updateListener.adsConfigManager.getPreferences(updateListener.activity.getApplicationContext());
        if (formError != null) {
            LogUtil.logWarning("AcmeNewsReader", String.format("checkConsent onConsentFormDismissed %s: %s",
                    formError.getErrorCode(), formError.getMessage()));

            // "UMP_FORM_previous_errors" persists across checks and is reset to 0 on any
            // error-free dismissal or on the fallback.
            int previous_errors = preferences.getInt("UMP_FORM_previous_errors",0);
            // From a count of 3 upward, a fresh form load is also started. Its success and failure
            // listeners have empty bodies, so neither result is acted on there.
            if(previous_errors > 2) {
                LogUtil.logWarning("AcmeNewsReader","Consent try to reset");
                UserMessagingPlatform.loadConsentForm(updateListener.activity, new ConsentFormLoadSuccessListener(ConsentFormDismissListener.this),
                        new ConsentFormLoadFailureListener(ConsentFormDismissListener.this));
            }
            // Counts 0 to 14 retry and increment. For example, the 16th consecutive error sees 15,
            // starts non-personalized ads and resets the count to 0.
            if(previous_errors < 15) {
                // Retry later, waiting longer for error code 4
                long delay = (formError.getErrorCode() == 4) ? 3000 : 1000;
                // The no-argument Handler binds to the calling thread's Looper, so this code must
                // run on a thread that has one.
                new Handler().postDelayed(new ConsentFormRetryTask(ConsentFormDismissListener.this), delay);

                preferences.edit().putInt("UMP_FORM_previous_errors",previous_errors+1).apply();
            }
            else {
                updateListener.activity.startNonPersonalizedAds();
                preferences.edit().putInt("UMP_FORM_previous_errors",0).apply();
            }

            return;
        }

        // The activity keeps waiting for consent as long as the consent info still forbids ad
        // requests.
        updateListener.activity.waitingForConsent = !AppServices.canRequestAds(updateListener.consentInfo);
        preferences.edit().putInt("UMP_FORM_previous_errors",0).apply();
        LogUtil.logDebugTimed("Consent ", "status: " + updateListener.consentInfo.getConsentStatus());
        LogUtil.logDebugTimed("Consent ", "can request ads: " + AppServices.canRequestAds(updateListener.consentInfo));
        LogUtil.logDebugTimed("ConsentM", " non pers ads: " + ConsentHelper.isConsentGiven(updateListener.activity));
        LogUtil.logDebugTimed("ConsentM", " Pers ads: " + ConsentHelper.hasRequiredConsent(updateListener.activity));

        boolean canUsePersonalizedAds = ConsentHelper.hasRequiredConsent(updateListener.activity);
        AppServices.updateAnalyticsConsent(updateListener.activity,AppServices.canRequestAds(updateListener.consentInfo),canUsePersonalizedAds);
        // When ads cannot be requested, nothing is started and the method ends.
        if (AppServices.canRequestAds(updateListener.consentInfo)) {
            LannorioRssReaderActivity.initAds(updateListener.activity);


            if (canUsePersonalizedAds) {
                // With a source set and an ad manager at load state 2, the start is skipped. In
                // every other case personalized ads start. The return keeps the non-personalized
                // branch from running as well.
                if (updateListener.adsConfigManager.sourceName != null
                        && updateListener.activity.adManager != null && updateListener.activity.adManager.getLoadState() == 2) {
                    LogUtil.logDebugTimed("Ads GDPR", "Consent received but compatible ads already started, ignoring");
                }
                else {
                    updateListener.activity.startPersonalizedAds();
                }
                return;
            }


            // Same check as above, but for load state 1 before starting non-personalized ads.
            if (updateListener.adsConfigManager.sourceName != null
                    && updateListener.activity.adManager != null && updateListener.activity.adManager.getLoadState() == 1) {
                LogUtil.logDebugTimed("Ads GDPR", "Consent received but compatible ads already started, ignoring");
            }
            else {
                // Default to non-personalized ads.
                updateListener.activity.startNonPersonalizedAds();
            }

        }
    }
}
