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
import app.model.FeedItem;
import app.model.FeedItem2;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

/**
 * Shows the entries of one feed, picked by feedIndex in the activity's feedState. Ad slots go at
 * the positions listed by AdsConfigManager.
 */
public class FeedAdapter extends BaseArticleAdapter implements ArticleStateCache.ArticleStateListener, FeedPageAdapter {
    private int feedIndex;
    public final NewsItemRenderer cardBinder;

    public FeedAdapter(Activity paramActivity, int paramInt) {
        this.feedIndex = paramInt;
        this.activity = (LannorioRssReaderActivity) paramActivity;
        this.cardBinder = new NewsItemRenderer(paramActivity);
        ArticleStateCache.getInstance().addListener(this);
    }


    /**
     * Returns 1 for positions in nativeAdIds, 2 for positions in taboolaAdIds, and 0 otherwise.
     * nativeAdIds is checked first, so a position in both lists counts as 1.
     */
    int getAdType(int paramInt) {
        AdsConfigManager configManager = AdsConfigManager.getInstance();
        ArrayList nativeAdIds = configManager.nativeAdIds;
        if (nativeAdIds != null && nativeAdIds.size() > 0 && nativeAdIds.contains(Integer.valueOf(paramInt))) {
            return 1;
        }
        ArrayList taboolaIds = configManager.taboolaAdIds;
        if (taboolaIds != null && taboolaIds.size() > 0 && taboolaIds.contains(Integer.valueOf(paramInt))) {
            return 2;
        }
        return 0;
    }

    /**
     * Nothing is bound until feedState holds entries for this feed.
     */
    public void bindItem(ArticleViewHolder paramArticleViewHolder, int paramInt) {
        if (this.activity.feedState != null && ((FeedItem) this.activity.feedState.items.get(this.feedIndex)) != null &&
                ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result != null &&
                ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result.items != null) {
            FeedItem2 entry = (FeedItem2) ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result.items.get(paramInt);
            this.cardBinder.bindFeedItem(this.activity, this.cardBinder, paramArticleViewHolder, entry, true);
            // The ad layout is hidden first, so a recycled holder never shows an ad left from
            // another position.
            if (paramArticleViewHolder.nativeAdLayout != null) {
                paramArticleViewHolder.nativeAdLayout.setVisibility(View.GONE);
            }
            int i = getAdType(paramInt);
            // An ad is requested only for ad positions, and the last argument is true only for
            // type 2. A missing ad layout is logged, but the request is still made.
            if (i != 0) {
                if (paramArticleViewHolder.nativeAdLayout == null) {
                    LogUtil.forceLogDebugTimed("LAYOUT", "Error ads card is null");
                }
                NativeAdManager.getInstance(this.activity).requestAd(this.activity, this.feedIndex, paramInt, paramArticleViewHolder.nativeAdLayout, (i == 2));
            }
        }
    }

    /**
     * Only view type 2 gets the ad layout. It is inserted at index 0, so it sits above the item
     * content.
     */
    public NewsItemHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
        View view = this.cardBinder.inflater.inflate(this.cardBinder.itemLayout, paramViewGroup, false);
        NewsItemHolder holder = new NewsItemHolder(this, view);
        if (paramInt == 2) {
            holder.nativeAdLayout = (LinearLayout)this.cardBinder.inflater.inflate(this.cardBinder.adLayout, (ViewGroup) null);
            holder.itemLayout.addView((View) holder.nativeAdLayout, 0);
        }
        return holder;
    }

    @Override
    public void markAsRead(int position) {
        ArticleStateCache.getInstance().markRead(AppUtils.toArticle((FeedItem2) ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result.items.get(position)));
    }

    public String getScreenName() {
        return "single_feed";
    }

    /**
     * This is 0 until feedState, the feed item, its feed and its entries are all present.
     */
    public int getItemCount() {
        return (this.activity.feedState != null && ((FeedItem) this.activity.feedState.items.get(this.feedIndex)) != null && ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result != null && ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result.items != null) ? ((FeedItem) this.activity.feedState.items.get(this.feedIndex)).result.items.size() : 0;
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    /**
     * Every ad position, of either kind, maps to view type 2 and so gets a holder with an ad
     * layout. All other positions map to 1.
     */
    public int getItemViewType(int paramInt) {
        return (getAdType(paramInt) == 0) ? 1 : 2;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int paramInt) {
        bindItem((ArticleViewHolder)viewHolder, paramInt);
    }

    /**
     * Unlike bindItem, this checks feedIndex against the list size first. Every entry whose link
     * matches goes to notifyItemChanged.
     */
    public void onStateChanged(String link) {
        if (this.activity != null && this.activity.feedState != null && this.activity.feedState.items != null && this.feedIndex < this.activity.feedState.items.size() && this.activity.feedState.items.get(this.feedIndex) != null && ((FeedItem)this.activity.feedState.items.get(this.feedIndex)).result != null && ((FeedItem)this.activity.feedState.items.get(this.feedIndex)).result.items != null) {
            int i = 0;
            while (i < ((FeedItem)this.activity.feedState.items.get(this.feedIndex)).result.items.size()) {
                if (((FeedItem2) ((FeedItem)this.activity.feedState.items.get(this.feedIndex)).result.items.get(i)).link.equals(link))
                    notifyItemChanged(i);
                i++;
            }
        }
    }

    public void setItemListener(FeedItemListener parm1) {
        this.listener = parm1;
    }

    /**
     * This pairs with addListener in the constructor.
     */
    public void release() {
        ArticleStateCache.getInstance().addListenerRemoval(this);
    }

    public boolean onCreateMenu(LannorioRssReaderActivity paramActivity, int paramInt, Menu paramMenu) {
        return false;
    }

    public boolean onMenuItemSelected(LannorioRssReaderActivity paramActivity, MenuItem paramMenuItem) {
        return false;
    }
}
