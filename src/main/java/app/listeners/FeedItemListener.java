/*
 * Every callback names the row by its adapter position, and the two change callbacks also carry
 * the new on or off state of the favourite or read-later mark.
 */
package app.listeners;

import android.view.View;

/**
 * Receives the actions on an article row. A row tap or "read" opens the article; the share
 * button and "share" share it.
 */
public interface FeedItemListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

    void onOpenClick(int position);

    void onItemOpen(int position);

    void onFavoriteChanged(int position, boolean set);

    void onReadLaterChanged(int position, boolean set);
}
