/*
 * Checks a start with no remote config URL set. A listener on AdsConfigManager must still receive
 * a report, and the stats server, first fallback server and config name keep their built-in
 * values. The main looper is advanced by 4100 ms of virtual time so delayed work due by then runs
 * without real waiting.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.AdsConfigManager;

/**
 * Without remote values the fetch fails as offline; the config is still reported, by the retry or
 * at the latest when the loading timeout passes, and the defaults stand.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartupTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    @Test
    public void theTimeoutReportsTheConfigAndDefaultsStand() {
        AdsConfigManager config = AdsConfigManager.getInstance();
        // -1 means no report yet; any reported value, zero included, ends the wait.
        AtomicLong reported = new AtomicLong(-1);
        config.setConfigListener(reported::set);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        TestServer.waitFor("the config report", () -> reported.get() >= 0);
        assertNull(config.getStatsServer());
        assertEquals("http://feeds.lannorio.example", config.getFallbackServers()[0]);
        assertEquals("undef", config.configName);
    }
}
