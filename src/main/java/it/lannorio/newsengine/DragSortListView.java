/*
 * Drag detection is split across the two touch methods. onInterceptTouchEvent records the row on
 * ACTION_DOWN when the touch hits its handle, and takes over the gesture once vertical movement
 * passes the touch slop. onTouchEvent then consumes the rest of the gesture and reports from and
 * to on ACTION_UP. Rows are not moved on screen during the drag; only the DropListener call acts
 * on it.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their handle (R.id.drag) to a new place. Releasing a row
 * over another one reports the move to the DropListener.
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private final int touchSlop;
    private DropListener dropListener;
    private RemoveListener removeListener;
    /**
     * INVALID_POSITION when the current gesture did not start on a handle, and a drag can begin
     * only when it did.
     */
    private int dragFrom = INVALID_POSITION;
    private float downY;
    private boolean dragging;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragFrom = handleAt((int) ev.getX(), (int) ev.getY());
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragFrom != INVALID_POSITION
                && Math.abs(ev.getY() - downY) > touchSlop) {
            // Returning true here sends the rest of the gesture to onTouchEvent and cancels the
            // child's touch. For example, if the slop is 24 px, a move 30 px below the down point
            // starts a drag.
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (to == INVALID_POSITION) {
                // A release outside every row goes to the first row when it is above the list's
                // top, otherwise to the last row; for example, releasing below the last of 5 rows
                // gives to = 4.
                to = ev.getY() < 0 ? 0 : getCount() - 1;
            }
            // Releasing on the starting row reports nothing.
            if (to != dragFrom && dropListener != null) {
                dropListener.drop(dragFrom, to);
            }
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Both up and cancel end the drag, so a cancelled gesture never reports a drop.
            dragging = false;
            dragFrom = INVALID_POSITION;
        }
        return true;
    }

    /** The row whose drag handle is under the point, or INVALID_POSITION. */
    private int handleAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return position;
        }
        // Only visible rows are children, so the child index is the position minus the first
        // visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.drag);
        if (handle == null) {
            return INVALID_POSITION;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        // getHitRect is relative to the row, so it is shifted by the row's offset to match the
        // list coordinates of x and y.
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y) ? position : INVALID_POSITION;
    }
}
