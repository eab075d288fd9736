/*
 * Sets both intrinsic sizes to 24 dp in pixels, computed once from the display density when the
 * drawable is built; draw, setAlpha and setColorFilter do nothing here. For example, at density
 * 2.625 the size is round(63.0) = 63 px.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable of the size of a toolbar icon (24 dp) that draws nothing itself; subclasses draw
 * over it.
 */
public class DrawableBase extends Drawable {
    private final int size;

    public DrawableBase(Context context) {
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT tells the framework the drawable may not cover its bounds, so the content
        // behind it is still drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
