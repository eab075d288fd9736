/*
 * Provides the single history page: a list backed by a HistoryAdapter, an empty-state label and
 * icon shown when no reads are recorded, and an overflow action that clears history. Each page
 * build asks the cache to drop the previous HistoryAdapter and then makes a new one. A data
 * observer switches between the list and the empty state on every full refresh. Clearing first
 * asks for confirmation, then removes every entry that is neither starred nor marked read later,
 * and reloads the adapter. progressBar, recyclerView and historyAdapter are reset on each
 * instantiateItem and used afterwards by the menu action and the callbacks.
 */
package app.feeds;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import app.cache.ArticleStateCache;
import app.feeds2.AppUtils;
import app.listeners.FeedPageAdapter;
import app.readitem.ReadItem;

public class HistoryPagerAdapter extends PagerAdapter implements FeedPageAdapter {
    private final LannorioRssReaderActivity activity;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;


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
        return "history";
    }

    public boolean onMenuItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            // Item 24 is the clear-history entry added in onCreateMenu; any other id returns
            // false.
            case 24:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.MenuClearHistoryDialogTitle).setMessage(activity.getString(R.string.MenuClearHistoryMessage)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A separate database instance is opened for the clear and closed
                                // once its single pass is done.
                                Realm realm = ReadItem.openRealm();
                                if (realm != null) {
                                    // Fetches every stored entry asynchronously; the removal work
                                    // runs in the change listener once results arrive.
                                    final RealmResults<ReadItem> results = realm.where(ReadItem.class).findAllAsync();
                                    final ArticleStateCache cache = ArticleStateCache.getInstance();
                                    results.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItem>>() {
                                        @Override
                                        public void onChange(RealmResults<ReadItem> articles, OrderedCollectionChangeSet changes) {
                                            onResults(articles, changes);
                                        }

                                        public void onResults(RealmResults<ReadItem> items, OrderedCollectionChangeSet changes) {


                                            // One transaction covers all removals. It is committed
                                            // only if at least one entry was removed, and
                                            // cancelled otherwise. For example, with three entries
                                            // of which one is starred, two are removed and the
                                            // transaction commits.
                                            realm.beginTransaction();
                                            boolean action = false;
                                            for (ReadItem item : items) {
                                                // A null flag counts as not set.
                                                boolean starred = item.getStarred() == null ? false : item.getStarred();
                                                boolean readLater = item.getReadLater() == null ? false : item.getReadLater();
                                                if (!starred && !readLater) {
                                                    // Keep starred and read-later entries
                                                    cache.removeArticle(item);
                                                    action = true;
                                                }
                                            }
                                            if (action) {
                                                realm.commitTransaction();
                                            } else {
                                                realm.cancelTransaction();
                                            }
                                            // The toast appears whether or not anything was
                                            // removed.
                                            Toast.makeText(activity, R.string.MenuClearHistoryToastDone, Toast.LENGTH_LONG).show();
                                            // Reloading makes the shown adapter open a fresh
                                            // query, so the removed rows disappear.
                                            historyAdapter.reloadHistory();
                                            // Removing this listener before closing makes the
                                            // clear run only once; otherwise a later change to the
                                            // results would run it again.
                                            results.removeChangeListener(this);
                                            realm.close();
                                        }
                                    });

                                }

                            }
                        }).setNegativeButton(android.R.string.no, null);
                builder.show();

                return true;
        }
        return false;
    }


    /**
     * Asks the cache to detach the current HistoryAdapter; before any page is built there is
     * nothing to detach.
     */
    public void release() {
        if (this.historyAdapter != null) {
            ArticleStateCache.getInstance().addListenerRemoval(this.historyAdapter);
        }
    }

    public HistoryPagerAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 1; // history is one page
    }

    public boolean onCreateMenu(LannorioRssReaderActivity activity, int position, Menu menu) {
        if (position != 0) {
            return false;
        }
        // Item 24 matches the case handled in onMenuItemSelected, and SHOW_AS_ACTION_NEVER keeps
        // it in the overflow menu.
        menu.add(0, 24, 0, R.string.MenuClearHistory).setIcon(AppUtils.getThemeResourceId(activity, R.attr.mytheme_drawable_icon_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return false;
    }

    public CharSequence getPageTitle(int position) {
        return this.activity.getString(R.string.navigation_history);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with the container for its layout params but not attached; it is added once
        // everything is wired up.
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.single_feed, container, false);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_up_refresh_layout);
        swipeRefreshLayout.setEnabled(false); // history does not refresh
        progressBar = view.findViewById(R.id.progressBar);
        final TextView emptyText = view.findViewById(R.id.textLabel);
        final ImageView emptyIcon = view.findViewById(R.id.iconLabel);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Records the furthest fully visible row under the fixed key history_screen, and only ever
        // raises it: a stored 10 stays when the last fully visible row is 6.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // remember the furthest fully visible history item
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView != null && recyclerView.getLayoutManager() != null) {
                    Integer cachedPos = activity.cachedItems.get("history_screen");
                    if (cachedPos == null || cachedPos < ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                        activity.cachedItems.put("history_screen", ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition());

                    }
                }
            }
        });
        // A new adapter is made for every page build. Its constructor logs the history event and
        // registers with the cache, where it takes the place of the previous page's adapter.
        release();
        this.historyAdapter = new HistoryAdapter(activity);
        // Only full refreshes reach onChanged; single-row updates from onStateChanged go to other
        // observer methods and leave the empty state as it is. The first call, from the query's
        // first delivery, also hides the spinner.
        historyAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (historyAdapter.getItemCount() == 0) {
                    emptyText.setText(R.string.No_Articles_ReadYet);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyIcon.setImageResource(R.drawable.ic_baseline_history_24);
                    emptyIcon.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE); // hiding empty listview
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE); // hiding empty text
                    emptyIcon.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
            }
        });
        recyclerView.setAdapter(historyAdapter);
        container.addView(view);
        return view;
    }
}
