/*
 * Walks the settings screen opened from the main screen. A visit with no changes returns result
 * code 0. A visit that changes the notification interval and colour theme returns a code with bits
 * 16 and 64 set. Handing that code back makes a new main screen use the dark primary colour and
 * schedule the notification job every 8 hours. WorkManager is swapped for a synchronous test
 * instance first so the job can be read back. Last, every feed is removed so Back is refused with
 * a toast, then one feed is added so Back succeeds and the main screen shows it as its only tab.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ExpandableListView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.alsavio.FeedLocalizations;
import app.config.AdsConfigManager;
import it.lannorio.Country.CountryFeedListActivity;
import it.lannorio.Preferences.PrefsFragmentActivity;
import locale.CountryListAdapter;

/**
 * The settings screen lays out every row, shows each setting's summary, acts on its entries, and
 * reports the changes (none on a visit that changes nothing); the main screen applies a changed
 * colour theme and notification interval on return. It cannot be left with no feed enabled, and
 * a feed ticked again then shows as the main screen's only tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    /**
     * Resolves colorPrimary from the activity's theme; with resolveRefs true, data holds the
     * colour itself, which can be compared with ContextCompat.getColor.
     */
    static int primaryColor(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, v, true);
        return v.data;
    }

    @Test
    public void settingsShowActAndApplyOnReturn() throws Exception {
        // Must run before anything asks for WorkManager's instance; the synchronous executor runs
        // queued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // No ads are left for the day, so only the settings write the preferences while they show.
        AdsConfigManager.getInstance().getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ADSDayOfYear", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                .putInt("curdayBanners", 0).putInt("curdayNatives", 0).commit();
        LannorioRssReaderActivity main = TestServer.startMain();
        // The app starts in the light theme.
        assertEquals(ContextCompat.getColor(main, R.color.lightColorPrimary), primaryColor(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PrefsFragmentActivity> firstVisit = Robolectric.buildActivity(PrefsFragmentActivity.class, open).setup();
        firstVisit.get().onBackPressed();
        // Back on an untouched visit must give result code 0.
        assertEquals(0, shadowOf(firstVisit.get()).getResultCode());

        // The same launch intent is reused, so every visit looks like one started from the main
        // screen.
        ActivityController<PrefsFragmentActivity> c = Robolectric.buildActivity(PrefsFragmentActivity.class, open).setup();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentByTag("PrefFrag");
        RecyclerView rows = f.getListView();
        // Scrolling to each position and laying out 1920 tall binds every row in turn, so a row
        // that fails to bind fails the test here.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            TestServer.layout(rows, 1920);
        }
        assertEquals("100%", f.findPreference("wvFontSize").getSummary().toString());
        assertEquals("Always", f.findPreference("ImagesDownload").getSummary().toString());
        assertEquals("Every 3 days", f.findPreference("WVCacheClean").getSummary().toString());
        assertEquals("1.0", f.findPreference("AppVersion").getSummary().toString());

        f.findPreference("AppWebsite").performClick();
        assertEquals("http://www.lannorio.example/", shadowOf(c.get()).getNextStartedActivity().getDataString());
        f.findPreference("ContactUS").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c.get()).getNextStartedActivity().getAction());
        // Clear cache asks first; after the positive button, lastDBDeleteTime gets a value above
        // 0, which the wait polls for.
        f.findPreference("ClearCacheNow").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor("the cleared cache", () -> AdsConfigManager.getInstance().getPreferences(main).getLong("lastDBDeleteTime", 0) > 0);

        ((ListPreference) f.findPreference("NotificationSetting")).setValue("8");
        ListPreference colours = f.findPreference("appColorTheme");
        // callChangeListener runs the preference's listener as a user's pick would, and the value
        // is stored only if the listener accepts it.
        if (colours.callChangeListener("D")) {
            colours.setValue("D");
        }
        assertEquals("Dark", colours.getSummary().toString());
        // Back is pressed after a recreate, so the reported change flags must outlive the activity
        // being rebuilt.
        c.recreate();
        c.get().onBackPressed();
        int flags = shadowOf(c.get()).getResultCode();
        // Masks the code with 16|64 = 80 and requires both bits; other bits may also be set, and
        // the full code is shown in the failure message.
        assertEquals(flags + "", 16 | 64, flags & (16 | 64));

        // Delivers the code to the first main screen; a new main screen is then built to read the
        // theme it applies.
        shadowOf(main).receiveResult(open, flags, null);
        LannorioRssReaderActivity again = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup().get();
        assertEquals(ContextCompat.getColor(main, R.color.darkColorPrimary), primaryColor(again));
        WorkInfo job = null;
        // Keeps the last job with this tag that is not cancelled; if every job is cancelled, job
        // stays null and the next line throws.
        for (WorkInfo info : WorkManager.getInstance(main).getWorkInfosByTag("NotificationJob").get()) {
            job = info.getState() == WorkInfo.State.CANCELLED ? job : info;
        }
        // The interval must be 8 hours, matching the value "8" set on NotificationSetting above.
        assertEquals(TimeUnit.HOURS.toMillis(8), job.getPeriodicityInfo().getRepeatIntervalMillis());

        ActivityController<PrefsFragmentActivity> noFeeds = Robolectric.buildActivity(PrefsFragmentActivity.class, open).setup();
        for (String feed : "World,Tech,Science".split(",")) {
            // Removes all three default feeds directly, not through the screen, while the settings
            // activity is open.
            FeedLocalizations.removeFeed(main, feed);
        }
        noFeeds.get().onBackPressed();
        // With no feed enabled, Back leaves the activity open and shows the noActiveFeedsError
        // toast.
        assertFalse(noFeeds.get().isFinishing());
        assertEquals(main.getString(R.string.noActiveFeedsError), ShadowToast.getTextOfLatestToast());

        // Ticking one feed in Add feeds makes it the only feed; then the settings can be left.
        ExpandableListView groups = Robolectric.buildActivity(CountryFeedListActivity.class).setup().get().findViewById(R.id.lvExp);
        ((CountryListAdapter) groups.getExpandableListAdapter()).getChildView(1, 0, true, null, groups).performClick();
        // Child 0 of group 1 is now the only enabled feed.
        assertEquals("Mondo", AdsConfigManager.getInstance().getPreferences(main).getString("EnabledFEEDS", ""));
        noFeeds.get().onBackPressed();
        assertTrue(noFeeds.get().isFinishing());
        shadowOf(again).clickMenuItem(R.id.action_settings);
        // The closed settings' result code is handed to the second main screen, which then shows
        // Mondo as its first tab.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, shadowOf(noFeeds.get()).getResultCode(), null);
        assertEquals("Mondo", ((TabLayout) again.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
    }
}
