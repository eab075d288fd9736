/*
 * The host activity and page position are passed into each menu call, so implementers need not
 * keep them; release lets the page drop its listeners.
 */
package app.listeners;

import android.view.Menu;
import android.view.MenuItem;

import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * A page of the main screen: its screen name, its menu items and the release of its listeners.
 */
public interface FeedPageAdapter {
    String getScreenName();

    boolean onCreateMenu(LannorioRssReaderActivity activity, int position, Menu menu);

    boolean onMenuItemSelected(LannorioRssReaderActivity activity, MenuItem item);

    void release();
}
