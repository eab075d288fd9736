/*
 * One Robolectric test takes the main activity through each article path in turn, reusing the same
 * activity and server, so each step depends on the list state the previous step left. Results come
 * from the WebView shadow's last loaded URL, the started chooser intent, the request counts and
 * bodies TestServer recorded, and view visibility. The fullscreen case calls the WebChromeClient
 * directly. The notification case builds a second activity from an intent, without using the list.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cache.ArticleStateCache;

/**
 * A feed row opens its article in the article view and marks it read; its share button shares it
 * and reports it to the stats server; pulling the list down reloads the feed; a blocklisted link is not
 * loaded, nor is the page before it shown; a page's fullscreen view covers the window until the
 * page leaves it; a notification's intent opens its article.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(true);
    }

    @Test
    public void rowsOpenAndShareTheirArticles() throws Exception {
        LannorioRssReaderActivity a = TestServer.startMain();
        // The share event goes to the stats server, so its address must be known before sharing.
        TestServer.waitFor("the stats server", () -> app.config.AdsConfigManager.getInstance().getStatsServer() != null);
        String link = "http://world.news.example/2026/12/summit-river-plan";

        // Row 0 is the summit article, whose link must load in the WebView and be marked read.
        TestServer.list(a, 1700).getChildAt(0).performClick();
        assertEquals(link, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.article_view).getVisibility());
        assertTrue(ArticleStateCache.getInstance().isRead(link));

        // Back closes the article view and shows the pager again.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pager).getVisibility());
        TestServer.list(a, 1700).getChildAt(0).findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent, whose text ends with the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        TestServer.waitFor("the share event", () -> {
            try {
                for (JSONObject e : TestServer.server.bodies("/as")) {
                    if ("share".equals(e.optString("action")) && link.equals(e.optString("link"))) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        a.onBackPressed();
        // Counts the /f/world fetches before the refresh so that exactly one more can be asserted.
        int fetches = TestServer.requests("/f/world");
        SwipeRefreshLayout swipe = ((ViewPager) a.findViewById(R.id.pager)).findViewWithTag(0).findViewById(R.id.swipe_up_refresh_layout);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly, as a pull would; setting refreshing first lets the wait end when the
        // reload clears it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestServer.waitFor("the reload", () -> !swipe.isRefreshing());
        assertEquals(fetches + 1, TestServer.requests("/f/world"));

        // The blocklist arrives with the remote config, so the test waits for it before opening
        // row 2.
        TestServer.waitFor("the blocklist", () -> !app.config.AdsConfigManager.getInstance().getBlacklist().isEmpty());
        TestServer.list(a, 1700).getChildAt(2).performClick();
        assertEquals("Harbour festival draws record crowds", a.getTitle().toString());
        // The title still changes to the row's headline, but the WebView loads only about:blank,
        // so neither the blocked link nor the previous page is shown.
        assertEquals("about:blank", shadowOf(a.webView).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        FrameLayout fullscreen = new FrameLayout(a);
        boolean[] hidden = {false};
        // The custom view is attached to the window's decor view; hiding it detaches the view and
        // calls the callback passed in here.
        chrome.onShowCustomView(fullscreen, () -> hidden[0] = true);
        assertSame(a.getWindow().getDecorView(), fullscreen.getParent());
        chrome.onHideCustomView();
        assertNull(fullscreen.getParent());
        assertTrue(hidden[0]);

        // A notification intent carries link, title and SOURCE extras; a new activity built from
        // it loads the link and takes the title.
        Intent notification = new Intent(a, LannorioRssReaderActivity.class).putExtra("link", "http://tech.news.example/2026/12/solar-tiles")
                .putExtra("title", "Solar roof tiles pass winter test").putExtra("SOURCE", "notification");
        LannorioRssReaderActivity opened = Robolectric.buildActivity(LannorioRssReaderActivity.class, notification).setup().get();
        assertEquals("http://tech.news.example/2026/12/solar-tiles", shadowOf(opened.webView).getLastLoadedUrl());
        assertEquals("Solar roof tiles pass winter test", opened.getTitle().toString());
    }
}
