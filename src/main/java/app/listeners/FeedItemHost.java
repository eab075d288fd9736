/*
 * Implementers store one listener and mark a row as read by its position.
 */
package app.listeners;

/**
 * An article list whose rows report to a FeedItemListener.
 */
public interface FeedItemHost {
    void setItemListener(FeedItemListener listener);

    void markAsRead(int position);
}
