/*
 * Backs the read-later screen. reloadItems runs an asynchronous Realm query, and the query's
 * change listener swaps new results into the shared items field. Binding, counting and every row
 * callback read that field by position, so each one checks the index against its size first. Most
 * row actions convert the ReadItem to an Article, update ArticleStateCache, notify the activity
 * and log a remote event recording the source screen and list depth. twoHoursAgo supplies the
 * cutoff for the lastReadLater match, and ReadLaterPagerAdapter also uses it when clearing the
 * list.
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

/**
 * Lists read-later items from the local Realm store and keeps them in step with the query through
 * a change listener. It acts as its own FeedItemListener until setItemListener replaces it. It
 * registers with ArticleStateCache so per-link state changes reach the matching rows.
 */
public class ReadLaterAdapter extends BaseArticleAdapter implements ArticleStateCache.ArticleStateListener, FeedItemListener {

    /**
     * Card renderer that owns the inflater and layout ids used by onCreateViewHolder, and does the
     * per-item binding.
     */
    private final NewsItemRenderer cardBinder;
    /**
     * Null until the first query result arrives, and set back to null at the start of each reload.
     * getItemCount reports 0 while it is null.
     */
    private RealmResults items;
    private final int imageWidth;
    private float lastScale = -1;

    /**
     * Returns now minus 7,200,000 ms (2 × 60 × 60 × 1000), so a call at 12:00 gives 10:00. The int
     * product fits before it is widened for the subtraction.
     */
    public static Date twoHoursAgo() {
        return new Date((new Date()).getTime() - 2*60*60*1000);
    }


    /**
     * Clearing items first empties the list at once, so old rows are not shown while the new query
     * runs.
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
            // Matches items still marked read-later, or items whose lastReadLater is later than
            // the cutoff even with the mark off, newest PubDate first. The listener assigns the
            // results and refreshes the whole list on each delivery, including deliveries caused
            // by later changes to the stored data.
            realm.where(ReadItem.class).equalTo("isReadLater", Boolean.valueOf(true)).or()
                    .greaterThan("lastReadLater", twoHoursAgo)
                    .sort("PubDate", Sort.DESCENDING).findAllAsync()
                    .addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults>() {
                        public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {
                            items = results;
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    public ReadLaterAdapter(Activity activity) {
        this.activity = (LannorioRssReaderActivity)activity;
        this.cardBinder = new NewsItemRenderer(activity);
        // The screen event is logged once for each adapter built.
        AppServices.getInstance(activity).logEvent(activity, "readlater_screen", null);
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
     * Binding is skipped when results are not loaded, when the position is past the end, or when
     * the row is null.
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
                            // The text is greyed at once so the card looks read before the article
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

                            // Opening a card from this list clears its read-later mark through the
                            // cache before the article is shown. That is why the event below
                            // records unmark as true.
                            ArticleStateCache.getInstance().saveBookmarked(article, false);
                            ReadLaterAdapter.this.activity.showNewsItem(article, "read_later", position);

                            try {
                                JSONObject props = new JSONObject();
                                props.put("article_title", article.title).put("sponsored", false).put("browsed_from", "read_later").put("source", article.source).put("unmark", true);
                                // browse_depth is left out for negative positions.
                                if (position > -1) {
                                    props.put("browse_depth", position);
                                }
                                AppServices.logRemoteEvent(ReadLaterAdapter.this.activity, "article:saved_to_read_later", props);
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Cards without a link are made inert. This clears any listener left from a
                    // reused holder's earlier bind.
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
        // Ids follow positions, so they shift whenever the query results change.
        return position;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ArticleViewHolder)viewHolder, position);
    }

    /**
     * A tap shares the item and a long press opens it.
     */
    public void onItemClick(View view, int position) {
        onItemOpen(position);
    }

    public void onItemLongClick(View view, int position) {
        onOpenClick(position);
    }

    /**
     * Every row is scanned because more than one row can carry the same link, and each matching
     * index goes to notifyItemChanged. Before any results are loaded, notifyDataSetChanged is called instead. Rows or links that are
     * null never match.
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

    /**
     * Shares the title and link tagged "read_later", together with the row's position.
     */
    public void onItemOpen(int position) {
        if (this.items != null && this.items.size() > position) {
            ReadItem item = (ReadItem)this.items.get(position);
            this.activity.shareArticle(item.getTitle(), item.getLink(), "read_later", position, false);
        }
    }

    /**
     * The row is converted, its read-later mark is cleared and the event is logged, all before the
     * activity opens the article.
     */
    public void onOpenClick(int position) {
        if (this.items != null && this.items.size() > position) {
            Article article = AppUtils.toArticle((ReadItem)this.items.get(position));

            Article converted  = AppUtils.toArticle((ReadItem)this.items.get(position));
            ArticleStateCache.getInstance().saveBookmarked(converted, false);

            try {
                JSONObject props = new JSONObject();
                props.put("article_title", converted.title).put("sponsored", false).put("browsed_from", "read_later").put("source", converted.source).put("unmark", true);
                if (position > -1) {
                    props.put("browse_depth", position);
                }
                AppServices.logRemoteEvent(this.activity, "article:saved_to_read_later", props);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            this.activity.openNewsItem(article);
        }
    }

    /**
     * Indexes at or past the end are ignored. When conversion yields null, nothing is saved and
     * the activity is told set with state true. In the event, unmark is the opposite of set.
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
                    // from_menu is always false for changes made from this list.
                    props.put("article_title", converted.title).put("sponsored", false).put("browsed_from", "read_later").put("source", converted.source).put("from_menu", false).put("unmark", !set);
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

            // Like onFavoriteChanged, the activity is told before the event is logged, so a
            // logging failure does not skip the notification.
            this.activity.notifyReadLaterChanged(set, currentState);

            try {
                JSONObject props = new JSONObject();
                props.put("article_title", article.title).put("sponsored", false).put("browsed_from", "read_later").put("source", article.source).put("unmark", !set);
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
