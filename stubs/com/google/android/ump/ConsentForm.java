// Stand-in for UMP's consent form (see ConsentInformation): a plain dialog offering consent or
// refusal. The answer is written as a TCF v2 core string (version, created and updated times,
// purpose consents) with the IABTCF_* purpose and vendor bit strings; refusing denies every bit.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation info;

    ConsentForm(ConsentInformation info) {
        this.info = info;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // A plain, non-cancelable AlertDialog here, in place of UMP's loaded web form.
        new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMessage("Allow personalised ads and measurement?")
                .setCancelable(false)
                .setPositiveButton("Consent", (d, w) -> answer(true, listener))
                .setNegativeButton("Do not consent", (d, w) -> answer(false, listener))
                .show();
    }

    private void answer(boolean consent, OnConsentFormDismissedListener listener) {
        // Every purpose and vendor gets the same answer, with legitimate interests equal to
        // consents; a UMP form lets the user choose per purpose.
        String purposes = (consent ? "1" : "0").repeat(11);
        String vendors = (consent ? "1" : "0").repeat(1000);
        long deciseconds = System.currentTimeMillis() / 100;
        StringBuilder bits = new StringBuilder();
        append(bits, 2, 6);
        append(bits, deciseconds, 36);
        append(bits, deciseconds, 36);
        bits.append("0".repeat(80)).append(purposes, 0, 11).append("0".repeat(13));
        while (bits.length() % 8 != 0) bits.append('0');
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        String tc = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        info.prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", tc)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", purposes)
                .putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_VendorLegitimateInterests", vendors).commit();
        listener.onConsentFormDismissed(null);
    }

    private static void append(StringBuilder bits, long value, int width) {
        for (int i = width - 1; i >= 0; i--) bits.append((value >> i & 1) == 1 ? '1' : '0');
    }
}
