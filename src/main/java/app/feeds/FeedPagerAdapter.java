/*
 * Builds one swipeable page per feed in the activity's feed list. Each page is a list of articles
 * with a progress bar, a status label, a refresh button and pull-to-refresh. A page reuses the
 * feed's stored adapter when it already has results. Otherwise it submits a FeedFetchTask to the
 * shared executor with the feed's url, its position and the activity's handler, and leaves the
 * spinner showing. Scroll and layout callbacks record the furthest fully visible row for each feed
 * title in the activity's cachedItems map.
 */
package app.feeds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.listeners.FeedItemListener;
import app.listeners.FeedPageAdapter;
import app.listeners.LayoutCompletedListener;
import app.model.FeedItem;
import news.feed.FeedFetchTask;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.PreCachingLayoutManager;
import it.lannorio.newsengine.R;

import java.util.Iterator;

public class FeedPagerAdapter extends PagerAdapter implements app.listeners.FeedPageAdapter {
    private LannorioRssReaderActivity activity;
    private LayoutInflater inflater;

    /**
     * Each page is keyed by the root view that instantiateItem returns, so a view matches only
     * itself.
     */
    @Override
    public boolean isViewFromObject(View container, Object object) {
        return container == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    @Override
    public String getScreenName() {
        return "main_screen";
    }

    /**
     * Walks every feed and releases the adapters that are also FeedPageAdapters; a null or other
     * adapter fails the instanceof test and is skipped.
     */
    public void release() {
        Iterator it = this.activity.feedState.items.iterator();

        while (it.hasNext()) {
            FeedItem item = (FeedItem) it.next();

            if (item.adapter instanceof FeedPageAdapter) {
                ((FeedPageAdapter) item.adapter).release();
            }
        }

    }


    public FeedPagerAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public boolean onMenuItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
        // Feed pages handle no menu actions, so every item returns false.
        return false;
    }

    @Override
    public int getCount() {
        // With no feed list yet, the pager reports zero pages.
        if (activity.feedState.items != null) {
            return activity.feedState.items.size();

        } else {
            return 0;
        }
    }

    public boolean onCreateMenu(LannorioRssReaderActivity activity, int position, Menu menu) {

        // Only the first page adds the jump-to action, as menu item 14, and the method returns
        // false either way.
        if (position != 0) {
            return false;
        }


        menu.add(0, 14, 0, R.string.MenuJumpTo).setIcon(AppUtils.getThemeResourceId(activity, R.attr.mytheme_drawable_icon_jump_to)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (activity != null && activity.feedState != null && activity.feedState.items != null) {

            // The index is checked against the list size and the entry is checked for null; any
            // miss returns the literal title ERROR instead of throwing.
            if (position < activity.feedState.items.size()
                    && activity.feedState.items.get(position) != null)
                return activity.feedState.items.get(position).title;
        }
        return "ERROR";
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; it is added to the container only at the end, after all
        // wiring is done.
        View view = inflater.inflate(R.layout.single_feed, null);
        RecyclerView list = view.findViewById(R.id.list);
        PreCachingLayoutManager manager = new PreCachingLayoutManager(this.activity);
        list.setLayoutManager(manager);
        // Stores the largest fully visible position seen so far under this feed's title, and only
        // once scrolling stops. For example, with 5 stored and row 8 now last fully visible, 8 is
        // stored; scrolling back so row 3 is last leaves 8. The title is read from the feed list
        // each time, using the position captured when the page was built.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // remember the furthest fully visible item of this feed
                if (newState == RecyclerView.SCROLL_STATE_IDLE && list != null && list.getLayoutManager() != null) {
                    Integer cachedPos = activity.cachedItems.get(activity.feedState.items.get(position).title);
                    if (cachedPos == null || cachedPos < ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                        activity.cachedItems.put(activity.feedState.items.get(position).title, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());

                    }
                }
            }
        });
        // Does the same high-water update after each layout pass, so rows seen without any
        // scrolling, such as the first screenful, are recorded too.
        manager.setLayoutCompletedListener(new LayoutCompletedListener() {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                Integer cachedPos = activity.cachedItems.get(activity.feedState.items.get(position).title);
                if (cachedPos == null || cachedPos < manager.findLastCompletelyVisibleItemPosition()) {
                    activity.cachedItems.put(activity.feedState.items.get(position).title, manager.findLastCompletelyVisibleItemPosition());

                }
            }
        });

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final TextView label = view.findViewById(R.id.textLabel);
        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_up_refresh_layout);
        Button refreshButton = view.findViewById(R.id.refreshButton);

        // Offline, the list is hidden and only the label and refresh button show; no fetch starts
        // until the button is tapped.
        if (AppUtils.isNetworkUnavailable(activity)) {
            // none - show error
            label.setText(R.string.network_error);
            label.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            list.setVisibility(View.GONE);

            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedItem item = activity.feedState.items.get(position);
                    // Queues a fetch for this feed on the shared executor, passing the swipe
                    // layout along, then clears the list and shows the spinner.
                    AdsConfigManager.getInstance().getExecutor().submit(new FeedFetchTask(activity.feedState.items.get(position).url,
                            activity, position, activity.getString(R.string.FeedError), swipeRefreshLayout, activity.feedHandler));
                    progressBar.setVisibility(View.VISIBLE);
                    list.setAdapter(null);
                }

            });

        } else {
            // show list
            label.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);

            FeedItem item = activity.feedState.items.get(position);
            // The stored adapter is reused only when the feed already holds at least one fetched
            // article; a missing or empty result starts a fresh fetch instead.
            if (item.adapter != null && item.result != null && item.result.items != null && item.result.items.size() > 0) {
                list.setAdapter(item.adapter);
                ((BaseArticleAdapter) list.getAdapter()).setItemListener(new FeedItemListener() {
                    @Override
                    public void onItemClick(View view, int itemPosition) {
                        activity.shareFeedItem(position, itemPosition);
                    }

                    @Override
                    public void onItemLongClick(View view, int itemPosition) {
                        activity.openFeedItem(position, itemPosition);
                    }

                    @Override
                    public void onOpenClick(int itemPosition) {
                        activity.openFeedItem(position, itemPosition);
                    }
                    @Override
                    public void onItemOpen(int itemPosition) {
                        activity.shareFeedItem(position, itemPosition);
                    }

                    @Override
                    public void onFavoriteChanged(int itemPosition, boolean set) {
                        activity.toggleFavoriteItem(position, itemPosition, set);
                    }

                    @Override
                    public void onReadLaterChanged(int itemPosition, boolean set) {
                        activity.toggleReadLaterItem(position, itemPosition, set);
                    }
                });
                progressBar.setVisibility(View.GONE);
            } else {
                AdsConfigManager.getInstance().getExecutor().submit(new FeedFetchTask(activity.feedState.items.get(position).url,
                        activity, position, activity.getString(R.string.FeedError), null, activity.feedHandler));
                list.setAdapter(null);
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        // Pull-to-refresh queues the same fetch for this feed whether the page was built online or
        // offline.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FeedItem item = activity.feedState.items.get(position);
                AdsConfigManager.getInstance().getExecutor().submit(new FeedFetchTask(activity.feedState.items.get(position).url,
                        activity, position, activity.getString(R.string.FeedError), swipeRefreshLayout, activity.feedHandler));
            }
        });
        view.setTag(position);
        container.addView(view);

        return view;
    }

}
