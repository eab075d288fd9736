/*
 * Draws the base drawable and then a text badge near its top-right corner: a border circle, an
 * offset filled circle, and bold centred text. The three colours are resolved from resource ids at
 * construction. setText triggers a redraw only when the text actually changes.
 */
package news.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import app.graphics.DrawableBase;

import java.util.Objects;

public class CountBadgeDrawable extends DrawableBase {

    private final Paint circlePaint = new Paint();
    private final Paint textPaint;
    private final Paint borderPaint;
    private String text;

    private boolean showBadge = true;

    public CountBadgeDrawable(Context context, int colorId, int borderColorId, int textColorId) {
        super(context);

        circlePaint.setColor(ContextCompat.getColor(context, colorId));
        circlePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(ContextCompat.getColor(context, borderColorId));
        borderPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context, textColorId));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is 40% of the intrinsic height and is fixed here, so later bounds changes do
        // not rescale it.
        textPaint.setTextSize(getIntrinsicHeight() * 0.4f);

    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        // Null or empty text draws only the base drawable.
        if (!showBadge || this.text == null || this.text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();

        // position the badge in the top-right quadrant of the icon
        float w = (float) bounds.width();
        float h = (float) bounds.height();

        // Geometry scales with the bounds. For a width and height of 48, the border circle has
        // radius about 20.57 at (40.8, 7.2), and the fill circle has radius about 20.15 at (42.8,
        // 5.2).
        float radiusBorder = w * 0.42857146f;
        float radius = w * 0.4615385f - 2;

        float cxBorder = w * 0.85f;
        float cyBorder = h * 0.15f;
        float cx = cxBorder + 2;
        float cy = cyBorder - 2;
        // draw badge circle

        canvas.drawCircle(cxBorder, cyBorder, radiusBorder, this.borderPaint);
        canvas.drawCircle(cx, cy, radius, this.circlePaint);
        Rect textBounds = new Rect();
        this.textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
        // The baseline sits 40% of the measured text height below cy, which visually centres the
        // glyphs in the circle.
        canvas.drawText(this.text, cx, cy + (float) (textBounds.height() / 2.5), this.textPaint);

    }

    public void setText(String text) {
        // Objects.equals treats two nulls as equal, so repeating the same value, including null,
        // skips invalidation.
        if (!Objects.equals(this.text, text)) {
            this.text = text;
            this.invalidateSelf();
        }
    }

}
