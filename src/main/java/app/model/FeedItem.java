/*
 * title and url are fixed; result and adapter start null and are set only after a fetch, so
 * readers have to check for null.
 */
package app.model;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One feed tab of the main screen: its title (the feed's key), the address it is fetched from,
 * and once fetched its result and the list adapter that shows it.
 */
public class FeedItem {
    public final String title;
    public final String url;
    public FeedResult result;
    public RecyclerView.Adapter adapter;

    public FeedItem(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
