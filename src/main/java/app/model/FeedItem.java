package app.model;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One feed tab of the main screen: its title, the address it is fetched from, and once fetched
 * its result and the list adapter that shows it.
 */
public class FeedItem {
    public final String key;
    public final String title;
    public final String url;
    public FeedResult result;
    public RecyclerView.Adapter adapter;

    public FeedItem(String key, String title, String url) {
        this.key = key;
        this.title = title;
        this.url = url;
    }
}
