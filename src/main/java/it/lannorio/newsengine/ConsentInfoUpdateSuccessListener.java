/*
 * Success callback for the consent-information update. It asks AppServices to load the consent
 * form and gives it a ConsentFormDismissListener built around this object. That listener later
 * reads the activity, the config manager and the consent info kept here.
 */
package it.lannorio.newsengine;

import app.analytics.AppServices;
import app.config.AdsConfigManager;

import com.google.android.ump.ConsentInformation;

class ConsentInfoUpdateSuccessListener implements  ConsentInformation.OnConsentInfoUpdateSuccessListener {
    final LannorioRssReaderActivity activity;
    final AdsConfigManager adsConfigManager;
    final ConsentInformation consentInfo;

    ConsentInfoUpdateSuccessListener(LannorioRssReaderActivity activity, AdsConfigManager adsConfigManager, ConsentInformation consentInfo) {
        this.activity = activity;
        this.adsConfigManager = adsConfigManager;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {

        AppServices.loadConsentForm(activity, new ConsentFormDismissListener(this));

    }
}
