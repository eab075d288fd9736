/*
 * Starts with the remote config URL set and waits until AdsConfigManager holds the served values:
 * stats and push servers, two fallback servers, the config name and the native ad ids. It then
 * waits for the blocklist, checks the blist file in the app's files directory, and checks host
 * matching through BlacklistChecker. Fetching a missing list shows that a failed fetch keeps both
 * the stored URL and the file. Finally a main screen shows three tabs, and a stored
 * install_referrer makes a second onCreate log one user property per parameter.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.config.AdsConfigManager;
import news.feed.BlacklistChecker;

/**
 * With remote values served, the start applies them (servers, stats and push, ads config) and
 * loads the blocklist, which then drops listed hosts and survives an error answer; a stored
 * install referrer sets its user properties. A main screen opened after that shows the feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(true);
    }

    @Test
    public void theStartAppliesRemoteValuesBlocklistAndReferrer() throws Exception {
        CrashWrapperApp app = (CrashWrapperApp) RuntimeEnvironment.getApplication();
        AdsConfigManager config = AdsConfigManager.getInstance();
        // A non-null stats server is the sign that the remote values arrived; without remote
        // config it stays null.
        TestServer.waitFor("the remote config", () -> config.getStatsServer() != null);
        assertEquals("http://stats.lannorio.example", config.getStatsServer());
        assertEquals("http://push.lannorio.example", config.getPushServer());
        assertArrayEquals(new String[] {"http://feeds.lannorio.example", "http://mirror.lannorio.example"}, config.getFallbackServers());
        assertEquals("remote", config.configName);
        assertEquals(Arrays.asList(1), config.nativeAdIds);

        // Waits for a non-empty blocklist; the file on disk is then expected to hold one host per
        // line, sorted.
        TestServer.waitFor("the blocklist", () -> config.getBlacklist() != null && !config.getBlacklist().isEmpty());
        assertEquals(Arrays.asList("ads.example", "blocked.example", "tracker.example"),
                Files.readAllLines(new File(app.getFilesDir(), "blist").toPath()));
        assertTrue(BlacklistChecker.isBlacklisted(app, Uri.parse("https://www.blocked.example/page")));
        assertTrue(BlacklistChecker.isBlacklisted(app, Uri.parse("http://ads.example/x")));
        assertFalse(BlacklistChecker.isBlacklisted(app, Uri.parse("http://world.news.example/2026/12/night-trains")));
        // Saved so it can be compared after the failed fetch: LastBlackListUrl must not change
        // when a list cannot be loaded.
        String fetched = config.getPreferences(app).getString("LastBlackListUrl", "");
        ShadowLog.clear();
        config.fetchBlacklist(app, "http://config.lannorio.example/missing-list");
        // The log is cleared first, so a "BLIST Loading" line under this tag can only come from
        // the fetch just started, and the test uses it to know the attempt has run.
        TestServer.waitFor("the failed fetch", () -> ShadowLog.getLogsForTag("NEWSAPP ACMENEWS").stream().anyMatch(l -> l.msg.startsWith("BLIST Loading")));
        assertEquals(fetched, config.getPreferences(app).getString("LastBlackListUrl", ""));
        assertEquals(Arrays.asList("ads.example", "blocked.example", "tracker.example"),
                Files.readAllLines(new File(app.getFilesDir(), "blist").toPath()));

        // A main screen created after the chain reported shows the feeds at once.
        LannorioRssReaderActivity main = TestServer.startMain();
        // This screen was created after the config chain reported, so all three tabs exist at
        // once.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Summit agrees on river clean-up plan", TestServer.title(TestServer.list(main, 1700), 0));

        // The referrer holds two parameters, and each must produce a property named PNREF_ plus
        // the upper-cased key.
        config.getPreferences(app).edit().putString("install_referrer", "utm_source=x&utm_medium=y").commit();
        ShadowLog.clear();
        // Running onCreate again makes the app read the referrer just stored.
        app.onCreate();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("property PNREF_UTM_SOURCE=x")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("property PNREF_UTM_MEDIUM=y")));
    }
}
