package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starring and saving for later from a feed row show up in Starred and Read later, an opened
 * article in History; clearing History and Read later empties them but keeps Starred.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    static RecyclerView list(LannorioRssReaderActivity a) {
        ViewPager pager = a.findViewById(R.id.pager);
        View page = pager.getVisibility() != View.VISIBLE ? null
                : pager.findViewWithTag(pager.getCurrentItem()) != null ? pager.findViewWithTag(pager.getCurrentItem()) : pager.getChildAt(0);
        RecyclerView list = page == null ? a.findViewById(R.id.starred_list) : page.findViewById(R.id.list);
        TestServer.waitFor("the list", () -> true);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1700);
        return list;
    }

    static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.itemTitle)).getText().toString();
    }

    static void show(LannorioRssReaderActivity a, int menuItem) {
        shadowOf(a).clickMenuItem(menuItem);
        TestServer.waitFor("the list", () -> true);
    }

    static void confirm(LannorioRssReaderActivity a, int menuItem) {
        shadowOf(a).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor("the clearing", () -> true);
    }

    @Test
    public void savedArticlesShowInTheirLists() {
        LannorioRssReaderActivity a = TestServer.startMain();
        list(a).getChildAt(0).findViewById(R.id.starButtonEmpty).performClick();
        list(a).getChildAt(1).findViewById(R.id.readLaterButtonEmpty).performClick();
        list(a).getChildAt(2).performClick();
        a.onBackPressed();

        show(a, R.id.action_starred);
        assertEquals(1, list(a).getChildCount());
        assertEquals("Summit agrees on river clean-up plan", title(list(a), 0));
        assertEquals("World", ((TextView) list(a).getChildAt(0).findViewById(R.id.itemCategory)).getText().toString());

        show(a, R.id.action_read_later);
        assertEquals(1, list(a).getChildCount());
        assertEquals("Night trains return to the northern line", title(list(a), 0));

        show(a, R.id.action_history);
        assertEquals(3, list(a).getChildCount());
        assertEquals("Harbour festival draws record crowds", title(list(a), 0));
        confirm(a, 24);
        assertEquals(2, list(a).getChildCount());

        show(a, R.id.action_read_later);
        confirm(a, 26);
        assertEquals(0, list(a).getChildCount());
        show(a, R.id.action_starred);
        assertEquals(1, list(a).getChildCount());
    }
}
