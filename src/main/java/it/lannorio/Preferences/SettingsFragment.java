/*
 * Builds the settings screen from two XML preference resources, then adapts it at runtime. It adds
 * entries in code and removes entries that don't apply, judged by boolean and string resources,
 * the consent status and how many feed languages exist. onCreatePreferences applies the theme
 * before inflating anything, then wires click listeners that open other activities with request
 * code 5, log remote events through AppServices or show confirm dialogs. Several listeners set bit
 * 4 in the hosting PrefsFragmentActivity's shared prefsChangedFlags field. onActivityResult shows
 * a snackbar when a launched activity returns result code 10, and sendLogcatByEmail sends the
 * device log as a compressed email attachment.
 */
package it.lannorio.Preferences;

import app.analytics.AppServices;
import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;
import app.alsavio.FeedLocalizations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import it.lannorio.Country.CountryFeedListActivity;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.alsavio.FeedsOrderActivity;
import it.lannorio.newsengine.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by PrefsFragmentActivity: onCreatePreferences casts getActivity() to that type,
 * which throws ClassCastException under any other host.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, String rootKey) {
        // The shared singleton serves three roles here: the theme, the dark-mode check for
        // appColorTheme and the lastSource and mrFeedsDefault fields that decide whether MRFeeds
        // is kept.
        final AdsConfigManager settings = AdsConfigManager.getInstance();
        final PrefsFragmentActivity activity = (PrefsFragmentActivity) getActivity();

        // Apply theme (dark or light) first!
        settings.refreshDarkMode(activity.getApplicationContext());
        settings.applyTheme(activity, null);
        // setPreferencesFromResource replaces the whole hierarchy, so it has to come before
        // addPreferencesFromResource further down, which appends the information entries to the
        // same screen.
        setPreferencesFromResource(R.xml.pref_general, rootKey);

        Resources resources = activity.getResources();
        if (resources.getBoolean(R.bool.canChangeAdModel)) {
            ArrayList<String> entries = new ArrayList<>();
            ArrayList<String> entryValues = new ArrayList<>();
            // Both arrays are read by fixed position, so each needs at least four items, with
            // labels and values in matching order: 0 articles, 1 and 2 interstitial, 3 native.
            String[] adModelsList = resources.getStringArray(R.array.AdModels);
            String[] adModelsListValues = resources.getStringArray(R.array.AdModelsValues);

            if (resources.getBoolean(R.bool.enableAdsWithArticles)) {
                entries.add(adModelsList[0]);
                entryValues.add(adModelsListValues[0]);
            }
            if (resources.getBoolean(R.bool.enableInterstitial)) {
                entries.add(adModelsList[1]);
                entryValues.add(adModelsListValues[1]);
                entries.add(adModelsList[2]);
                entryValues.add(adModelsListValues[2]);
            }
            if (resources.getBoolean(R.bool.enableNativeAds)) {
                entries.add(adModelsList[3]);
                entryValues.add(adModelsListValues[3]);
            }
            // The list is shown only when there is a real choice. With articles and native enabled
            // but interstitial off, entries hold indices 0 and 3, size 2, so it is added. With
            // only articles enabled, size is 1 and nothing is added. Interstitial alone adds two
            // entries, so it always yields a list.
            if (entries.size() > 1) {
                ListPreference adsPrefs = new ListPreference(activity);
                adsPrefs.setEntries(entries.toArray(new String[0]));
                adsPrefs.setEntryValues(entryValues.toArray(new String[0]));
                adsPrefs.setKey("AdModel");
                adsPrefs.setTitle(R.string.SettingsAdModel);
                adsPrefs.setSummary(R.string.SettingsAdModelDesc);
                adsPrefs.setDefaultValue(activity.getResources().getString(R.string.defaultAdModel));
                // Persistent, so choosing an entry is saved to the shared preferences under
                // "AdModel", where the activity's change listener acts on it. It starts from the
                // defaultAdModel string.
                adsPrefs.setPersistent(true);
                getPreferenceScreen().addPreference(adsPrefs);
            }
        }

        addPreferencesFromResource(R.xml.pref_information);
        // The information resource must define this category and its PrivacySettings, AppWebsite,
        // ContactUS and AppVersion children; findPreference returns null for a missing key and
        // later calls on it would throw.
        PreferenceCategory generalInformation = (PreferenceCategory) findPreference("pref_key_general_information");
        final Preference privacyPreference = generalInformation.findPreference("PrivacySettings");

        // With GDPR enabled, the privacy entry stays only when privacy options are required. If
        // the status is still unknown, a consent update is requested and the decision waits for
        // its callback.
        if (getResources().getBoolean(R.bool.enableGDPR)) {
            final ConsentInformation consentInformation  = UserMessagingPlatform.getConsentInformation(getContext());
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            switch (AppServices.getPrivacyOptionsStatus(consentInformation)) {
                case UNKNOWN:
                    LogUtil.logDebugTimed("Consent","Settings privacy requirements unknown");
                    // The request is asynchronous. Until the success callback runs, the privacy
                    // entry stays on screen with no click listener, so tapping it does nothing.
                    consentInformation.requestConsentInfoUpdate(getActivity(),
                            params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess( ) {
                                    // The status is read again after the update, and the same
                                    // three-way choice as the outer switch is applied.
                                    switch (AppServices.getPrivacyOptionsStatus(consentInformation)) {
                                        case UNKNOWN:
                                            LogUtil.logError("Consent","Unknown state after update shouldn't be possible");
                                            break;
                                        case REQUIRED:
                                            privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                @Override
                                                public boolean onPreferenceClick(Preference preference) {
                                                    // The toast is shown on every dismissal, whether or
                                                    // not the form reports a FormError.
                                                    AppServices.showPrivacyOptionsForm(getActivity(), new ConsentForm.OnConsentFormDismissedListener() {
                                                        @Override
                                                        public void onConsentFormDismissed( FormError error) {
                                                            Toast.makeText(getActivity(),
                                                                    getResources().getString(R.string.Restart_app_apply_changes),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    return true;
                                                }
                                            });
                                            break;
                                        case NOT_REQUIRED:
                                            generalInformation.removePreference(privacyPreference);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                @Override
                                public void onConsentInfoUpdateFailure( FormError formError) {
                                    // Failure is ignored, the privacy option stays as it is
                                }
                            });
                    break;
                // Same listener as the one set after a successful update in the UNKNOWN branch; a
                // change to one should be mirrored in the other.
                case REQUIRED:
                    LogUtil.logDebugTimed("Consent","Settings privacy requirements required");
                    privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppServices.showPrivacyOptionsForm(getActivity(), new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed( FormError error) {
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.Restart_app_apply_changes),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            return true;
                        }
                    });
                    break;
                case NOT_REQUIRED:
                    LogUtil.logDebugTimed("Consent","Settings privacy requirements not required");
                    generalInformation.removePreference(privacyPreference);
                    break;
                default:
                    break;
            }
        }
        else {
            // Without GDPR support the privacy entry is always removed, and no consent information
            // is queried.
            generalInformation.removePreference(privacyPreference);
        }
        // An empty AppWebPage string removes the website entry. Otherwise a tap opens that URL and
        // then logs the click.
        if (!resources.getString(R.string.AppWebPage).isEmpty()) {
            Preference pageHandler = generalInformation.findPreference("AppWebsite");
            pageHandler.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppUtils.openUrlInBrowser(getActivity(), getString(R.string.AppWebPage));
                            // The browser is opened before the event is built. A JSONException or
                            // NullPointerException from building or logging the event is only
                            // printed, and the tap still counts as handled.
                            final JSONObject params = new JSONObject();
                            try {
                                params.put("destination", "app_web_site");
                                AppServices.logRemoteEvent(
                                        getContext(), "settings:about_link_clicked", params);
                            }
                            catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
        }
        else {
            Preference webPage = generalInformation.findPreference("AppWebsite");
            generalInformation.removePreference(webPage);
        }
        Preference contactUS = generalInformation.findPreference("ContactUS");
        contactUS.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same pattern as the website link: the feedback email is started first,
                        // then the event is logged with destination contact_us under the shared
                        // about_link_clicked name.
                        AppUtils.sendFeedbackEmail(getContext());
                        final JSONObject params = new JSONObject();
                        try {
                            params.put("destination", "contact_us");
                            AppServices.logRemoteEvent(
                                    getContext(), "settings:about_link_clicked", params);
                        }
                        catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
        );
        try {
            Preference versionPref = generalInformation.findPreference("AppVersion");
            // versionName of this app's own package becomes the summary. If the package can't be
            // found, the version entry is dropped rather than left blank.
            String version = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
            versionPref.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Preference versionPref = generalInformation.findPreference("AppVersion");
            generalInformation.removePreference(versionPref);
        }

        PreferenceCategory rootPref = (PreferenceCategory) findPreference("pref_key_theme_settings");
        // Each theme item is removed on its own flag, and the category is removed too when both
        // flags are off. For example, canChangeFrameBorder false and canChangeImgPosition true
        // leaves the category holding imgPosition only.
        if (!resources.getBoolean(R.bool.canChangeFrameBorder)) {
            Preference prefTheme = findPreference("appTheme");
            rootPref.removePreference(prefTheme);
        }
        if (!resources.getBoolean(R.bool.canChangeImgPosition)) {
            Preference prefImg = findPreference("imgPosition");
            rootPref.removePreference(prefImg);
        }

        // check if it is necessary to show Themes category at all
        if (!resources.getBoolean(R.bool.canChangeFrameBorder) &&
                !resources.getBoolean(R.bool.canChangeImgPosition)) {
            getPreferenceScreen().removePreference(rootPref);
        }

        PreferenceCategory feedsSettings = (PreferenceCategory) findPreference(
                "pref_key_feeds_category_settings");

        // A non-persistent entry that acts as a button: it stores no value and only launches the
        // feed order screen. It is added before the language-dependent entries, so it comes first
        // in the feeds category.
        Preference setOrder = new Preference(activity);
        setOrder.setPersistent(false);
        setOrder.setTitle(R.string.settings_change_feed_order);
        setOrder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The flag bit is set at tap time, before the activity is launched, so it stays
                // set even if the user backs out of the launched screen.
                activity.prefsChangedFlags |= 4;
                Intent intent = new Intent(activity, FeedsOrderActivity.class);
                startActivityForResult(intent, 5);
                return true;
            }
        });
        // Used only to count languages here. With more than one, the user gets separate add-feeds
        // and reset-to-language or country entries; with one, a single confirmed reset.
        FeedLocalizations feedLocalizations = new FeedLocalizations(activity);
        feedsSettings.addPreference(setOrder);
        if (feedLocalizations.languages.size() > 1) {
            Preference addFeeds = new Preference(activity);
            addFeeds.setPersistent(false);
            addFeeds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick( Preference preference) {
                    activity.prefsChangedFlags |= 4;
                    Intent intent = new Intent(activity, CountryFeedListActivity.class);
                    startActivityForResult(intent, 5);
                    final JSONObject params = new JSONObject();
                    try {
                        params.put("feature", "add_site");
                        AppServices.logRemoteEvent(getContext(), "settings:edit", params);
                    }
                    catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            addFeeds.setTitle(R.string.settings_add_feeds);

            Preference resetFeeds = new Preference(activity);
            resetFeeds.setPersistent(false);
            resetFeeds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    activity.prefsChangedFlags |= 4;
                    final JSONObject params = new JSONObject();
                    try {
                        params.put("feature", "change_language_or_region");
                        AppServices.logRemoteEvent(getContext(), "settings:edit", params);
                    }
                    catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(activity, CountrySelectActivity.class);
                    startActivityForResult(intent, 5);
                    return true;
                }
            });
            // The countries_instead_of_languages resource picks only the title. The launched
            // CountrySelectActivity and the logged feature name are the same either way.
            if (getResources().getBoolean(R.bool.countries_instead_of_languages)) {
                resetFeeds.setTitle(R.string.settings_reset_feeds_to_country);
            }
            else {
                resetFeeds.setTitle(R.string.settings_reset_feeds_to_lang);
            }
            feedsSettings.addPreference(addFeeds);
            feedsSettings.addPreference(resetFeeds);
        }
        // If there is only one language or country, just add button to reset the only language feeds
        else {
            // Unlike the multi-language branch, this reset happens in place after a confirm dialog
            // and launches no activity, so onActivityResult never shows its snackbar for it.
            Preference resetFeeds = new Preference(activity);
            resetFeeds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.settings_reset_feeds_no_lang_title)
                            .setMessage(activity.getResources().
                                    getString(R.string.settings_reset_feeds_message))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.
                                    OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Here the flag is set only when the user confirms. Choosing
                                    // no leaves prefsChangedFlags untouched.
                                    activity.prefsChangedFlags |= 4;
                                    // A fresh FeedLocalizations is built inside the callback, so
                                    // the reset works from the state at confirmation time, not the
                                    // instance built when the screen was created.
                                    FeedLocalizations feedLocalizations = new FeedLocalizations(
                                            activity);
                                    // With a single language, index 0 is the only entry, and its
                                    // name is also passed to the snackbar message.
                                    feedLocalizations.resetToDefaults(
                                            feedLocalizations.languages.get(0));
                                    Snackbar.make(getView(), getString(R.string.
                                                            settings_reset_feeds_message_done,
                                            feedLocalizations.languages.get(0) ),
                                            Snackbar.LENGTH_SHORT).show();
                                    final JSONObject params = new JSONObject();
                                    try {
                                        params.put("feature", "change_language_or_region");
                                        AppServices.logRemoteEvent(getContext(), "settings:edit",
                                                params);
                                    }
                                    catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    return true;
                }
            });
            resetFeeds.setPersistent(false);
            resetFeeds.setTitle(R.string.settings_reset_feeds_no_lang);
            feedsSettings.addPreference(resetFeeds);
        }

        // findPreference infers the assigned type, so ImagesDownload must be declared as a
        // ListPreference in the XML, or the cast fails here.
        ListPreference autoImages_pref = findPreference("ImagesDownload");
        activity.bindPreferenceSummary(autoImages_pref);
        activity.bindPreferenceSummary(findPreference("fontSize"));
        activity.bindPreferenceSummary(findPreference("wvFontSize"));
        activity.bindPreferenceSummary(findPreference("fontText"));
        activity.bindPreferenceSummary(findPreference("WVCacheClean"));

        // appColorTheme is kept and bound only when isDarkModeAlways returns true for this
        // activity; otherwise it is removed from the appearance category.
        if (settings.isDarkModeAlways(activity)) {
            activity.bindPreferenceSummary(findPreference("appColorTheme"));
        }
        else {
            PreferenceCategory settingsCategory =
                    (PreferenceCategory) findPreference("pref_key_appearance_settings");
            if (settingsCategory != null) {
                Preference autoTheme = findPreference("appColorTheme");
                settingsCategory.removePreference(autoTheme);
            }
        }
        PreferenceCategory settingsCategory =
                (PreferenceCategory) findPreference("pref_key_general_settings");
        // When MR is disabled, both EnableMR and MRFeeds are removed. Each lookup is null-checked,
        // so either may be missing from the XML.
        if (!resources.getBoolean(R.bool.enableMR)) {
            if (settingsCategory != null) {
                Preference MRswitch = findPreference("EnableMR");
                if (MRswitch != null) {
                    settingsCategory.removePreference(MRswitch);
                }
                Preference MRoptions = findPreference("MRFeeds");
                if (MRoptions != null) {
                    settingsCategory.removePreference(MRoptions);
                }
            }
        } else {
            // The source is chosen in order: lastSource if set, else mrFeedsDefault if set, else
            // the MRFeedsDefault string. For example, lastSource null and mrFeedsDefault "X"
            // matches, so MRFeeds is removed; lastSource "Y" does not match, even if
            // mrFeedsDefault is "X", so MRFeeds is bound.
            if ((settings.lastSource != null && "X".equals(settings.lastSource)) ||
                    (settings.lastSource == null && settings.mrFeedsDefault != null && "X".equals(
                    settings.mrFeedsDefault)) ||
                    (settings.lastSource == null && settings.mrFeedsDefault == null && "X".equals(
                            getString(R.string.MRFeedsDefault)))) {
                if (settingsCategory != null) {
                    Preference MRoptions = findPreference("MRFeeds");
                    if (MRoptions != null) {
                        settingsCategory.removePreference(MRoptions);
                    }
                }
            }
            else {
                activity.bindPreferenceSummary(findPreference("MRFeeds"));
            }
        }
        if (resources.getBoolean(R.bool.enableNotifications)) {
            activity.bindPreferenceSummary(findPreference("NotificationSetting"));
        }
        else {
            // Looks up the same general settings category again; the variable already holds it
            // from the MR block.
            settingsCategory = (PreferenceCategory) findPreference("pref_key_general_settings");
            if (settingsCategory != null) {
                Preference notificationSetting = findPreference("NotificationSetting");
                if (notificationSetting != null) {
                    settingsCategory.removePreference(notificationSetting);
                }
            }

        }

        // Bound only under the same flags that kept these entries in the theme category above, so
        // no removed entry is passed to bindPreferenceSummary.
        if (resources.getBoolean(R.bool.canChangeImgPosition)) {
            activity.bindPreferenceSummary(findPreference("imgPosition"));
        }
        if (resources.getBoolean(R.bool.canChangeFrameBorder)) {
            activity.bindPreferenceSummary(findPreference("appTheme"));
        }
        // A non-null configuredCountry on the activity marks the same change bit as the feed
        // actions, even when the user touches nothing on this screen.
        if (activity.configuredCountry != null) {
            activity.prefsChangedFlags |= 4;
        }
        // Preference click actions
        findPreference("SettingsMaliciousAd").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sendLogcatByEmail(activity);
                        return true;
                    }
                });
        findPreference("ClearCacheNow").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Nothing is cleared until the positive button is pressed; the negative
                        // button passes a null listener, so the dialog just closes.
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.settings_clear_cache_dialog_title)
                                .setMessage(R.string.settings_clear_cache_dialog_message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.
                                        OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.prefsChangedFlags |= 4;
                                        SharedPreferences prefs = PreferenceManager.
                                                getDefaultSharedPreferences(activity.
                                                        getApplicationContext());
                                        // clearWebViewCache is given the default shared
                                        // preferences and a new WebView built on the activity,
                                        // which is created only for this call.
                                        AppUtils.clearWebViewCache(prefs, activity, new WebView(
                                                        activity));
                                        Snackbar.make(getView(), R.string.
                                                settings_clear_cache_dialog_done, Snackbar.
                                                LENGTH_SHORT).show();
                                        final JSONObject params = new JSONObject();
                                        try {
                                            params.put("feature", "clear_cache_cookies");
                                            AppServices.logRemoteEvent(getContext(),
                                                    "settings:edit", params);
                                        }
                                        catch (JSONException | NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        return true;
                    }
                });
    }

    /**
     * Runs in three steps: dump the log to logcat.txt in the cache directory, try to gzip it to
     * logcat.txt.gz, then attach whichever file succeeded to a send intent. Any failure along the
     * way is printed and the steps still go on.
     */
    void sendLogcatByEmail(Context context)
    {
        File fLogcat = new File(context.getCacheDir().getAbsolutePath(),"logcat.txt");
        //get logcat into a file in the cache folder
        try {
            // waitFor blocks the calling thread until the dump process ends. An IOException or
            // interruption is only printed, so the steps below still run, possibly with no log
            // file.
            Process process = Runtime.getRuntime().exec("logcat -d -f" + fLogcat.getAbsolutePath());
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        }
        // compress the logcat file
        File fLogcatz = new File(context.getCacheDir().getAbsolutePath(),"logcat.txt.gz");

        // If logcat.txt was never written, opening it throws an IOException that the catch below
        // prints, and the attachment stays the plain file path.
        byte[] buffer = new byte[1024];
        // Both streams are closed however the copy ends.
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(fLogcatz));
             FileInputStream fi = new FileInputStream(fLogcat)) {
            int read;
            // read returns -1 at end of file, which ends the loop. It never returns 0 here,
            // because the 1024-byte buffer is not empty.
            while ( (read = fi.read(buffer)) > 0) {
                gzipOutputStream.write(buffer,0, read);
            }
            // finish writes the remaining compressed data and the gzip trailer before the swap
            // below. Without it, a partial archive could be attached.
            gzipOutputStream.finish();
            // The attachment switches to the .gz file only after the copy and finish have both
            // succeeded.
            fLogcat = fLogcatz;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The subject uses the app label resolved through the package manager. If that lookup
        // fails, the intent is sent with no subject.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"feedback@mail.example"});
        try {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report ads " +
                    getString(context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).applicationInfo.labelRes));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This MIME type steers the chooser toward email apps. The attachment goes in EXTRA_STREAM
        // as a content URI, not a file path.
        emailIntent.setType("vnd.android.cursor.dir/email");
        // The authority is the package name plus ".provider", so the manifest's FileProvider has
        // to use that authority and expose the cache directory, or getUriForFile throws.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".provider",
                fLogcat));
        // Without read permission on the URI, the receiving email app could not open the attached
        // log.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(emailIntent,
                getString(R.string.mail_sender_list_title)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only result code 10 shows a snackbar; other results go straight to super. The request
        // code is not checked, so any of the three launches that use request code 5 can trigger
        // it.
        if (resultCode == 10) {
            View view = getView();
            if (view != null) {
                // A Country extra names the reset target in the message. Without one, including
                // when resultData is null, the generic done message is shown.
                if ( resultData != null && resultData.hasExtra("Country")) {
                    Snackbar.make(view, getString(R.string.
                                    settings_reset_feeds_message_done, resultData.getStringExtra("Country")),
                            Snackbar.LENGTH_SHORT).show();
                }
                else {
                    Snackbar.make(view, getString(R.string.
                                    settings_reset_feeds_message_done_no_lang),
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        }
        // Called after the snackbar logic and for every result code, so the base class still
        // receives the result.
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
