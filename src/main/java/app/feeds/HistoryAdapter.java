/*
 * Lists the articles recorded as read, newest first, from an asynchronous database query whose
 * results replace the shown list on every change. Taps, long presses and the star and read-later
 * toggles turn the stored entry into an Article. They then hand it to the activity or to the
 * shared ArticleStateCache, and saves also log analytics events. The adapter registers with that
 * cache when built and redraws rows whose link matches a changed state. reloadHistory owns the
 * database instance: it closes the previous one before opening the next, so only the latest query
 * drives the list.
 */
package app.feeds;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AppServices;
import app.cache.ArticleStateCache;
import app.config.NewsItemHolder;
import app.config.NewsItemRenderer;
import app.feeds2.AppUtils;
import app.listeners.FeedItemListener;
import app.model.Article;
import app.readitem.ReadItem;

public class HistoryAdapter extends BaseArticleAdapter implements ArticleStateCache.ArticleStateListener, FeedItemListener {
    private final int imageWidth;
    private final NewsItemRenderer rowBinder;
    /**
     * Live results last delivered by the query. It is null until the first delivery and again
     * after a reload, and while null the list count is zero.
     */
    private RealmResults<ReadItem> history;
    private Realm realm;
    /**
     * The pending query whose listener fills history; it is kept together with realm so both can
     * be released on the next reload.
     */
    private RealmResults<ReadItem> results;
    private float touchOffset = -1;

    @Override
    public void onStateChanged(String date) {
        // With no list yet, no single row can be matched, so the whole list is refreshed.
        if (this.history == null) {
            this.notifyDataSetChanged();
            return;
        }

        // Every row whose link equals the given string is redrawn, so duplicate entries for one
        // link each get redrawn; rows without a link never match.
        for (int i = 0; i < this.history.size(); i++) {

            ReadItem item = this.history.get(i);

            if (item == null || item.getLink() == null) {
                continue;
            }

            if (item.getLink().equals(date)) {
                notifyItemChanged(i);
            }

        }
    }

    @Override
    public void onItemClick(View view, int position) {
        onItemOpen(position);
    }

    @Override
    public void onItemOpen(int position) {
        // Positions at or past the end are ignored, which covers rows removed since the view was
        // bound.
        if (history != null && history.size() > position) {
            ReadItem item = history.get(position);
            if(item!= null)
            activity.shareArticle(item.getTitle(), item.getLink(), "history", position, false);
        }
    }
    @Override
    public void onItemLongClick(View view, int position) {
        onOpenClick(position);
    }

    @Override
    public void onReadLaterChanged(int position, boolean setReadLater) {
        if (history != null && history.size() > position) {
            ArticleStateCache cache = ArticleStateCache.getInstance();
            Article article = AppUtils.toArticle(history.get(position));

            boolean result;
            if (setReadLater) {
                result = cache.saveBookmarked(article, Boolean.TRUE);
            } else {
                result = cache.saveBookmarked(article, Boolean.FALSE);
            }
            this.activity.notifyReadLaterChanged(setReadLater, result);
            JSONObject params = new JSONObject();
            // A JSON error, or a null met while building the event (such as a null article), is
            // printed and dropped. By then the cache update and the activity notice have already
            // happened.
            try {
                params.put("article_title", article.title).put("sponsored", false).put("browsed_from", "history").put("source", article.source).put("unmark", !setReadLater);
                // The depth is added only for a non-negative position.
                if (position > -1) {
                    params.put("browse_depth", position);
                }
                AppServices.logRemoteEvent(this.activity, "article:saved_to_read_later", params);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpenClick(int position) {
        if (history != null && history.size() > position) {
            Article article = AppUtils.toArticle(history.get(position));
            activity.openNewsItem(article);
        }
    }

    @Override
    public void onFavoriteChanged(int position, boolean setFavorite) {
        if (history != null && history.size() > position) {
            ArticleStateCache cache = ArticleStateCache.getInstance();
            Article article = AppUtils.toArticle(history.get(position));

            if(article != null) {
                boolean result;
                if (setFavorite) {
                    result = cache.saveStarred(article, Boolean.TRUE);
                } else {
                    result = cache.saveStarred(article, Boolean.FALSE);
                }

                this.activity.notifyFavoriteChanged(setFavorite, result);
                JSONObject params = new JSONObject();
                try {
                    params.put("article_title", article.title).put("sponsored", false).put("browsed_from", "history").put("source", article.source).put("from_menu", false).put("unmark", !setFavorite);
                    if (position > -1) {
                        params.put("browse_depth", position);
                    }
                    AppServices.logRemoteEvent(this.activity, "article:saved_to_favorites", params);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else{
                // A null article is reported as a failure, without touching the cache and without
                // logging an event.
                activity.notifyFavoriteChanged(setFavorite, true);
            }
        }
    }

    /**
     * Starts the history query at once, so rows arrive later through the change listener. The
     * constructor also logs the history_screen event every time an adapter is built, and the
     * adapter serves as its own item listener until setItemListener replaces it.
     */
    public HistoryAdapter(Activity activity) {
        // The activity passed in must be a LannorioRssReaderActivity, or this cast throws.
        this.activity = (LannorioRssReaderActivity) activity;
        this.rowBinder = new NewsItemRenderer(activity);
        AppServices.getInstance(activity).logEvent(activity, "history_screen", null);
        this.reloadHistory();

        this.imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);

        ArticleStateCache cache = ArticleStateCache.getInstance();
        // From here on, each state change in the cache calls onStateChanged until
        // HistoryPagerAdapter.release asks for this adapter's removal.
        cache.addListener(this);

        this.listener = this;
    }

    public void reloadHistory() {
        // An existing list is dropped first, so the screen shows empty until the new query
        // delivers.
        if (history != null) {
            history = null;
            notifyDataSetChanged();
        }

        // The previous query stops listening and its instance is closed before a new one opens.
        if (results != null) {
            results.removeAllChangeListeners();
            realm.close();
            results = null;
        }

        realm = ReadItem.openRealm();
        if (realm != null) {

            // Sorted on ts in descending order, so the most recent read is row 0; findAllAsync
            // returns at once and fills in later.
            results = realm.where(ReadItem.class).sort("ts", Sort.DESCENDING).findAllAsync();

            results.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItem>>() {
                @Override
                public void onChange(RealmResults<ReadItem> readItems, OrderedCollectionChangeSet changes) {
                    onHistoryChanged(readItems, changes);
                }

                public void onHistoryChanged(RealmResults<ReadItem> items, OrderedCollectionChangeSet changes) {

                    // Every change is shown, a re-read entry moving to the top as well as a new one.
                    history = items;
                    notifyDataSetChanged();
                }

            });

        }

    }

    public void bindArticle(ArticleViewHolder holder, final int position) {
        // Out-of-range positions and missing entries leave the row as it was.
        if (history == null || history.size() <= position) {
            return;
        }

        final ReadItem item = history.get(position);
        if(item == null) {
            return;
        }

        this.rowBinder.bindNewsItem(activity, this.rowBinder, holder, item, false);
                // Rows without a link get no click handler from this method, and lose one left
                // from an earlier row.
                if (item.getLink() != null) {
                // The handler captures the position this row was bound at and passes it with the
                // source name history.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Article article = AppUtils.toArticle(item);
                        activity.showNewsItem(article, "history", position);
                    }

                });

        } else {
            // Passing null still marks a view clickable, so clickable is turned off explicitly
            // afterwards.
            holder.cardView.setOnClickListener(null);
            holder.cardView.setClickable(false);
        }
    }

    @Override
    public NewsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the renderer's row layout against the parent for its layout params without
        // attaching it, since RecyclerView attaches rows itself.
        View view = this.rowBinder.inflater.inflate(this.rowBinder.itemLayout, parent, false);
        return new NewsItemHolder(this, view);
    }

    @Override
    public void setItemListener(FeedItemListener listener) {
        // Replaces the constructor's default, which is this adapter.
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (this.history != null) {
            return this.history.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an article's id changes whenever newer reads push it further
        // down the list.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes each holder made by onCreateViewHolder is an ArticleViewHolder.
        bindArticle((ArticleViewHolder) holder, position);
    }


}
