/*
 * LinearLayoutManager that asks RecyclerView to lay out extra space beyond the visible area, so
 * nearby items are bound before they scroll into view. It passes each completed layout pass on to
 * an optional listener.
 */
package it.lannorio.newsengine;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.LayoutCompletedListener;

public class PreCachingLayoutManager extends LinearLayoutManager {
    private int extraLayoutSpace = -1;
    private LayoutCompletedListener layoutCompletedListener;
    private Context context;

    public PreCachingLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public void setLayoutCompletedListener(LayoutCompletedListener listener) {
        this.layoutCompletedListener = listener;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Any value of 0 or less, including the initial -1, falls back to 600 pixels of extra
        // layout space.
        return extraLayoutSpace > 0 ? extraLayoutSpace : 600;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // The superclass runs first, so the listener sees the state after the layout has been
        // finalized. A null listener is skipped.
        super.onLayoutCompleted(state);
        if (layoutCompletedListener != null) {
            layoutCompletedListener.onLayoutCompleted(state);
        }
    }

}
