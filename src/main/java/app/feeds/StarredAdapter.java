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
 * Built like ReadLaterAdapter, but lists items with isStarred true and tags its events with
 * starred sources.
 */
public class StarredAdapter extends BaseArticleAdapter implements ArticleStateCache.ArticleStateListener, FeedItemListener {

    private final NewsItemRenderer cardBinder;
    private RealmResults items;
    private final int imageWidth;
    private float lastScale = -1;

    /**
     * This is the same 7,200,000 ms cutoff as ReadLaterAdapter.twoHoursAgo. The clear action in
     * ReadLaterPagerAdapter calls only that one.
     */
    public static Date twoHoursAgo() {
        return new Date((new Date()).getTime() - 2*60*60*1000);
    }


    public void reloadItems() {
        // Old results are dropped first, so getItemCount reports 0 until the listener delivers new
        // ones.
        if (items != null) {
            items = null;
            notifyDataSetChanged();
        }
        // When openRealm returns null, items stays null and the list shows as empty.
        Realm realm = ReadItem.openRealm();
        if (realm != null) {
            Date twoHoursAgo = twoHoursAgo();
            // Rows must have isStarred true and are ordered newest PubDate first. lastStarred is
            // compared against the cutoff.
            realm.where(ReadItem.class).equalTo("isStarred", Boolean.valueOf(true)).or()
                    .greaterThan("lastStarred", twoHoursAgo)
                    .sort("PubDate", Sort.DESCENDING).findAllAsync()
                    .addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults>() {
                        public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {
                            // In this class, items only ever gets query results from this
                            // listener; elsewhere it is only set to null.
                            items = results;
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    public StarredAdapter(Activity activity) {
        this.activity = (LannorioRssReaderActivity)activity;
        this.cardBinder = new NewsItemRenderer(activity);
        AppServices.getInstance(activity).logEvent(activity, "favorite_screen", null);
        ArticleStateCache.getInstance();
        reloadItems();
        this.imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
        ArticleStateCache.getInstance().addListener(this);
        // Item clicks go to this adapter's own onItemOpen and onOpenClick until setItemListener
        // supplies another listener.
        this.listener = this;
    }

    public void setItemListener(FeedItemListener parm1) {
        this.listener = parm1;
    }


    /**
     * Unlike the read-later list, tapping a card opens the article without changing its starred or
     * read-later state and logs no event.
     */
    public void bindItem(final ArticleViewHolder holder, final int position) {
        if (this.items != null && this.items.size() > position) {
            final ReadItem item = (ReadItem)this.items.get(position);
            if (item != null) {
                this.cardBinder.bindNewsItem(this.activity, this.cardBinder, holder, item, false);
                if (item.getLink() != null) {
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View parm1) {
                            holder.titleView.setTextColor(0xFFCCCCCC);
                            holder.categoryView.setTextColor(0xFFCCCCCC);
                            holder.dateView.setTextColor(0xFFCCCCCC);

                            Article article = new Article();
                            article.title = item.getTitle();
                            article.link  = item.getLink();
                            article.source  = item.getSource();
                            article.description = item.getDescription();
                            article.imageUrl = item.getImageUrl();

                            StarredAdapter.this.activity.openNewsItem(article);
                        }
                    });
                } else {
                    holder.cardView.setOnClickListener(null);
                    holder.cardView.setClickable(false);
                }
            }
        }
    }

    public NewsItemHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
        return new NewsItemHolder(this, this.cardBinder.inflater.inflate(this.cardBinder.itemLayout, paramViewGroup, false));
    }

    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int paramInt) {
        bindItem((ArticleViewHolder)viewHolder, paramInt);
    }

    /**
     * A tap shares the article under "starred_item", and a long press opens it through
     * showNewsItem.
     */
    public void onItemClick(View paramView, int paramInt) {
        onItemOpen(paramInt);
    }

    public void onItemLongClick(View paramView, int paramInt) {
        onOpenClick(paramInt);
    }

    /**
     * Every row is scanned because more than one row can carry the same link, and each match goes
     * to notifyItemChanged. Before any results are loaded, notifyDataSetChanged is called instead.
     */
    public void onStateChanged(String paramString) {
        if (this.items == null) {
            notifyDataSetChanged();
        } else {
            int i = 0;
            while (i < this.items.size()) {
                if (this.items.get(i) != null && ((ReadItem)this.items.get(i)).getLink() != null && ((ReadItem)this.items.get(i)).getLink().equals(paramString)) {
                    notifyItemChanged(i);
                }
                i++;
            }
        }
    }

    /**
     * Null rows are skipped here, so nothing is shared for them.
     */
    public void onItemOpen(int paramInt) {
        if (this.items != null && this.items.size() > paramInt) {
            ReadItem item = (ReadItem)this.items.get(paramInt);
            if (item != null) {
                this.activity.shareArticle(item.getTitle(), item.getLink(), "starred_item", paramInt, false);
            }
        }
    }

    public void onOpenClick(int i) {
        if (this.items != null && this.items.size() > i)  {
            this.activity.showNewsItem(AppUtils.toArticle((ReadItem)this.items.get(i)), "starred_item", i);
        }
    }

    /**
     * Indexes at or past the end are ignored. A null conversion saves nothing and reports z with
     * state true. In the event, unmark is !z.
     */
    public void onFavoriteChanged(int i, boolean z) {
        if (this.items != null && this.items.size() > i) {
            ArticleStateCache sh = ArticleStateCache.getInstance();
            Article converted = AppUtils.toArticle((ReadItem) this.items.get(i));

            if (converted != null) {
                boolean currentState;

                if (z) {
                    currentState =  sh.saveHidden(converted, true);
                } else {
                    currentState = sh.saveHidden(converted, false);
                }

                this.activity.notifyFavoriteChanged(z, currentState);

                try {
                    JSONObject props = new JSONObject();
                    props.put("article_title", converted.title).put("sponsored", false).put("browsed_from", "starred_items").put("source", converted.source).put("from_menu", false).put("unmark", !z);
                    if (i > -1) {
                        props.put("browse_depth", i);
                    }
                    AppServices.logRemoteEvent(this.activity, "article:saved_to_favorites", props);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                this.activity.notifyFavoriteChanged(z, true);
            }
        }
    }

    /**
     * The activity receives both the requested z and the value saveBookmarked returns. In the
     * event, unmark is !z.
     */
    public void onReadLaterChanged(int i, boolean z) {
        if (this.items != null && this.items.size() > i) {
            ArticleStateCache sh = ArticleStateCache.getInstance();
            Article article = AppUtils.toArticle((ReadItem) this.items.get(i));
            boolean currenState;
            if (z) {
                currenState = sh.saveBookmarked(article, true);
            } else {
                currenState = sh.saveBookmarked(article, false);
            }

            this.activity.notifyReadLaterChanged(z, currenState);

            try {
                JSONObject props = new JSONObject();
                props.put("article_title", article.title).put("sponsored", false).put("browsed_from", "starred_items").put("source", article.source).put("unmark", !z);
                if (i > -1) {
                    props.put("browse_depth", i);
                }
                AppServices.logRemoteEvent(this.activity, "article:saved_to_read_later", props);
            } catch (JSONException | NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }

}
