/*
 * Runs the main activity through the consent form using the negative button, with ad loading set
 * to fail by a system property, then lets loading succeed. The ad manager's portrait banner fields
 * are read directly to check the request extras and the retry delay. The settings activity is then
 * started to show that its privacy preference opens a new dialog.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceFragmentCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.alsavio.FeedLocalizations;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.newsengine.TestServer;

/**
 * Refusing consent starts non-personalised ads, whose requests carry npa=1; a banner that fails to
 * load is retried with a growing delay; Privacy options in the settings shows the form again.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedAdsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
        System.setProperty("stub.ump.required", "true");
        // Both properties are set once for the class; stub.ads.fail is switched off partway
        // through the test so the retry can succeed.
        System.setProperty("stub.ads.fail", "true");
    }

    @Test
    public void refusingStartsNonPersonalisedAdsThatRetry() {
        new FeedLocalizations(RuntimeEnvironment.getApplication()).resetToDefaults("English");
        LannorioRssReaderActivity a = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup().get();
        TestServer.waitFor("the consent form", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor("the ads", () -> a.adManager != null);
        // After refusing, the load state is 1, against 2 after consenting in ConsentAdsTest.
        assertEquals(1, a.adManager.getLoadState());

        NewsAdManager manager = (NewsAdManager) a.adManager;
        AdView failed = manager.portraitAdView;
        // Non-personalised requests carry npa set to "1" in the AdMob network extras.
        assertEquals("1", failed.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        // After the failed load the stored retry delay reads 8000 ms.
        assertEquals(8000, manager.portraitRetryDelay);
        // The failed banner is never added to the container.
        assertEquals(0, ((RelativeLayout) a.findViewById(R.id.admob_article)).getChildCount());
        // Switched off before time advances so that the retry's request succeeds.
        System.setProperty("stub.ads.fail", "false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // Within 6000 ms of looper time a new AdView replaces the failed one, and the stored delay
        // then reads 4000.
        assertNotSame(failed, manager.portraitAdView);
        assertEquals(4000, manager.portraitRetryDelay);
        assertEquals(1, ((RelativeLayout) a.findViewById(R.id.admob_article)).getChildCount());

        PrefsFragmentActivity settings = Robolectric.buildActivity(PrefsFragmentActivity.class).setup().get();
        TestServer.waitFor("the privacy status", () -> true);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("PrefFrag");
        // The dialog already showing is kept so the next check can tell a newly shown form from
        // it.
        android.app.Dialog answered = ShadowDialog.getLatestDialog();
        f.findPreference("PrivacySettings").performClick();
        // Clicking Privacy options must show a different dialog, titled Privacy.
        assertNotSame(answered, ShadowDialog.getLatestDialog());
        assertEquals("Privacy", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
