/*
 * Hosts the settings screen and records what the user changes there. onCreate applies the theme
 * and restores a bit mask of change flags, and onPostCreate adds the SettingsFragment. Between
 * onResume and onPause the activity listens to the app's shared preferences. On resume it
 * snapshots all values into MapHolder, so each change can be logged with its old value as a remote
 * "settings:edit" event and ORed into the mask. Back and Up are refused while no feed is enabled;
 * otherwise the mask becomes the activity result. bindPreferenceSummary and its listener keep
 * preference summaries showing the current value.
 */
package it.lannorio.Preferences;

import app.alsavio.AlsaVioAdapter;
import app.feeds2.LogUtil;
import app.analytics.AppServices;
import app.config.AdsConfigManager;
import app.config.MapHolder;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import it.lannorio.customprefs.CountryPreference;
import it.lannorio.newsengine.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsFragmentActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener{


    /**
     * Rebuilt on every Back or Up press and asked whether any feed is enabled.
     */
    public AlsaVioAdapter feedRegistry = null;
    private Toolbar toolbar;
    CountryPreference countryPreference = null;
    String configuredCountry;
    /**
     * Bit mask returned as the activity result. ImagesDownload and ExitConfirmation set 2, any
     * unlisted key sets 4, AdModel sets 8, and appTheme, appColorTheme and FullScreen set 16.
     * fontText sets 48, which is 16 plus 32, and NotificationSetting sets 64. It is kept across
     * recreation through onSaveInstanceState.
     */
    int prefsChangedFlags;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        AdsConfigManager mAppManager = AdsConfigManager.getInstance();
        mAppManager.refreshDarkMode(getApplicationContext());
        mAppManager.applyTheme(this, null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_with_actionbar);

        // A recreation, such as the one appColorTheme triggers, keeps the flags gathered so far; a
        // fresh start begins at 0.
        if(savedInstanceState != null &&
                savedInstanceState.containsKey("prefsChanged")){
            prefsChangedFlags = savedInstanceState.getInt("prefsChanged");
        }else{
            prefsChangedFlags = 0;
        }

        toolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
    }

    // The preferences fragment is added here rather than in onCreate.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if(getActionBar() != null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        showPrefsFragment();
    }

    /**
     * Always true, so showPrefsFragment never returns before adding the fragment.
     */
    private static boolean canLoadPrefs(Context context){
        return true;
    }

    /**
     * Opens the system app-details screen for this package; it is reached from the
     * notification-permission dialog.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void showPrefsFragment() {

        // Reset and re-read from the "ConfigureCountry" extra each time the fragment is shown.
        configuredCountry = null;
        Bundle args = getIntent().getExtras();

        if(args != null){
            configuredCountry = args.getString("ConfigureCountry");
        }
        if (!canLoadPrefs(this)) {
            return;
        }
        SettingsFragment sf = new SettingsFragment();
        // replace rather than add, so after a recreation only one fragment is left under the
        // "PrefFrag" tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, sf, "PrefFrag").commit();
    }

    public void onResume() {
        AdsConfigManager appManager = AdsConfigManager.getInstance();
        SharedPreferences sp = appManager.getPreferences(this);
        // A copy of every current value, stored in MapHolder as the old values for
        // onSharedPreferenceChanged. It is taken only on resume and is not updated per change, so
        // a second change to the same key during one visit is compared with the value from resume
        // time.
        HashMap<String, Object> changedPrefs = new HashMap(sp.getAll());
        MapHolder.getInstance().setMap(changedPrefs);
        // Registered here and unregistered in onPause, so changes are only tracked while the
        // screen is in the foreground.
        sp.registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate so a recreated activity keeps its flags.
        outState.putInt("prefsChanged", prefsChangedFlags);
        super.onSaveInstanceState(outState);
    }

    public void onPause() {
        final SharedPreferences sp = AdsConfigManager.getInstance().getPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Attaches the summary listener and runs it once with the stored value, or "default" when the
     * key is absent. The value is read with getString, so a key stored as another type makes that
     * call throw ClassCastException.
     */
    void bindPreferenceSummary(Preference preference) {
        if (preference == null) {
            return;
        }

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this.preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        SharedPreferences _sp = AdsConfigManager.getInstance().getPreferences(preference.getContext());

        preferenceChangeListener.onPreferenceChange(preference,
                _sp.getString(preference.getKey(), "default"));

    }

    public void onBackPressed(){
        // Leaving is blocked with a toast while no feed is enabled. The adapter is built here, so
        // it judges the feeds enabled now, after any Add feeds or reset.
        feedRegistry = new AlsaVioAdapter(this);
        if(feedRegistry != null && !feedRegistry.hasEnabledFeed()){
            Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
        }else{
            // The result code is the mask; for example, changing ExitConfirmation and FullScreen
            // gives 2 | 16 = 18.
            setResult(prefsChangedFlags);
            super.onBackPressed();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            feedRegistry = new AlsaVioAdapter(this);
            // Up repeats the Back check but navigates to the parent activity. The item counts as
            // handled even when leaving is refused.
            if(feedRegistry != null && !feedRegistry.hasEnabledFeed()){
                Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
            }else{
                setResult(prefsChangedFlags);
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Log high level preference statistics
        JSONObject value = new JSONObject();
        // oldValue stays null when MapHolder holds no map. Then "old_value" is not written, and
        // any new value counts as a change.
        Object oldValue = null;
        HashMap<String, Object> map = MapHolder.getInstance().getMap();
        if(map != null){
            // A key absent at resume time gets the string "Default" as its old value, so its first
            // change is still logged.
            if(map.containsKey(key))
                oldValue = map.get(key);
            else
                oldValue = "Default";

            try {
                value.put("old_value", oldValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {

            // Only these keys are logged. Each records a feature name and its new value, read as a
            // string or boolean with its own default. Any other key leaves value without
            // "new_value", so nothing is sent. A null key makes this switch throw
            // NullPointerException, which the catch below absorbs.
            switch (key){
                case "appTheme":
                    value.put("new_value", preferences.getString(key, ""));
                    value.put("feature", "app_theme");
                    break;
                case "appColorTheme":
                    value.put("new_value", preferences.getString(key, ""));
                    value.put("feature", "dark_mode");
                    break;
                case "ExitConfirmation":
                    value.put("feature", "exit_confirmation");
                    value.put("new_value", preferences.getBoolean(key, true));
                    break;
                case "EnableMR":
                    value.put("new_value", preferences.getBoolean(key, false));
                    value.put("feature", "enable_mr");
                    break;
                case "KeepScreenOn":
                    value.put("new_value", preferences.getBoolean(key, false));
                    value.put("feature", "keep_screen_on");
                    break;
                case "FullScreen":
                    value.put("new_value", preferences.getBoolean(key, false));
                    value.put("feature", "full_screen");
                    break;
                case "AdModel":
                    value.put("feature", "ad_model");
                    value.put("new_value", preferences.getString(key, ""));
                    break;
                case "imgPosition":
                    value.put("new_value", preferences.getString(key, ""));
                    value.put("feature", "img_position");
                    break;
                case "ImagesDownload":
                    value.put("feature", "image_download");
                    value.put("new_value", preferences.getString(key, ""));
                    break;
                case "fontSize":
                    value.put("new_value", preferences.getString(key, ""));
                    value.put("feature", "font_size");
                    break;
                case "wvFontSize":
                    value.put("new_value", preferences.getString(key, ""));
                    value.put("feature", "wv_font_size");
                    break;
                case "fontText":
                    value.put("feature", "font_text");
                    value.put("new_value", preferences.getString(key, ""));
                    break;
                case "NotificationSetting":
                    value.put("feature", "notification");
                    value.put("new_value", preferences.getString(key, ""));
                    break;
                case "pref_prefer_amp":
                    value.put("feature", "pref_prefer_amp");
                    value.put("new_value", preferences.getBoolean(key, false));
                    break;
                case "HW_ACCEL_DISABLED":
                    value.put("feature", "hw_accel_disabled");
                    value.put("new_value", preferences.getBoolean(key, false));
                    break;
                case "WVCacheClean":
                    value.put("feature", "wv_cache_clean");
                    value.put("new_value", preferences.getString(key, ""));
                    break;
            }

            // Sent only when the new value differs from the old one. For example, FullScreen going
            // from false to true sends old_value false, new_value true and feature "full_screen".
            if( value.has("new_value")  && !value.get("new_value").equals(oldValue)){
                AppServices.logRemoteEvent(this, "settings:edit", value);
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Every non-null key sets at least one bit here, whether or not it was logged above; keys
        // not listed fall to the default of 4.
        switch (key){
            case "NotificationSetting":
                prefsChangedFlags |= 64;
                // On API 33 and later, any change to NotificationSetting without the
                // POST_NOTIFICATIONS grant opens a dialog pointing to the app settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                    // Check for permission to post notifications
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        showNotificationPermissionDialog();
                    }
                }
                break;
            case "ImagesDownload":
            case "ExitConfirmation":
                prefsChangedFlags |= 2;
                break;
            case "appColorTheme":
                prefsChangedFlags |= 16;
                // recreate rebuilds the activity, so onCreate's theme calls run again with the new
                // value. The flags survive through onSaveInstanceState.
                recreate();
                break;
            case "appTheme":
            case "FullScreen":
                prefsChangedFlags |= 16;
                break;
            case "fontText":
                // Sets both bit 16 and bit 32 at once.
                prefsChangedFlags |= 48;
                break;
            case "AdModel":
                LogUtil.logDebugTimed("preferences","AdModel changed");
                prefsChangedFlags |= 8;
                break;
            default:
                prefsChangedFlags |= 4;
                break;
        }
    }

    /**
     * Cancel only dismisses the dialog; the positive button opens the app-details screen through
     * openAppSettings.
     */
    private void showNotificationPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.post_notification_dialog_title)
                .setMessage(R.string.post_notification_dialog_message_denied)
                .setPositiveButton(R.string.post_notification_dialog_go_to_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openAppSettings();
                            }
                        })
                .setNegativeButton(R.string.cancelButton, null)
                .create().show();
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must be non-null; for a non-list preference, toString turns a Boolean into
            // "true" or "false".
            String sValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The summary shows the display entry at the value's index. An unmatched value
                // (index -1) or an index past the end gives a null summary. A ListPreference runs
                // its summary through String.format, so a "%" in the entry is doubled.
                int index = listPreference.findIndexOfValue(sValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 && listPreference.getEntries().length > index ? listPreference.getEntries()[index].toString().replace("%", "%%") : null);

            } else {
                // Any other preference type shows the raw value as its summary.
                preference.setSummary(sValue);
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };
}
