package app.feeds;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.FeedItemHost;
import app.cache.ArticleStateCache;

import it.lannorio.newsengine.LannorioRssReaderActivity;

import app.listeners.FeedItemListener;

/**
 * This is the shared base for article lists. No constructor sets activity or listener, so each
 * subclass must assign them itself.
 */
public abstract class BaseArticleAdapter extends RecyclerView.Adapter implements FeedItemHost,
        ArticleStateCache.ArticleStateListener {
    public LannorioRssReaderActivity activity;
    public FeedItemListener listener;

    /**
     * Saved lists hold articles that are already read, so only a feed marks its row.
     */
    @Override
    public void markAsRead(int position) {
    }
}
