package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.config.AdsConfigManager;

import s1.c_2;

/**
 * Loads the consent form after the info update. The dismiss listener reaches the activity and
 * config through this object's fields.
 */
class ConsentInfoUpdateSuccessListener implements  c_2.b_2 {
    final LannorioRssReaderActivity activity;
    final AdsConfigManager adsConfigManager;
    final c_2 consentInfo;

    ConsentInfoUpdateSuccessListener(LannorioRssReaderActivity activity, AdsConfigManager adsConfigManager, c_2 consentInfo) {
        this.activity = activity;
        this.adsConfigManager = adsConfigManager;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {

        AppServices.loadConsentForm(activity, new ConsentFormDismissListener(this));

    }
}
