/*
 * A single callback method, so a lambda can implement it; it receives the finished pass's state.
 */
package app.listeners;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told after each layout pass of a list.
 */
public interface LayoutCompletedListener {
    void onLayoutCompleted(RecyclerView.State state);
}
