package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.config.AdsConfigManager;
import it.lannorio.Preferences.PrefsFragmentActivity;

/**
 * The settings screen shows each setting's summary, acts on its entries, and reports the changes;
 * the main screen applies a changed colour theme on return.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    static int primaryColor(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, v, true);
        return v.data;
    }

    @Test
    public void settingsShowActAndApplyOnReturn() {
        LannorioRssReaderActivity main = TestServer.startMain();
        assertEquals(ContextCompat.getColor(main, R.color.lightColorPrimary), primaryColor(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PrefsFragmentActivity> c = Robolectric.buildActivity(PrefsFragmentActivity.class, open).setup();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentByTag("PrefFrag");
        assertEquals("Always", f.findPreference("ImagesDownload").getSummary().toString());
        assertEquals("Every 3 days", f.findPreference("WVCacheClean").getSummary().toString());
        assertEquals("1.0", f.findPreference("AppVersion").getSummary().toString());

        f.findPreference("AppWebsite").performClick();
        assertEquals("http://www.lannorio.example/", shadowOf(c.get()).getNextStartedActivity().getDataString());
        f.findPreference("ContactUS").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c.get()).getNextStartedActivity().getAction());
        f.findPreference("ClearCacheNow").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor("the cleared cache", () -> AdsConfigManager.getInstance().getPreferences(main).getLong("lastDBDeleteTime", 0) > 0);

        ListPreference colours = f.findPreference("appColorTheme");
        if (colours.callChangeListener("D")) {
            colours.setValue("D");
        }
        assertEquals("Dark", colours.getSummary().toString());
        c.recreate();
        c.get().onBackPressed();
        int flags = shadowOf(c.get()).getResultCode();
        assertTrue(flags + "", (flags & 16) != 0);

        shadowOf(main).receiveResult(open, flags, null);
        LannorioRssReaderActivity again = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup().get();
        assertEquals(ContextCompat.getColor(main, R.color.darkColorPrimary), primaryColor(again));
    }
}
