/*
 * Chooses a feeds resource array and a preference key prefix from the app's localization
 * resources, using a requested language tag or the device locale. If a feedsInfo_no_loc array
 * exists the result is null. If no supportedLanguagesValues array exists, defaults come back with
 * matchType 20. Otherwise the supported tags are searched in a fixed order: the override tag
 * exactly, then language-country exactly, then same country, then language prefix, and finally the
 * first entry. The chosen index picks the matching entry of supportedLocalizationsFeeds as the
 * array name and appends the tag to the RSSFEEDS prefix. The detected locale is also recorded as a
 * user property.
 */
package app.feeds2;

import android.content.Context;
import android.content.res.Resources;

import app.analytics.AppServices;

import java.util.Locale;

/**
 * Helper class to resolve the reactual feed for a locale.
 */
public abstract class FeedLocaleResolver
{
    /**
     * Fields that no branch sets are returned at these defaults. The code also uses matchType 2,
     * set when any supported tag carries a country part.
     */
    public static class FeedLocaleInfo
    {
        // RSSFEEDS, RSSFEEDS-defaultTag, RSSFEEDS-tag
        public String feedKeyPrefix = "RSSFEEDS";
        public String feedsArrayName = "feedsInfo";
        public String languageTag;
        // 20-no localization, 1-partial localization, 10-exact localization
        public int matchType = 0;
        public int index = 0;
        public String countryCode = null;
    }

    /**
     * @param context
     * Context to be used.
     * @param overrideTag
     * if null, try to detect the user language automatically.
     * @return the selected feed info, or null if the app has no localization.
     */
    public static FeedLocaleInfo selectFeedForLocale(final Context context,
            final String overrideTag)
    {
        final Resources resources = context.getResources();
        final FeedLocaleInfo ret = new FeedLocaleInfo();

        String[] supportedLanguagesValues = {};

        String[] feedsInfoChoice = { "feedsInfo" };
        int arrayId = 0;

        // 20-no localization
        try
        {
            arrayId = resources.getIdentifier("feedsInfo_no_loc", "array", context
                    .getPackageName());
            // When this array exists, the method returns null before reading any other resource.
            if (arrayId != 0)
            {
                ret.matchType = 20;
                return null;
            }
        }
        catch (Exception e)
        {

        }
        if (arrayId == 0)
        {
            try
            {
                // 1 or 10-partial or exact localization
                arrayId = resources.getIdentifier("supportedLanguagesValues", "array", context
                        .getPackageName());
                if (arrayId != 0)
                {
                    // PLACE SUPPORTED LANGUAGES HERE: separating country code
                    // with a single '-'
                    supportedLanguagesValues = resources.getStringArray(arrayId);
                    // A single-entry list keeps feedsInfoChoice as {"feedsInfo"}, the default
                    // feeds array, which only index 0 can reach.
                    if (supportedLanguagesValues.length > 1)
                    {
                        // Starts at 1 and becomes 2 as soon as one tag contains '-'; only
                        // matchType 2 enables the exact and country searches below.
                        ret.matchType = 1;// partial-localization
                        for (final String s : supportedLanguagesValues)
                        {
                            if (s.contains("-"))
                            {
                                ret.matchType = 2;
                                break;
                            }
                        }
                        final int localizationsArrayId = resources.getIdentifier("supportedLocalizationsFeeds", "array", context.getPackageName());
                        // supportedLocalizationsFeeds must run parallel to
                        // supportedLanguagesValues: entry i names the feeds array for language i.
                        // Any exception here resets arrayId to 0 and leads to the matchType 20
                        // result.
                        feedsInfoChoice = resources.getStringArray(localizationsArrayId);
                        supportedLanguagesValues = resources.getStringArray(arrayId);
                    }
                }
            }
            catch (Exception e)
            {
                arrayId = 0;
            }
        }

        if (arrayId == 0)
        {
            ret.matchType = 20;
            return ret;
        }

        final String lang = Locale.getDefault().getLanguage();
        // Lowercased with Locale.US so it matches lowercase country parts such as "en-gb"; a tag
        // written "en-GB" is never matched by the exact or country search.
        final String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);

        LogUtil.forceLogDebugTimed("LocaleDetect", "autodetect " + lang + '-' + country);
        AppServices.getInstance(context).setUserProperty(context, "LocaleAutodetect", lang + '-' + country);

        String langLocalization = lang;
        // A non-null, non-empty override must equal one tag exactly, or detection falls through to
        // the device locale. On a match, matchType and countryCode are left unchanged.
        if (overrideTag instanceof String)
        {
            if (!overrideTag.equals(""))
            {
                for (int i = 0; i < supportedLanguagesValues.length; i++)
                {
                    if (supportedLanguagesValues[i].equals(overrideTag))
                    {
                        ret.feedsArrayName = feedsInfoChoice[i];
                        ret.feedKeyPrefix += '-' + supportedLanguagesValues[i];
                        ret.index = i;
                        ret.languageTag = supportedLanguagesValues[i];
                        return ret;
                    }
                }
            }
        }

        // Example with tags {"it","en-us","en-gb"} and device en_GB: "en-gb" is found at index 2,
        // so the prefix becomes "RSSFEEDS-en-gb", countryCode "gb" and matchType 10.
        if (ret.matchType == 2)
        { // check for exact localization
            // check for exact localization
            for (int i = 0; i < supportedLanguagesValues.length; i++)
            {
                if (supportedLanguagesValues[i].equals(lang + '-' + country))
                {
                    ret.feedsArrayName = feedsInfoChoice[i];
                    ret.feedKeyPrefix += '-' + supportedLanguagesValues[i];
                    ret.countryCode = country;
                    ret.index = i;
                    ret.matchType = 10;
                    ret.languageTag = supportedLanguagesValues[i];
                    return ret;
                }
            }

            // try country mach
            for (int i = 0; i < supportedLanguagesValues.length; i++)
            {
                // With the same tags and device fr_GB, there is no exact match, but "en-gb" ends
                // with "-gb" and is chosen with matchType 2.
                if (supportedLanguagesValues[i].endsWith('-' + country))
                {
                    ret.feedsArrayName = feedsInfoChoice[i];
                    ret.feedKeyPrefix += '-' + supportedLanguagesValues[i];
                    ret.countryCode = country;
                    ret.index = i;
                    ret.languageTag = supportedLanguagesValues[i];
                    ret.matchType = 2;
                    return ret;
                }
            }
        }

        for (int i = 0; i < supportedLanguagesValues.length; i++)
        {
            // With the same tags and device en_AU, "en-us" is the first tag starting with "en", so
            // countryCode becomes "us", taken from the tag rather than the device.
            if (supportedLanguagesValues[i].startsWith(langLocalization))
            {
                ret.feedsArrayName = feedsInfoChoice[i];
                ret.feedKeyPrefix += '-' + supportedLanguagesValues[i];
                final String[] split = supportedLanguagesValues[i].split("-");
                if (split.length > 1)
                    ret.countryCode = split[1];
                ret.index = i;
                ret.matchType = 1;
                ret.languageTag = supportedLanguagesValues[i];
                return ret;
            }
        }

        // When nothing matches, entry 0 is used (for example "it" for device de_DE), and matchType
        // keeps the 1 or 2 set earlier.
        ret.feedsArrayName = feedsInfoChoice[0];
        ret.feedKeyPrefix += ('-' + supportedLanguagesValues[0]);
        ret.index = 0;
        ret.languageTag = supportedLanguagesValues[0];
        return ret;
    }
}
