/*
 * Shows the entries of one feed in a RecyclerView and reserves some positions for ads. The entries
 * are read on each call from the activity's feedState at feedIndex. getAdType drives two things:
 * getItemViewType, which decides whether onCreateViewHolder puts an ad container on top of the
 * card, and bindItem, which binds the entry and then asks NativeAdManager to fill that container.
 * The constructor registers the adapter with ArticleStateCache so onStateChanged can refresh rows
 * by link, and release asks the cache to drop it again.
 */
package app.feeds;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.newsengine.LannorioRssReaderActivity;

import java.util.ArrayList;

import app.analytics.NativeAdManager;
import app.cache.ArticleStateCache;
import app.config.AdsConfigManager;
import app.config.NewsItemHolder;
import app.config.NewsItemRenderer;
import app.listeners.FeedPageAdapter;
import app.listeners.FeedItemListener;
import app.model.FeedEntry;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

public class FeedAdapter extends BaseArticleAdapter implements ArticleStateCache.ArticleStateListener, FeedPageAdapter {
    private int feedIndex;
    public final NewsItemRenderer cardBinder;

    public FeedAdapter(Activity activity, int feedIndex) {
        this.feedIndex = feedIndex;
        this.activity = (LannorioRssReaderActivity) activity;
        this.cardBinder = new NewsItemRenderer(activity);
        ArticleStateCache.getInstance().addListener(this);
    }


    /**
     * Native ids are checked first, so a position found in both lists yields 1. With nativeAdIds
     * [3] and taboolaAdIds [3, 7], position 3 gives 1, position 7 gives 2 and position 5 gives 0.
     * A null or empty list never matches.
     */
    int getAdType(int position) {
        AdsConfigManager configManager = AdsConfigManager.getInstance();
        ArrayList nativeAdIds = configManager.nativeAdIds;
        if (nativeAdIds != null && nativeAdIds.size() > 0 && nativeAdIds.contains(Integer.valueOf(position))) {
            return 1;
        }
        ArrayList taboolaIds = configManager.taboolaAdIds;
        if (taboolaIds != null && taboolaIds.size() > 0 && taboolaIds.contains(Integer.valueOf(position))) {
            return 2;
        }
        return 0;
    }

    /**
     * Nothing is bound when any link from feedState down to this feed's items list is null.
     */
    public void bindItem(ArticleViewHolder holder, int position) {
        if (this.activity.feedState != null && this.activity.feedState.items.get(this.feedIndex) != null &&
                this.activity.feedState.items.get(this.feedIndex).result != null &&
                this.activity.feedState.items.get(this.feedIndex).result.items != null) {
            FeedEntry entry = (FeedEntry) this.activity.feedState.items.get(this.feedIndex).result.items.get(position);
            this.cardBinder.bindFeedItem(this.activity, this.cardBinder, holder, entry, true);
            // The ad container is hidden on every bind, so a reused card shows no stale ad until
            // requestAd fills it again.
            if (holder.nativeAdLayout != null) {
                holder.nativeAdLayout.setVisibility(View.GONE);
            }
            int i = getAdType(position);
            if (i != 0) {
                if (holder.nativeAdLayout == null) {
                    LogUtil.forceLogDebugTimed("LAYOUT", "Error ads card is null");
                }
                // The last argument is true only for positions found in taboolaAdIds. requestAd is
                // still called when the container is null, after the debug log.
                NativeAdManager.getInstance(this.activity).requestAd(this.activity, this.feedIndex, position, holder.nativeAdLayout, (i == 2));
            }
        }
    }

    public NewsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.cardBinder.inflater.inflate(this.cardBinder.itemLayout, parent, false);
        NewsItemHolder holder = new NewsItemHolder(this, view);
        // Only view type 2 gets the ad container. It is inserted at index 0, so it sits above the
        // card's own content.
        if (viewType == 2) {
            holder.nativeAdLayout = (LinearLayout)this.cardBinder.inflater.inflate(this.cardBinder.adLayout, null);
            holder.itemLayout.addView(holder.nativeAdLayout, 0);
        }
        return holder;
    }

    @Override
    public void markAsRead(int position) {
        // The position must index an entry in this feed's loaded items. The entry is converted to
        // an Article before the cache marks it read.
        ArticleStateCache.getInstance().markRead(AppUtils.toArticle((FeedEntry) this.activity.feedState.items.get(this.feedIndex).result.items.get(position)));
    }

    public String getScreenName() {
        return "single_feed";
    }

    public int getItemCount() {
        // Returns 0 until feedState holds a result with an items list for feedIndex.
        return (this.activity.feedState != null && this.activity.feedState.items.get(this.feedIndex) != null && this.activity.feedState.items.get(this.feedIndex).result != null && this.activity.feedState.items.get(this.feedIndex).result.items != null) ? this.activity.feedState.items.get(this.feedIndex).result.items.size() : 0;
    }

    public long getItemId(int position) {
        // Ids are the positions themselves, so an entry's id changes when entries shift.
        return position;
    }

    public int getItemViewType(int position) {
        // Both ad kinds map to view type 2 and plain entries to 1. In the example above, positions
        // 3 and 7 get type 2 and position 5 gets type 1.
        return (getAdType(position) == 0) ? 1 : 2;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ArticleViewHolder)viewHolder, position);
    }

    /**
     * Unlike bindItem, this checks feedIndex against the list size first. Every entry whose link
     * matches goes to notifyItemChanged.
     */
    public void onStateChanged(String link) {
        if (this.activity != null && this.activity.feedState != null && this.activity.feedState.items != null && this.feedIndex < this.activity.feedState.items.size() && this.activity.feedState.items.get(this.feedIndex) != null && this.activity.feedState.items.get(this.feedIndex).result != null && this.activity.feedState.items.get(this.feedIndex).result.items != null) {
            int i = 0;
            while (i < this.activity.feedState.items.get(this.feedIndex).result.items.size()) {
                if (((FeedEntry) this.activity.feedState.items.get(this.feedIndex).result.items.get(i)).link.equals(link))
                    notifyItemChanged(i);
                i++;
            }
        }
    }

    public void setItemListener(FeedItemListener listener) {
        this.listener = listener;
    }

    public void release() {
        // Call this when the page is discarded, so the cache no longer keeps this adapter among
        // its listeners.
        ArticleStateCache.getInstance().addListenerRemoval(this);
    }

    public boolean onCreateMenu(LannorioRssReaderActivity activity, int position, Menu menu) {
        // A single feed page adds no menu entries and handles no menu items.
        return false;
    }

    public boolean onMenuItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
        return false;
    }
}
