package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

import android.os.Handler;

import s1.c_2;
import s1.e_2;

/**
 * The constructor takes consentInfo before adsConfigManager, unlike the success listener.
 */
class ConsentInfoUpdateFailureListener implements c_2.a_2 {
    final LannorioRssReaderActivity activity;
    final AdsConfigManager adsConfigManager;
    final c_2 consentInfo;
    ConsentInfoUpdateFailureListener(LannorioRssReaderActivity activity, c_2 consentInfo, AdsConfigManager adsConfigManager) {
        this.activity = activity;
        this.consentInfo = consentInfo;
        this.adsConfigManager = adsConfigManager;
    }

    /**
     * Each failure schedules another check one second later with no limit, so retries continue for
     * as long as updates fail.
     */
    @Override
    public void onConsentInfoUpdateFailure(e_2 formError) {
        LogUtil.logWarning("AcmeNewsReader", String.format("checkConsent onConsentInfoUpdateFailure %s: %s",
                formError.a(), formError.b()));
        activity.waitingForConsent = !AppServices.canRequestAds(consentInfo);

        // Retry the consent check after one second
        new Handler().postDelayed(new ConsentInfoRetryTask(ConsentInfoUpdateFailureListener.this), 1000);

    }
}
