/*
 * Robolectric test that takes the main activity through the consent form and then checks each ad
 * format against the daily counters kept in the ads preferences. The counts are preset so the test
 * can watch them drop as ads show: one banner, five natives and five interstitials. When the ad
 * checks are done, it writes consent values straight into the default preferences. It then checks
 * the consent helper's verdict and its timestamp decoding.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.alsavio.FeedLocalizations;
import app.config.AdsConfigManager;
import app.feeds2.ConsentHelper;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.newsengine.TestServer;

/**
 * With consent required, the form shows at the first start; consenting starts personalised ads:
 * a banner whose impressions use up the day's banners, a native ad at the configured row, and an
 * interstitial on each article opened while the day's count allows. Where GDPR does not apply, a
 * US section of the GPP string that opts out of sale denies personalised ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
        // Set in class setup so it is in place before the activity is built; the test then waits
        // for a consent dialog.
        System.setProperty("stub.ump.required", "true");
    }

    @Test
    public void consentingStartsPersonalisedAds() {
        SharedPreferences prefs = AdsConfigManager.getInstance().getPreferences(RuntimeEnvironment.getApplication());
        // Storing today's day of year beside the counts ties them to the day the test runs; a
        // banner count of 1 leaves room for exactly one banner.
        prefs.edit().putInt("ADSDayOfYear", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).putInt("curdayBanners", 1)
                .putInt("curdayNatives", 5).putInt("curdayInterstitials", 5).commit();
        new FeedLocalizations(RuntimeEnvironment.getApplication()).resetToDefaults("English");
        LannorioRssReaderActivity a = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup().get();
        TestServer.waitFor("the consent form", () -> ShadowDialog.getLatestDialog() != null);
        // Ads are not set up while the form is unanswered.
        assertNull(a.adManager);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button gives consent; the wait ends once the manager exists and reports its
        // banner visible.
        TestServer.waitFor("the banner", () -> a.adManager != null && a.adManager.isAdVisible());

        // Load state 2 is what consenting gives here; RefusedAdsTest expects 1 after refusing.
        assertEquals(2, a.adManager.getLoadState());
        AdView banner = (AdView) ((RelativeLayout) a.findViewById(R.id.admob_article)).getChildAt(0);
        // A personalised request carries no AdMob network extras, unlike the refused case where
        // npa is set.
        assertNull(banner.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        // The one allowed banner was used, taking the count from 1 to 0.
        assertEquals(0, prefs.getInt("curdayBanners", -1));
        // The banner's impression must also log an ad revenue event with the Banner format.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event pn_ad_revenue")
                && l.msg.contains("ad_format=Banner")));
        // After 46 seconds of main-looper time the banner container must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.GONE, a.findViewById(R.id.admob_article).getVisibility());

        TestServer.waitFor("the first feed", () -> a.feedState.items.get(0).result != null);
        RecyclerView list = TestServer.list(a, 3000);
        TestServer.waitFor("the native ad", () -> {
            // In this setup the native ad sits at list row 2; its first child is the ad layout,
            // which turns visible once loaded.
            LinearLayout ad = (LinearLayout) ((LinearLayout) list.getChildAt(2)).getChildAt(0);
            return ad.getVisibility() == View.VISIBLE;
        });
        TextView headline = list.getChildAt(2).findViewById(R.id.ad_headline);
        assertTrue(headline.getText().toString().startsWith("Ad ca-app-pub-native-pers"));
        // Showing the native used at least one of the five natives allowed for the day.
        assertTrue(prefs.getInt("curdayNatives", 5) < 5);

        // Each open waits for a ready interstitial first; open 1 leaves 4 and open 2 leaves 3
        // interstitials for the day.
        for (int open = 1; open <= 2; open++) {
            TestServer.waitFor("an interstitial", () -> a.adManager.isInterstitialReady());
            list.getChildAt(0).performClick();
            assertEquals(5 - open, prefs.getInt("curdayInterstitials", -1));
            // Back returns to the list so the next click opens an article again.
            a.onBackPressed();
        }

        SharedPreferences consent = PreferenceManager.getDefaultSharedPreferences(a);
        // Consent values written as the consent platform stores them, with GDPR not applying; the
        // GPP and TC strings are fixed test input.
        consent.edit().putInt("IABTCF_gdprApplies", 0).putString("UMP_consentModeValues", "111").putString("IABGPP_GppSID", "2_7")
                .putString("IABGPP_HDR_GppString", "DBABMA~AAAA~AAAQ").putString("IABTCF_TCString", "CAAAAA_").commit();
        // With these values the helper must report that the required consent is missing.
        assertFalse(ConsentHelper.hasRequiredConsent(a));
        // The decoded timestamp must equal 6300 for these fixed values.
        assertEquals(6300, ConsentHelper.decodeConsentTimestamp(consent));
    }
}
