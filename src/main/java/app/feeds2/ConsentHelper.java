/*
 * Decides from the IAB consent values stored in the default shared preferences whether consent is
 * in place, at two levels. isConsentGiven requires storage purpose 1 plus purposes 2, 7, 9 and 10,
 * and hasRequiredConsent also requires purposes 3 and 4. Both accept at once when the consent
 * platform reports consent as not required. Where the stored TCF value says GDPR does not apply,
 * isConsentGiven accepts, while hasRequiredConsent reads the GPP section 7 opt-out-of-sale bits
 * and, failing that, a UMP consent-mode value. Purpose and vendor strings are read as '0'/'1'
 * strings indexed from 1, and the app's vendor id is checked in the vendor strings.
 */
package app.feeds2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import app.analytics.AppServices;

import java.util.ArrayList;
import java.util.List;

public abstract class ConsentHelper
{

    /**
     * Reads length chars of a '0'/'1' string as one binary number, most significant bit first,
     * starting at tcstart. Reading stops at the end of the string, so a short string gives fewer
     * bits. Example: "0110" from 1 with length 2 reads "11" and returns 3.
     */
    private static int parseBits(final String tcString, final int tcstart, final int length)
    {
        int result = 0;
        for (int i = 0; i < length; i++)
        {
            final int tc = tcstart + i;
            if (tc >= tcString.length())
                break;
            // Subtraction binds before the shift and the shift before '|', so this computes
            // (result << 1) | bit.
            result = result << 1 | tcString.charAt(tc) - '0';
        }
        return result;
    }

    /**
     * Reads the TCF Created field: chars 1 to 6 carry 36 bits (6 bits each, in the URL-safe Base64
     * alphabet of TC strings) after the 6-bit version. The field counts deciseconds, so * 100 gives
     * ms. Returns 0 when no string is stored. A string shorter than 7 chars throws.
     */
    public static long decodeConsentTimestamp(final SharedPreferences sp)
    {
        final String TCString = sp.getString("IABTCF_TCString", null);

        if (TCString == null)
            return 0;

        final String base64alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        final String baseSixteenSeconds = TCString.substring(1, 7);

        long result = 0;
        // Each char is one 6-bit digit, so the six chars form a base-64 number; for example
        // "AAAAAB" gives 1, which returns 100 ms.
        for (int i = 0; i < baseSixteenSeconds.length(); i++)
            result = 64 * result + base64alphabet.indexOf(baseSixteenSeconds.charAt(i));

        return result * 100;
    }

    public static boolean isConsentGiven(Context context)
    {
        if (ConsentHelper.isConsentNotRequired(context))
            return true;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        // A stored 0 means GDPR does not apply and consent is accepted. A missing key reads as -1
        // and goes on to the TCF checks, where missing strings read as empty and fail.
        if (sp.getInt("IABTCF_gdprApplies", -1) == 0)
            return true;
        final String consentedPurposes = sp.getString("IABTCF_PurposeConsents", "");
        final String consentedVendors = sp.getString("IABTCF_VendorConsents", "");
        final String consentedLegIntVendors = sp.getString("IABTCF_VendorLegitimateInterests", "");
        final String consentedLegIntPurposes = sp.getString(
                "IABTCF_PurposeLegitimateInterests", "");
        // Vendor bits are positional, so the app's id needs a string of at least 755 chars; a
        // shorter or missing string counts as no consent.
        final boolean hasVendorConsent = isBitSet(consentedVendors, appVendedId);
        final boolean hasVendorLegIntConsent = isBitSet(consentedLegIntVendors, appVendedId);
        final List<Integer> checkPurposeConsents = new ArrayList<Integer>();

        // 1._ Information storage and access
        checkPurposeConsents.add(1);
        final List<Integer> checkLegIntPurposes = new ArrayList<Integer>();
        // 2._ Personalization
        checkLegIntPurposes.add(2);
        // 7._ Measurement
        checkLegIntPurposes.add(7);
        // 9._ Use limited data to select content
        checkLegIntPurposes.add(9);
        // 10._ Develop and improve product
        checkLegIntPurposes.add(10);

        // Both checks must pass, and without vendor consent the first one fails whatever the
        // purpose bits say.
        return checkPurposeConsents(checkPurposeConsents, consentedPurposes, hasVendorConsent)
                && checkLegitimateInterests(checkLegIntPurposes, consentedPurposes,
                consentedLegIntPurposes, hasVendorConsent, hasVendorLegIntConsent);
    }

    /**
     * The index is 1-based, so position n is char n-1. A null string, or one shorter than the
     * index, counts as not set.
     */
    private static boolean isBitSet(String bitString, int index)
    {
        if (bitString == null || bitString.length() < index)
            return false;
        return bitString.charAt(index - 1) == '1';
    }

    /**
     * A listed purpose passes if either both its LI bit and the vendor LI bit are set, or both its
     * consent bit and the vendor consent bit are set. The loop does not stop at the first failure,
     * so every denied purpose is logged, and one failure makes the result false. Example: purpose
     * 7 with its consent bit set but no vendor consent and no LI bits fails.
     */
    private static boolean checkLegitimateInterests(List<Integer> checkLegIntPurposes,
            String consentedPurposes,
            String consentedLegIntPurposes,
            boolean hasVendorConsent,
            boolean hasVendorLegIntConsent)
    {

        boolean ok = true;
        for (Integer purposes : checkLegIntPurposes)
        {
            final boolean hasLegitimateInterest = isBitSet(consentedLegIntPurposes, purposes)
                    && hasVendorLegIntConsent;
            final boolean hasConsent = isBitSet(consentedPurposes, purposes)
                    && hasVendorConsent;

            if (!hasLegitimateInterest && !hasConsent)
            {
                ok = false;
                LogUtil.logDebugTimed("ConsentMNGT",
                        "hasConsentOrLegitimateInterestFor: denied for #"
                                + purposes);
            }
        }

        return ok;
    }

    private final static String logTag = "ConsentMNGT";
    // IAB vendor id checked in the vendor consent strings
    private final static int appVendedId = 755;

    /**
     * Starts from the vendor-consent flag and clears it for each listed purpose whose bit is
     * missing, logging each one. The result is true only when the vendor and all listed purposes
     * are consented.
     */
    private static boolean checkPurposeConsents(List<Integer> checkPurposeConsents,
            String consentedPurposes, boolean hasVendorConsent)
    {
        boolean ok = hasVendorConsent;
        LogUtil.logDebugTimed(logTag, "hasVendorConsent: " + hasVendorConsent);
        for (Integer purposes : checkPurposeConsents)
        {
            final boolean hasConsent = isBitSet(consentedPurposes, purposes);
            if (!hasConsent)
            {
                LogUtil.logDebugTimed(logTag,
                        "hasConsentFor: denied for purpose #" + purposes);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Returns null when the GPP values cannot answer: no GPP string, no section 7 in the ID list,
     * too few '~'-separated parts, or any decoding failure. Otherwise it returns true unless the
     * opt-out-of-sale field equals 1.
     */
    private static Boolean readUspConsent(final SharedPreferences sp)
    {
        final String sid = sp.getString("IABGPP_GppSID", "");
        final String gppString = sp.getString("IABGPP_HDR_GppString", null);

        // contains is only a quick filter: "17" passes it, but the loop below matches whole IDs
        // only.
        if (gppString == null || !sid.contains("7"))
            return null;

        try
        {
            // Section IDs are separated by underscores, as in "2_7".
            final String[] sids = sid.split("_");
            int indexSection = -1;
            // find the position of section 7 in the GPP string
            for (int i = 0; i < sids.length; i++)
            {
                if ("7".equals(sids[i].trim()))
                {
                    // The +1 skips the first '~'-separated part, so the i-th listed ID maps to
                    // part i+1. Example: IDs "2_7" with string "h~a~b" give index 2, and "b" is
                    // decoded.
                    indexSection = i + 1;
                    break;
                }
            }
            if (indexSection < 1)
                return null;

            final String[] gpps = gppString.split("~");
            if (indexSection >= gpps.length)
                return null;

            final byte[] data = Base64.decode(gpps[indexSection],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            final StringBuilder binary = new StringBuilder(8 * data.length);

            // Expands each byte into eight '0'/'1' chars, most significant bit first, so parseBits
            // can address the section bit by bit.
            for (final byte d : data)
                for (int i = 7; i >= 0; i--)
                    binary.append((d >> i) & 1);

            // 2-bit opt-out-of-sale field of the section
            final int optOutSale = parseBits(binary.toString(), 18, 2);

            // Only the value 1 counts as opted out; 0, 2 and 3 all return true. Example: bits 18
            // and 19 reading "01" give 1 and return false.
            return optOutSale != 1;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static boolean hasRequiredConsent(final Context context)
    {
        if (ConsentHelper.isConsentNotRequired(context))
            return true;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        if (sp.getInt("IABTCF_gdprApplies", -1) == 0)
        {
            // personalized ads
            final Boolean usp = readUspConsent(sp);
            if (usp != null)
                return usp;

            final String umpModeValues = sp.getString("UMP_consentModeValues", "");
            // With no GPP answer, the third char of the UMP string decides: any value except '2'
            // passes. A string shorter than three chars, including the empty default, fails.
            return umpModeValues.length() >= 3 && umpModeValues.charAt(2) != '2';
        }
        else
        {
            final String consentedPurposes = sp.getString("IABTCF_PurposeConsents", "");
            final String consentedVendors = sp.getString("IABTCF_VendorConsents", "");
            final String consentedLegIntVendors = sp.getString("IABTCF_VendorLegitimateInterests",
                    "");
            final String consentedLegIntPurposes = sp.getString(
                    "IABTCF_PurposeLegitimateInterests", "");
            final boolean hasVendorConsent = isBitSet(consentedVendors, appVendedId);
            final boolean hasVendorLegIntConsent = isBitSet(consentedLegIntVendors, appVendedId);

            // Personalised-ads consent adds purposes 3 and 4 to the storage purpose that
            // isConsentGiven checks; the legitimate-interest list is unchanged.
            final List<Integer> checkPurposeConsents = new ArrayList<Integer>();
            // 1._ Information storage and access
            checkPurposeConsents.add(1);
            // 3._ Creating a personalised ads profile
            checkPurposeConsents.add(3);
            // 4._ Selecting personalised ads
            checkPurposeConsents.add(4);

            final List<Integer> checkLegIntPurposes = new ArrayList<Integer>();
            // 2._ Personalization
            checkLegIntPurposes.add(2);
            // 7._ Measurement
            checkLegIntPurposes.add(7);
            // 9._ Use limited data to select content
            checkLegIntPurposes.add(9);
            // 10._ Develop and improve product
            checkLegIntPurposes.add(10);

            return checkPurposeConsents(checkPurposeConsents, consentedPurposes, hasVendorConsent)
                    && checkLegitimateInterests(checkLegIntPurposes, consentedPurposes,
                    consentedLegIntPurposes, hasVendorConsent,
                    hasVendorLegIntConsent);
        }
    }

    public static boolean isConsentNotRequired(final Context context)
    {
        // When this matches NOT_REQUIRED, both consent checks accept without reading any stored
        // strings.
        return AppServices.getPrivacyOptionsStatus(com.google.android.ump.UserMessagingPlatform.getConsentInformation(context)) == AppServices.ConsentStatus.NOT_REQUIRED;
    }

    public static boolean isConsentObtained(final Context context)
    {
        // consent status 3: consent obtained
        return com.google.android.ump.UserMessagingPlatform.getConsentInformation(context).getConsentStatus() == 3;
    }

}
