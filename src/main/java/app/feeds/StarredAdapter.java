/*
 * Backs the starred list. reloadItems runs an asynchronous Realm query for items that are starred,
 * or whose lastStarred falls after a two-hour cutoff. The query's change listener replaces the
 * shared items field, which binding, counting and every callback read by position. The adapter
 * registers with ArticleStateCache so link-based state changes refresh the matching rows, and it
 * acts as its own FeedItemListener. Favorite and read-later changes convert the ReadItem to an
 * Article, update the cache, tell the activity and log a remote event tagged "starred_items".
 */
package app.feeds;

import android.app.Activity;
import android.graphics.Color;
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

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AppServices;
import app.cache.ArticleStateCache;
import app.config.NewsItemHolder;
import app.config.NewsItemRenderer;
import app.feeds2.AppUtils;
import app.readitem.ReadItem;
import app.listeners.FeedItemListener;
import app.model.Article;

public class StarredAdapter extends BaseArticleAdapter implements ArticleStateCache.ArticleStateListener, FeedItemListener {

    /**
     * Card renderer that owns the inflater and layout ids used by onCreateViewHolder, and does the
     * per-item binding.
     */
    private final NewsItemRenderer cardBinder;
    /**
     * Null before the first result and at the start of each reload. getItemCount reports 0 while
     * it is null.
     */
    private RealmResults items;
    private final int imageWidth;
    private float lastScale = -1;

    /**
     * Returns now minus 7,200,000 ms, so a call at 15:00 gives 13:00. The value is the same as
     * ReadLaterAdapter.twoHoursAgo.
     */
    public static Date twoHoursAgo() {
        return new Date((new Date()).getTime() - 2*60*60*1000);
    }


    /**
     * Clearing first empties the list at once, so old rows disappear until the new query delivers.
     */
    public void reloadItems() {
        if (items != null) {
            items = null;
            notifyDataSetChanged();
        }
        Realm realm = ReadItem.openRealm();
        // With no Realm available nothing is queried, and items stays as it is.
        if (realm != null) {
            Date twoHoursAgo = twoHoursAgo();
            // Matches isStarred true, or lastStarred later than the cutoff even when the item is
            // unstarred, sorted newest PubDate first. Every delivery, including those caused by
            // later store changes, replaces items and refreshes the whole list.
            realm.where(ReadItem.class).equalTo("isStarred", Boolean.valueOf(true)).or()
                    .greaterThan("lastStarred", twoHoursAgo)
                    .sort("PubDate", Sort.DESCENDING).findAllAsync()
                    .addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults>() {
                        public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {
                            items = results;
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    public StarredAdapter(Activity activity) {
        this.activity = (LannorioRssReaderActivity)activity;
        this.cardBinder = new NewsItemRenderer(activity);
        // The screen event is logged once for each adapter built.
        AppServices.getInstance(activity).logEvent(activity, "favorite_screen", null);
        ArticleStateCache.getInstance();
        reloadItems();
        this.imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
        ArticleStateCache.getInstance().addListener(this);
        // Item clicks go to this adapter's own onItemOpen and onOpenClick until setItemListener
        // supplies another listener.
        this.listener = this;
    }

    public void setItemListener(FeedItemListener listener) {
        this.listener = listener;
    }


    /**
     * Binding is skipped for unloaded results, out-of-range positions and null rows.
     */
    public void bindItem(final ArticleViewHolder holder, final int position) {
        if (this.items != null && this.items.size() > position) {
            final ReadItem item = (ReadItem)this.items.get(position);
            if (item != null) {
                this.cardBinder.bindNewsItem(this.activity, this.cardBinder, holder, item, false);
                if (item.getLink() != null) {
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The text is greyed so the card looks visited before the article
                            // opens.
                            holder.titleView.setTextColor(Color.LTGRAY);
                            holder.categoryView.setTextColor(Color.LTGRAY);
                            holder.dateView.setTextColor(Color.LTGRAY);

                            Article article = new Article();
                            article.title = item.getTitle();
                            article.link  = item.getLink();
                            article.source  = item.getSource();
                            article.description = item.getDescription();
                            article.imageUrl = item.getImageUrl();

                            // Unlike the read-later list, a tap here opens the article without
                            // changing its stored state or logging an event.
                            StarredAdapter.this.activity.openNewsItem(article);
                        }
                    });
                } else {
                    // Cards without a link are made inert. This clears any listener left on a
                    // reused holder.
                    holder.cardView.setOnClickListener(null);
                    holder.cardView.setClickable(false);
                }
            }
        }
    }

    public NewsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout is used for every row, whatever the viewType.
        return new NewsItemHolder(this, this.cardBinder.inflater.inflate(this.cardBinder.itemLayout, parent, false));
    }

    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the results change.
        return position;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ArticleViewHolder)viewHolder, position);
    }

    /**
     * A tap shares the item and a long press shows it.
     */
    public void onItemClick(View view, int position) {
        onItemOpen(position);
    }

    public void onItemLongClick(View view, int position) {
        onOpenClick(position);
    }

    /**
     * Every row is scanned because more than one row can carry the same link, and each match goes
     * to notifyItemChanged. Before any results are loaded, notifyDataSetChanged is called instead.
     */
    public void onStateChanged(String link) {
        if (this.items == null) {
            notifyDataSetChanged();
        } else {
            int i = 0;
            while (i < this.items.size()) {
                if (this.items.get(i) != null && ((ReadItem)this.items.get(i)).getLink() != null && ((ReadItem)this.items.get(i)).getLink().equals(link)) {
                    notifyItemChanged(i);
                }
                i++;
            }
        }
    }

    public void onItemOpen(int position) {
        if (this.items != null && this.items.size() > position) {
            ReadItem item = (ReadItem)this.items.get(position);
            if (item != null) {
                // Shares the title and link tagged "starred_item", together with the row's
                // position.
                this.activity.shareArticle(item.getTitle(), item.getLink(), "starred_item", position, false);
            }
        }
    }

    public void onOpenClick(int position) {
        if (this.items != null && this.items.size() > position)  {
            // Shows the article with source "starred_item" and the position, without touching its
            // stored state.
            this.activity.showNewsItem(AppUtils.toArticle((ReadItem)this.items.get(position)), "starred_item", position);
        }
    }

    /**
     * Indexes at or past the end are ignored. A null conversion saves nothing and reports set with
     * state true. In the event, unmark is !set.
     */
    public void onFavoriteChanged(int position, boolean set) {
        if (this.items != null && this.items.size() > position) {
            ArticleStateCache sh = ArticleStateCache.getInstance();
            Article converted = AppUtils.toArticle((ReadItem) this.items.get(position));

            if (converted != null) {
                boolean currentState;

                if (set) {
                    // saveStarred returns the state that is passed to notifyFavoriteChanged next
                    // to the requested set.
                    currentState =  sh.saveStarred(converted, true);
                } else {
                    currentState = sh.saveStarred(converted, false);
                }

                this.activity.notifyFavoriteChanged(set, currentState);

                try {
                    JSONObject props = new JSONObject();
                    // Events from this list carry "starred_items" as browsed_from. browse_depth is
                    // added only for non-negative positions.
                    props.put("article_title", converted.title).put("sponsored", false).put("browsed_from", "starred_items").put("source", converted.source).put("from_menu", false).put("unmark", !set);
                    if (position > -1) {
                        props.put("browse_depth", position);
                    }
                    AppServices.logRemoteEvent(this.activity, "article:saved_to_favorites", props);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                this.activity.notifyFavoriteChanged(set, true);
            }
        }
    }

    /**
     * The activity receives both the requested set and the value saveBookmarked returns. In the
     * event, unmark is !set.
     */
    public void onReadLaterChanged(int position, boolean set) {
        if (this.items != null && this.items.size() > position) {
            ArticleStateCache sh = ArticleStateCache.getInstance();
            Article article = AppUtils.toArticle((ReadItem) this.items.get(position));
            boolean currentState;
            if (set) {
                currentState = sh.saveBookmarked(article, true);
            } else {
                currentState = sh.saveBookmarked(article, false);
            }

            this.activity.notifyReadLaterChanged(set, currentState);

            try {
                JSONObject props = new JSONObject();
                // This read-later event also records "starred_items" as the screen it came from.
                props.put("article_title", article.title).put("sponsored", false).put("browsed_from", "starred_items").put("source", article.source).put("unmark", !set);
                if (position > -1) {
                    props.put("browse_depth", position);
                }
                AppServices.logRemoteEvent(this.activity, "article:saved_to_read_later", props);
            } catch (JSONException | NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }

}
