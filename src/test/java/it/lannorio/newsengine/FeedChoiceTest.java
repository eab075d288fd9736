/*
 * Drives the three screens that change which feeds are enabled, then checks the comma-separated
 * EnabledFEEDS preference and the main screen's tabs after each one. The three changes are
 * reordering by drag, adding a feed from a filtered group list, and picking a language. A single
 * test runs these steps in order on shared state. Each expected string starts from the previous
 * step's result, so dropping or reordering a step changes what later steps expect. The server is
 * started in @BeforeClass so its proxy settings exist before the Application starts.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.config.AdsConfigManager;
import it.lannorio.Country.CountryFeedListActivity;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.alsavio.FeedsOrderActivity;
import locale.CountryListAdapter;

/**
 * Feed order, adding feeds and the language choice: each changes the enabled feeds, and the main
 * screen follows. On the first start the language choice cannot be left with Back.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedChoiceTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    /**
     * Sends one touch at x=10 and the given y, with the down time and event time both set to now;
     * a drag is three calls, DOWN then MOVE then UP, at growing y.
     */
    static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /**
     * Joins the main screen's feed titles in list order with commas, the same shape as
     * EnabledFEEDS, so the two can be compared; an empty list gives an empty string.
     */
    static String tabs(LannorioRssReaderActivity a) {
        StringBuilder s = new StringBuilder();
        // The comma is added only once s already holds text, so there is never a leading
        // separator.
        a.feedState.items.forEach(f -> s.append(s.length() == 0 ? "" : ",").append(f.title));
        return s.toString();
    }

    @Test
    public void choicesChangeTheEnabledFeeds() {
        LannorioRssReaderActivity main = TestServer.startMain();
        SharedPreferences prefs = AdsConfigManager.getInstance().getPreferences(main);
        // startMain reset the feeds to the English defaults, so the order starts as
        // World,Tech,Science.
        assertEquals("World,Tech,Science", prefs.getString("EnabledFEEDS", ""));

        ActivityController<FeedsOrderActivity> order = Robolectric.buildActivity(FeedsOrderActivity.class).setup();
        ListView list = order.get().findViewById(R.id.dslv);
        // The list has no children until laid out; 1500 px of height leaves room for all three
        // rows.
        TestServer.layout(list, 1500);
        float rowHeight = list.getChildAt(0).getHeight();
        // Pressing at h/2 (middle of row 0) and releasing at 1.5h (middle of row 1) drags the
        // first feed down one row, so World and Tech swap.
        touch(list, MotionEvent.ACTION_DOWN, rowHeight / 2);
        touch(list, MotionEvent.ACTION_MOVE, rowHeight * 1.5f);
        touch(list, MotionEvent.ACTION_UP, rowHeight * 1.5f);
        // The stored order is checked only after finish and pause have run.
        order.get().finish();
        order.pause();
        assertEquals("Tech,World,Science", prefs.getString("EnabledFEEDS", ""));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Handing result code 4 back for the settings launch is what the test uses to make the
        // main screen re-read its tabs.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 4, null);
        assertEquals("Tech,World,Science", tabs(main));

        CountryFeedListActivity add = Robolectric.buildActivity(CountryFeedListActivity.class).setup().get();
        ExpandableListView groups = add.findViewById(R.id.lvExp);
        CountryListAdapter adapter = (CountryListAdapter) groups.getExpandableListAdapter();
        // Filtering by "sport" leaves group 0 with no children and group 1 with one; clicking that
        // child appends Sport to the end of the enabled list.
        adapter.filter("sport");
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        adapter.getChildView(1, 0, true, null, groups).performClick();
        assertEquals("Tech,World,Science,Sport", prefs.getString("EnabledFEEDS", ""));

        ActivityController<CountrySelectActivity> reset = Robolectric.buildActivity(CountrySelectActivity.class).setup();
        ListView languages = reset.get().findViewById(R.id.countryListView);
        TestServer.layout(languages, 1500);
        // Clicks the second language row (position 1), then accepts the confirm dialog with its
        // positive button.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true still idles the main looper once, which lets the posted
        // reset run before the checks.
        TestServer.waitFor("the reset", () -> true);
        assertEquals("Mondo,Sport", prefs.getString("EnabledFEEDS", ""));
        assertEquals(10, shadowOf(reset.get()).getResultCode());

        // With firstTime and expected_locale set, Back is ignored: the activity keeps running and
        // its list still holds two languages.
        Intent first = new Intent().putExtra("firstTime", true).putExtra("expected_locale", "it");
        CountrySelectActivity firstRun = Robolectric.buildActivity(CountrySelectActivity.class, first).setup().get();
        firstRun.onBackPressed();
        assertFalse(firstRun.isFinishing());
        assertEquals(2, ((ListView) firstRun.findViewById(R.id.countryListView)).getAdapter().getCount());
    }
}
