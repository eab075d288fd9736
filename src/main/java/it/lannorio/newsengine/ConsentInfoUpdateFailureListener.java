/*
 * Handles a failed consent-information update. It logs the error code and message, sets the
 * activity's waiting flag, and reposts the full consent check through ConsentInfoRetryTask. It
 * carries the activity, the consent info and the config manager for that retry.
 */
package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

import android.os.Handler;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

class ConsentInfoUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    final LannorioRssReaderActivity activity;
    final AdsConfigManager adsConfigManager;
    final ConsentInformation consentInfo;
    ConsentInfoUpdateFailureListener(LannorioRssReaderActivity activity, ConsentInformation consentInfo, AdsConfigManager adsConfigManager) {
        this.activity = activity;
        this.consentInfo = consentInfo;
        this.adsConfigManager = adsConfigManager;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        LogUtil.logWarning("AcmeNewsReader", String.format("checkConsent onConsentInfoUpdateFailure %s: %s",
                formError.getErrorCode(), formError.getMessage()));
        // The flag follows whatever the stored consent allows at this moment. No counter limits
        // the retries, so the check repeats every second for as long as the update keeps failing.
        activity.waitingForConsent = !AppServices.canRequestAds(consentInfo);

        // Retry the consent check after one second
        new Handler().postDelayed(new ConsentInfoRetryTask(ConsentInfoUpdateFailureListener.this), 1000);

    }
}
