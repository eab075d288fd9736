/*
 * Supplies the single pager page for the read-later screen. instantiateItem inflates the shared
 * feed layout and wires a RecyclerView to a new ReadLaterAdapter. It watches that adapter to
 * switch between the list and an empty-state label and icon. A scroll listener records how deep
 * the user scrolled in the activity's cachedItems map. The options menu adds one clear action,
 * which after confirmation edits the stored items in a Realm transaction and reloads the adapter.
 * release must be called when the page goes away so the adapter leaves ArticleStateCache's
 * listeners.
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

import java.util.Date;

import app.cache.ArticleStateCache;
import app.feeds2.AppUtils;
import app.readitem.ReadItem;
import app.listeners.FeedPageAdapter;

public class ReadLaterPagerAdapter extends PagerAdapter implements FeedPageAdapter {
    private final LannorioRssReaderActivity activity;
    /**
     * A new adapter is created on each instantiateItem call. release and the clear action act on
     * the latest one.
     */
    private ReadLaterAdapter adapter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    public ReadLaterPagerAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;
    }

    public void release() {
        // There is nothing to remove when no page has been built yet.
        if (this.adapter != null) {
            ArticleStateCache.getInstance().addListenerRemoval(this.adapter);
        }
    }

    public void destroyItem(ViewGroup parent, int position, Object object) {
        // The object is the page view returned by instantiateItem, so it is removed directly.
        parent.removeView((View)object);
    }

    public int getCount() {
        // The read-later screen always has exactly one page.
        return 1;
    }

    public CharSequence getPageTitle(int position) {
        return this.activity.getString(R.string.navigation_read_later);
    }

    public String getScreenName() {
        return "read_later";
    }

    public Object instantiateItem(ViewGroup container, int position) {
        final View result = (ViewGroup) LayoutInflater.from(this.activity).inflate(R.layout.single_feed, container,false);
        ((SwipeRefreshLayout) result.findViewById(R.id.swipe_up_refresh_layout)).setEnabled(false);
        // The layout's pull-to-refresh is disabled, so the list changes only through the adapter's
        // query.
        this.progressBar = (ProgressBar)result.findViewById(R.id.progressBar);
        final TextView textLabel = (TextView)result.findViewById(R.id.textLabel);
        final ImageView iconLabel = (ImageView)result.findViewById(R.id.iconLabel);
        this.recyclerView = (RecyclerView)result.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        // When scrolling comes to rest, this stores the furthest fully visible position in
        // cachedItems under "readlater_screen". The stored value only grows: with 5 cached,
        // reaching 3 keeps 5, and reaching 8 stores 8.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()  {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && ReadLaterPagerAdapter.this.recyclerView != null && ReadLaterPagerAdapter.this.recyclerView.getLayoutManager() != null) {
                    Integer cachedValue = ReadLaterPagerAdapter.this.activity.cachedItems.get("readlater_screen");
                    if (cachedValue == null || cachedValue < ((LinearLayoutManager)ReadLaterPagerAdapter.this.recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                        ReadLaterPagerAdapter.this.activity.cachedItems.put("readlater_screen", Integer.valueOf(((LinearLayoutManager)ReadLaterPagerAdapter.this.recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()));
                    }
                }
            }
        });
        // Constructing the adapter starts its query and registers it with ArticleStateCache.
        // release undoes that registration.
        this.adapter = new ReadLaterAdapter(this.activity);
        // onChanged fires for whole-list notifications. ReadLaterAdapter sends these on each query
        // result and at the start of reloadItems when results were loaded. Item-level updates from
        // onStateChanged do not reach it. With 0 items the empty label and notebook icon replace
        // the list, so a reload briefly shows the empty state until results return. The progress
        // bar is hidden on every call.
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                if (ReadLaterPagerAdapter.this.adapter.getItemCount() == 0) {
                    textLabel.setText(R.string.No_Articles_ReadLater);
                    textLabel.setVisibility(View.VISIBLE);
                    iconLabel.setImageResource(R.drawable.ic_icon_notebook_full);
                    iconLabel.setVisibility(View.VISIBLE);
                    ReadLaterPagerAdapter.this.recyclerView.setVisibility(View.GONE);
                } else {
                    ReadLaterPagerAdapter.this.recyclerView.setVisibility(View.VISIBLE);
                    textLabel.setVisibility(View.GONE);
                    iconLabel.setVisibility(View.GONE);
                }
                ReadLaterPagerAdapter.this.progressBar.setVisibility(View.GONE);
            }
        });
        // The observer is attached before setAdapter. The query's results arrive later through the
        // adapter's Realm listener, so they reach the observer.
        this.recyclerView.setAdapter(this.adapter);
        // The page must add itself to the container. The returned view is what isViewFromObject
        // compares against.
        container.addView(result);
        return result;
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public boolean onMenuItemSelected(final LannorioRssReaderActivity activity, MenuItem item) {
        // 26 must match the item id added in onCreateMenu.
        if (item.getItemId() != 26) {
            return false;
        }

        // Asks for confirmation before clearing the read-later list
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.MenuClearReadLaterDialogTitle).setMessage(activity.getString(R.string.MenuClearReadLaterMessage))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clearing deletes no rows. Read-later items lose their mark, and items whose
                // lastReadLater is after the cutoff have it moved back to the cutoff. Items with
                // no lastReadLater keep it unset.
                final Realm realm = ReadItem.openRealm();
                if (realm != null) {
                    // All stored items are loaded, because rows matched only through lastReadLater
                    // need their time moved back as well.
                    final RealmResults items = realm.where(ReadItem.class).findAllAsync();
                    final ArticleStateCache cache = ArticleStateCache.getInstance();
                    // The listener handles the first result and removes itself at the end, so each
                    // confirmation clears the list once.
                    items.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults>() {
                        public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {
                            Date cutoff = ReadLaterAdapter.twoHoursAgo();
                            boolean changed = false;
                            // The transaction is committed only when some row changed and is
                            // cancelled otherwise. The cache's bookmark state is cleared only
                            // after a commit.
                            realm.beginTransaction();
                            for (ReadItem cur : (Iterable<ReadItem>) results) {
                                if (cur.getReadLater() != null) {
                                    boolean readLater = cur.getReadLater().booleanValue();
                                    if (readLater) {
                                        cur.setReadLater(false);
                                        changed = true;
                                    }
                                }
                                // Moving lastReadLater back to the cutoff drops the row from the
                                // reloaded list. With a cutoff of 10:00, an item at 11:30 becomes
                                // 10:00. The reload computes a cutoff at or after 10:00, and
                                // greaterThan does not pass an equal value.
                                if (cur.getLastReadLater() != null && cur.getLastReadLater().after(cutoff)) {
                                    cur.setLastReadLater(cutoff);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                realm.commitTransaction();
                                cache.clearBookmarked();
                            } else {
                                realm.cancelTransaction();
                            }
                            // The toast and the reload run whether or not anything changed.
                            Toast.makeText(activity, R.string.MenuClearReadLaterToastDone, Toast.LENGTH_LONG).show();
                            ReadLaterPagerAdapter.this.adapter.reloadItems();
                            items.removeChangeListener(this);
                        }
                    });
                }
            }
        }).setNegativeButton(android.R.string.no, null).show();
        // The item counts as handled as soon as the dialog is shown. Choosing no only dismisses
        // the dialog.
        return true;
    }

    /**
     * The clear item is added only when position is 0, under the id that onMenuItemSelected
     * checks.
     */
    public boolean onCreateMenu(LannorioRssReaderActivity activity, int position, Menu menu) {
        if (position != 0) {
            return false;
        }
        menu.add(0, 26, 0, R.string.MenuClearReadLater).setIcon(AppUtils.getThemeResourceId(activity, R.attr.mytheme_drawable_icon_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return false;
    }

}
