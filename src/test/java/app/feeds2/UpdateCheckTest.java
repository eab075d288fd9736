/*
 * Starts the test server so it advertises app version 2, then opens the main screen. Counting
 * requests to /appver in the server's records shows that a second check made right after the first
 * sends no request.
 */
package app.feeds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.AdsConfigManager;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.TestServer;

/**
 * The main screen checks for an update: a newer version code offers the update, and the check is
 * not repeated within 48 hours.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @BeforeClass
    public static void server() throws Exception {
        // The server reports version 2, which the main screen must treat as newer and answer with
        // the update dialog.
        TestServer.start(false).settings.setProperty("app.version", "2");
    }

    /**
     * Counts the recorded requests whose path is /appver.
     */
    static int checks() {
        int n = 0;
        for (JSONObject r : TestServer.server.records) {
            n += r.optString("path").equals("/appver") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aNewerVersionIsOfferedOnceIn48Hours() {
        LannorioRssReaderActivity a = TestServer.startMain();
        TestServer.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Update available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(1, checks());
        assertTrue(AdsConfigManager.getInstance().getPreferences(a).getLong("lastUpdateTime", 0) > 0);
        // A direct second check right after the first, which stored lastUpdateTime, must not reach
        // the server, so the count stays 1.
        new UpdateChecker(a).checkForUpdate();
        assertEquals(1, checks());
    }
}
