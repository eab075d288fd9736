/*
 * Chains onto the TextView's previous transformation method, which getOriginalTransformationMethod
 * returns; the wrapped method runs first, and EmojiCompat then processes its output.
 */
package app.emoji.text;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps a TextView's transformation method so that the shown text carries EmojiCompat's spans.
 */
final class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod original;

    EmojiTransformationMethod(TransformationMethod original) {
        this.original = original;
    }

    TransformationMethod getOriginalTransformationMethod() {
        return original;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        CharSequence text = original == null ? source : original.getTransformation(source, view);
        // Null text, or EmojiCompat not ready, returns the text as the wrapped method left it;
        // with no wrapped method the source passes through untransformed.
        return text == null || !EmojiInputFilter.ready() ? text : EmojiCompat.get().process(text);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus changes matter only to the wrapped method; with none, nothing happens.
        if (original != null) {
            original.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
