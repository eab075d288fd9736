/*
 * Shared helpers for the Robolectric tests. start launches a NewsServer on a free port over
 * stubs/server-data and points the JVM's HTTP proxy at it, so every plain-http request the app
 * makes reaches that server and is recorded, whatever host it names. waitFor polls a condition
 * while idling the main looper. list, show and title find and lay out whichever list the main
 * screen shows. The static server field is set by start and read by requests, so start must run
 * first.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.alsavio.FeedLocalizations;
import stubserver.NewsServer;

/**
 * Test support: the server stand-in, started once a JVM and reached through the JVM's HTTP proxy
 * setting, as the README's run does; and a wait that runs the main looper meanwhile.
 */
public final class TestServer {
    public static NewsServer server;

    private TestServer() {
    }

    /** Starts the server; call from @BeforeClass, before the Application starts. */
    public static NewsServer start(boolean remoteConfig) throws Exception {
        // Port 0 lets the server pick a free port, which port() then reports.
        server = new NewsServer(new File("stubs/server-data"), 0);
        // These are the plain-http proxy properties, so requests to any http host go to the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("stub.ump.required", "false");
        // With no remote config URL property, the app starts without remote values, as
        // OfflineStartupTest checks.
        if (remoteConfig) {
            System.setProperty("stub.remoteconfig.url", "http://config.lannorio.example/remote-config");
        } else {
            System.clearProperty("stub.remoteconfig.url");
        }
        return server;
    }

    /**
     * Checks first, then idles the main looper and sleeps 20 ms between checks so background
     * threads can progress; fails after 20 s of wall time. The final idle runs what the last
     * background step posted, so () -> true simply drains the looper once.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, not a silent return.
                throw new AssertionError(e);
            }
        }
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a view out at the width of a phone and the given height, as a screen would. */
    public static <V extends View> V layout(V v, int height) {
        // Both sizes are EXACTLY, so the view takes 1080 by height whatever its layout params ask
        // for.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
        return v;
    }

    /** The list on screen: the current feed page's, a History or Read later page's, or Starred. */
    public static RecyclerView list(LannorioRssReaderActivity a, int height) {
        // Drains the main looper first so any pending page or list change has been applied.
        waitFor("the list", () -> true);
        ViewPager pager = a.findViewById(R.id.pager);
        // A hidden pager means a non-feed list is showing. Otherwise the page tagged with the
        // current position is used, or the first child when no page carries that tag.
        View page = pager.getVisibility() != View.VISIBLE ? null
                : pager.findViewWithTag(pager.getCurrentItem()) != null ? pager.findViewWithTag(pager.getCurrentItem()) : pager.getChildAt(0);
        // With no feed page, the starred_list view is used.
        return layout(page == null ? a.findViewById(R.id.starred_list) : page.findViewById(R.id.list), height);
    }

    /** Opens a list from the main screen's menu and returns it laid out. */
    public static RecyclerView show(LannorioRssReaderActivity a, int menuItem) {
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(menuItem);
        return list(a, 1700);
    }

    /** The title a row of a list shows. */
    public static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.itemTitle)).getText().toString();
    }

    /** How many requests the server stand-in received for a path, from any host. */
    public static int requests(String path) {
        int n = 0;
        for (JSONObject r : server.records) {
            // Counts matching paths across all hosts, so one fetch that was retried on a second
            // host counts twice.
            n += r.optString("path").equals(path) ? 1 : 0;
        }
        return n;
    }

    /** Starts the main screen for a user who chose English, and waits for its first feed. */
    public static LannorioRssReaderActivity startMain() {
        // Resets the enabled feeds to the English defaults, so each test starts from the same
        // three feeds whatever earlier tests in the JVM changed.
        new FeedLocalizations(RuntimeEnvironment.getApplication()).resetToDefaults("English");
        ActivityController<LannorioRssReaderActivity> c = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup();
        LannorioRssReaderActivity a = c.get();
        // The empty check comes first because items is empty until the feeds are built, and get(0)
        // would throw before then.
        waitFor("the first feed", () -> !a.feedState.items.isEmpty() && a.feedState.items.get(0).result != null);
        return a;
    }
}
