/*
 * Runs the push path end to end against the test server. Share events are posted to rank articles,
 * one article is marked read, and each of two push messages must post one notification. The
 * outputs checked are the notification texts, the request bodies the server recorded and
 * WorkManager's job list. WorkManager uses a synchronous executor so scheduled work runs inline.
 * The steps share the server records and the notification manager, so order matters: the second
 * push depends on the first notification already existing.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alsavio.FeedLocalizations;
import app.cache.ArticleStateCache;
import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.model.Article;
import it.lannorio.FCMService;
import it.lannorio.newsengine.TestServer;
import it.lannorio.services.NotificationCancelService;

/**
 * A push message leads to a notification of the best-scored unread article of the enabled feeds;
 * a new token is registered with the push server; dismissing reports "ncancel"; the token check
 * keeps a single periodic job.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Article links the test server's feeds are expected to contain; the share counts below rank
     * them.
     */
    static final String NIGHT = "http://world.news.example/2026/12/night-trains";
    static final String SOLAR = "http://tech.news.example/2026/12/solar-tiles";
    static final String SUMMIT = "http://world.news.example/2026/12/summit-river-plan";

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(true);
    }

    /**
     * Searches every body recorded for a path; a read failure becomes an AssertionError so it can
     * be thrown from inside wait lambdas.
     */
    static boolean recorded(String path, String key, String value) {
        try {
            for (JSONObject body : TestServer.server.bodies(path)) {
                if (value.equals(body.optString(key))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a push message, and returns the text of each notification posted so far. */
    static List<String> push(FCMService service, NotificationManager nm, int before) throws Exception {
        Thread.sleep(5);
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("action", "check_popular_art").build());
        // Waits until the count exceeds before, so callers pass how many notifications already
        // exist; the returned list includes the older ones as well.
        TestServer.waitFor("a notification", () -> shadowOf(nm).getAllNotifications().size() > before);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void popularArticlesAreNotifiedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        new FeedLocalizations(app).resetToDefaults("English");
        // Share events go to the stats server, so the remote config must have supplied its address
        // first.
        TestServer.waitFor("the remote config", () -> AdsConfigManager.getInstance().getStatsServer() != null);
        // Three shares of NIGHT, two of SOLAR and one of SUMMIT, six events in all, which the wait
        // below counts at /as.
        for (String link : new String[] {NIGHT, NIGHT, NIGHT, SOLAR, SOLAR, SUMMIT}) {
            AppUtils.sendAnalyticsEvent(app, "share", link, null, null, null, null, "t", 0);
        }
        TestServer.waitFor("the events", () -> {
            try {
                return TestServer.server.bodies("/as").size() == 6;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Article read = new Article();
        read.link = NIGHT;
        read.date = new Date(1765783800000L);
        // Marking NIGHT read takes the most shared article out of the candidates, so the first
        // push names SOLAR instead.
        ArticleStateCache.getInstance().markRead(read);

        FCMService service = Robolectric.setupService(FCMService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // First push: the best unread article is SOLAR, with two shares.
        assertEquals(Arrays.asList("Solar roof tiles pass winter test"), push(service, nm, 0));
        Notification first = shadowOf(nm).getAllNotifications().get(0);
        // Second push, with one notification already posted: SOLAR was already notified, so SUMMIT
        // is chosen, and two notifications now exist.
        List<String> texts = push(service, nm, 1);
        assertEquals(2, texts.size());
        assertTrue(texts.contains("Summit agrees on river clean-up plan"));
        // By this point a /token body with action REC must have been sent.
        assertTrue(recorded("/token", "action", "REC"));

        // The first notification's delete intent is replayed into NotificationCancelService, as a
        // dismissal would, and must report ncancel for SOLAR.
        Intent dismissed = shadowOf(first.deleteIntent).getSavedIntent();
        Robolectric.buildService(NotificationCancelService.class, dismissed).create().startCommand(0, 1);
        TestServer.waitFor("the ncancel event", () -> recorded("/as", "action", "ncancel") && recorded("/as", "link", SOLAR));

        service.onNewToken("token-1");
        TestServer.waitFor("the registration", () -> recorded("/token", "token", "token-1"));
        JSONObject registration = null;
        for (JSONObject body : TestServer.server.bodies("/token")) {
            // Keeps the last body carrying token-1, in case several were recorded.
            registration = "token-1".equals(body.optString("token")) ? body : registration;
        }
        assertEquals(app.getPackageName(), registration.getString("app"));
        // With the English defaults reset above, the first feed sent is World.
        assertEquals("World", registration.getJSONArray("feeds").getString(0));

        AdsConfigManager.getInstance().setPushServer(null);
        NotificationHelper.scheduleTokenCheck(app);
        // Scheduling twice must still leave only one live periodic job.
        NotificationHelper.scheduleTokenCheck(app);
        int periodic = 0;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("NotificationJob").get()) {
            // Cancelled entries are skipped; only jobs still alive are counted.
            periodic += info.getState() == WorkInfo.State.CANCELLED ? 0 : 1;
        }
        assertEquals(1, periodic);
    }
}
