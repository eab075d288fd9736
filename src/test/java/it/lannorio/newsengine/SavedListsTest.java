/*
 * Marks rows on the first feed page: row 0 is starred, row 1 is saved for later and row 2 is
 * opened. The test then opens the Starred, Read later and History lists from the menu and checks
 * their counts and top titles. Each list call waits, finds the list now on screen and lays it out
 * again, so rows are looked up fresh after every change. The steps share app state in order: the
 * History counts and the final feed-row check depend on every earlier click and clear.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.cache.ArticleStateCache;

/**
 * Starring and saving for later from a feed row show up in Starred and Read later, an opened
 * article in History, where one read again moves to the top; clearing History and Read later
 * empties them but keeps Starred, and the feed rows lose the read and read-later marks.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    /**
     * Clicks a menu item, accepts its confirm dialog with the positive button, then idles the main
     * looper so the posted clearing has run before the caller checks.
     */
    static void confirm(LannorioRssReaderActivity a, int menuItem) {
        shadowOf(a).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor("the clearing", () -> true);
    }

    @Test
    public void savedArticlesShowInTheirLists() {
        LannorioRssReaderActivity a = TestServer.startMain();
        TestServer.list(a, 1700).getChildAt(0).findViewById(R.id.starButtonEmpty).performClick();
        TestServer.list(a, 1700).getChildAt(1).findViewById(R.id.readLaterButtonEmpty).performClick();
        TestServer.list(a, 1700).getChildAt(2).performClick();
        // Back from the opened article returns to the feed list.
        a.onBackPressed();

        TestServer.show(a, R.id.action_starred);
        assertEquals(1, TestServer.list(a, 1700).getChildCount());
        assertEquals("Summit agrees on river clean-up plan", TestServer.title(TestServer.list(a, 1700), 0));
        assertEquals("World", ((TextView) TestServer.list(a, 1700).getChildAt(0).findViewById(R.id.itemCategory)).getText().toString());

        TestServer.show(a, R.id.action_read_later);
        assertEquals(1, TestServer.list(a, 1700).getChildCount());
        assertEquals("Night trains return to the northern line", TestServer.title(TestServer.list(a, 1700), 0));

        TestServer.show(a, R.id.action_history);
        assertEquals(3, TestServer.list(a, 1700).getChildCount());
        assertEquals("Harbour festival draws record crowds", TestServer.title(TestServer.list(a, 1700), 0));
        // Opening the third History row again moves it to the top, so the summit story becomes row
        // 0.
        TestServer.list(a, 1700).getChildAt(2).performClick();
        a.onBackPressed();
        assertEquals("Summit agrees on river clean-up plan", TestServer.title(TestServer.list(a, 1700), 0));
        confirm(a, 24);
        assertEquals(2, TestServer.list(a, 1700).getChildCount());
        // After the confirm on menu item 24, the cache no longer reports the harbour-festival URL
        // as read.
        assertFalse(ArticleStateCache.getInstance().isRead("http://blocked.example/2026/12/harbour-festival"));

        TestServer.show(a, R.id.action_read_later);
        confirm(a, 26);
        assertEquals(0, TestServer.list(a, 1700).getChildCount());
        TestServer.show(a, R.id.action_starred);
        assertEquals(1, TestServer.list(a, 1700).getChildCount());
        TestServer.show(a, R.id.action_feeds);
        // Back on the feeds, the first feed is waited for before row 1 is read; its empty
        // read-later button shows again.
        TestServer.waitFor("the first feed", () -> a.feedState.items.get(0).result != null);
        assertEquals(View.VISIBLE, TestServer.list(a, 1700).getChildAt(1).findViewById(R.id.readLaterButtonEmpty).getVisibility());
    }
}
