/*
 * Handles every click on one news row in a list. The constructor looks up the optional share, star
 * and read-later text views, then registers this holder as click listener on each of those views,
 * on each button it does not declare that is non-null, and on the whole row. onClick dispatches on
 * the clicked view's id and forwards the row's adapter position to the adapter's listener. For the
 * star and read-later toggle buttons it also swaps which of the empty/full pair is visible. The
 * dots button opens a popup menu whose choices come back through onMenuItemClick, and
 * listener-driven actions do nothing while the adapter's listener is null.
 */
package app.config;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.listeners.FeedItemListener;

import app.feeds.ArticleViewHolder;
import app.feeds.BaseArticleAdapter;

import it.lannorio.newsengine.R;

public class NewsItemHolder extends ArticleViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    public TextView readLaterView;
    public TextView starView;
    public TextView shareView;

    /**
     * Supplies the activity that popups are created with and the listener read fresh on each
     * click, so a listener set on the adapter later still takes effect.
     */
    private final BaseArticleAdapter adapter;

    public NewsItemHolder(BaseArticleAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        shareView = (TextView) itemView.findViewById(R.id.shareView);
        starView = (TextView) itemView.findViewById(R.id.starView);
        readLaterView = (TextView) itemView.findViewById(R.id.readLaterView);

        // The buttons not declared in this class can be null for row layouts that lack them, so
        // each is wired only when present.
        if (starEmptyButton != null) {
            starEmptyButton.setOnClickListener(this);
        }
        if (starFullButton != null) {
            starFullButton.setOnClickListener(this);
        }
        if (readLaterEmptyButton != null) {
            readLaterEmptyButton.setOnClickListener(this);
        }

        if (readLaterFullButton != null) {
            readLaterFullButton.setOnClickListener(this);
        }

        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }

        // The row itself also routes here; its id matches none of the branches in onClick, so a
        // row tap reaches the final branch.
        itemView.setOnClickListener(this);

        if (shareView != null) {
            shareView.setOnClickListener(this);
        }
        if (starView != null) {
            starView.setOnClickListener(this);
        }
        if (readLaterView != null) {
            readLaterView.setOnClickListener(this);
        }
        if (dotsButton != null) {
            dotsButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids are compared in order and the first match wins.
        if (view.getId() == R.id.dotsButton) {

            // A new popup is built on each tap, anchored to the tapped dots view, with the
            // adapter's activity as its context.
            PopupMenu popup = new PopupMenu(adapter.activity, view);
            popup.setOnMenuItemClickListener(this);

            popup.inflate(R.menu.itemactions);

            popup.show();

        } else if (view.getId() == R.id.shareView || view.getId() == R.id.shareButton) {

            // Both share controls are reported as an item click carrying the tapped view.
            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                // getBindingAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is
                // not bound, and it is passed on unchecked.
                listener.onItemClick(view, getBindingAdapterPosition());
            }

        } else if (view.getId() == R.id.starView) {

            // The text-view variant always passes true and changes no visibility here.
            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onFavoriteChanged(getBindingAdapterPosition(), true);
            }

        } else if (view.getId() == R.id.readLaterView) {

            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onReadLaterChanged(getBindingAdapterPosition(), true);
            }

        } else if (view.getId() == R.id.starButtonEmpty) {

            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onFavoriteChanged(getBindingAdapterPosition(), true);
                // The visible button is swapped only after the listener is told, and only when a
                // listener exists; with no listener the button stays as it was.
                starEmptyButton.setVisibility(View.GONE);
                starFullButton.setVisibility(View.VISIBLE);
            }

        } else if (view.getId() == R.id.starButtonFull) {

            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onFavoriteChanged(getBindingAdapterPosition(), false);
                starFullButton.setVisibility(View.GONE);
                starEmptyButton.setVisibility(View.VISIBLE);
            }

        } else if (view.getId() == R.id.readLaterButtonEmpty) {

            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onReadLaterChanged(getBindingAdapterPosition(), true);
                readLaterEmptyButton.setVisibility(View.GONE);
                readLaterFullButton.setVisibility(View.VISIBLE);
            }

        } else if (view.getId() == R.id.readLaterButtonFull) {

            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onReadLaterChanged(getBindingAdapterPosition(), false);
                readLaterFullButton.setVisibility(View.GONE);
                readLaterEmptyButton.setVisibility(View.VISIBLE);
            }

        } else {
            // This is the fallback for the row and any other wired view: the adapter marks the
            // position read before the listener's onItemLongClick callback runs.
            if (adapter.listener != null) {
                adapter.markAsRead(getBindingAdapterPosition());
                adapter.listener.onItemLongClick(view, getBindingAdapterPosition());
            }
        }
    }

    /**
     * Returns true to consume the event for the four known menu items; any other id returns false,
     * leaving it unhandled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == R.id.item_news_action_read) {
            if (adapter.listener != null) {
                // Uses the same order as the row fallback: mark read first, then ask the listener
                // to open the item.
                adapter.markAsRead(getBindingAdapterPosition());
                adapter.listener.onOpenClick(getBindingAdapterPosition());
            }
            return true;
        } else if (id == R.id.item_news_action_share) {
            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                // The share menu entry is forwarded as onItemOpen with only the position.
                listener.onItemOpen(getBindingAdapterPosition());
            }
            return true;
        } else if (id == R.id.item_news_action_star) {
            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onFavoriteChanged(getBindingAdapterPosition(), true);
            }
            return true;
        } else if (id == R.id.item_news_action_read_later) {
            FeedItemListener listener = adapter.listener;
            if (listener != null) {
                listener.onReadLaterChanged(getBindingAdapterPosition(), true);
            }
            return true;
        }

        return false;
    }
}
