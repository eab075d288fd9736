/*
 * Starts the main screen against the local NewsServer with the first feed host marked down. It
 * prints the title, tab names and visible rows, and draws the whole window into
 * target/main-screen.png. The asserts check the first tab and row, an undated entry that follows a
 * dated one, and, through the server's request records, that the World feed came from the mirror
 * host. Finally page 2 is swapped for a feed with no result, and the test checks that showing it
 * fetches once and then hides its progress bar.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.model.FeedItem;
import app.model.FeedEntry;

/**
 * The README's start command: the app against the server stand-in, with its first mirror down.
 * Prints what the main screen shows and writes target/main-screen.png. A feed with no items is
 * fetched once when its page shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    @BeforeClass
    public static void server() throws Exception {
        // Requests to the host named in down.hosts get a 503, so the app has to move on to its
        // next fallback host.
        TestServer.start(true).settings.setProperty("down.hosts", "feeds.lannorio.example");
    }

    @Test
    public void showsTheFeedTabsWithTheirRows() throws Exception {
        LannorioRssReaderActivity a = TestServer.startMain();
        // startMain waits only for item 0; item 1 (Tech) is read below, so it is waited for here
        // too.
        TestServer.waitFor("the second feed", () -> a.feedState.items.get(1).result != null);
        TabLayout tabs = a.findViewById(R.id.tabs);
        RecyclerView list = TestServer.list(a, 1700);
        System.out.println("Title: " + a.getTitle());
        StringBuilder shown = new StringBuilder();
        // Builds "Tabs: World, Tech, ..." with a comma between names.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.append(i == 0 ? "Tabs: " : ", ").append(tabs.getTabAt(i).getText());
        }
        System.out.println(shown);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.itemTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.itemCategory)).getText() + " | " + ((TextView) row.findViewById(R.id.itemDate)).getText());
        }

        assertEquals("World", tabs.getTabAt(0).getText().toString());
        // One tab per feed item, so the tab count must equal the size of the feed state.
        assertEquals(a.feedState.items.size(), tabs.getTabCount());
        assertEquals("Summit agrees on river clean-up plan", ((TextView) list.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("World", ((TextView) list.getChildAt(0).findViewById(R.id.itemCategory)).getText().toString());
        // The Tech feed has an undated entry after a dated one, and still loads.
        FeedEntry undated = (FeedEntry) a.feedState.items.get(1).result.items.get(1);
        assertEquals("Open map project reaches ten million edits", undated.title);
        // The first mirror answered 503, so the feeds came from the next one.
        boolean fromMirror = false;
        for (JSONObject r : TestServer.server.records) {
            // |= keeps the flag true once any record has the World path on the mirror host.
            fromMirror |= r.optString("path").equals("/f/world") && r.optString("host").equals("mirror.lannorio.example");
        }
        assertTrue(fromMirror);

        View root = a.getWindow().getDecorView();
        // The decor view is laid out at 1080x1920 to match the bitmap before it is drawn.
        TestServer.layout(root, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");

        // The new item has no result yet; its second argument matches the /f/empty path counted
        // below.
        a.feedState.items.set(2, new FeedItem("Empty", "empty"));
        ViewPager pager = a.findViewById(R.id.pager);
        // Passing false switches page without animation; laying out the pager then creates the
        // page, and showing it starts the fetch.
        pager.setCurrentItem(2, false);
        TestServer.layout(pager, 1700);
        TestServer.waitFor("the empty feed", () -> a.feedState.items.get(2).result != null);
        // The sleep and the extra idle give any second, unwanted fetch time to reach the server,
        // so the count below would catch it.
        Thread.sleep(500);
        TestServer.waitFor("the requests", () -> true);
        // One fetch: the first mirror's 503 and the next mirror's answer.
        assertEquals(2, TestServer.requests("/f/empty"));
        // Pages are tagged with their position, so tag 2 finds the empty feed's page; its progress
        // bar must be hidden once the load ends.
        assertEquals(View.GONE, pager.findViewWithTag(2).findViewById(R.id.progressBar).getVisibility());
    }
}
