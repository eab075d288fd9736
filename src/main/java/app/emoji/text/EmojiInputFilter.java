/*
 * ready() is the shared gate every emoji class checks: EmojiCompat is configured and its font has
 * loaded. filter returns null, which keeps the input as typed, in layout preview or before ready;
 * otherwise its result replaces the input.
 */
package app.emoji.text;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * Replaces the emoji in text typed or set into a TextView with EmojiCompat's spans, once
 * EmojiCompat has loaded its font.
 */
final class EmojiInputFilter implements InputFilter {
    private final TextView textView;

    EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    static boolean ready() {
        return EmojiCompat.isConfigured() && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (textView.isInEditMode() || !ready()) {
            return null;
        }
        // Only source from start to end is processed, and that slice with its spans becomes the
        // replacement.
        return EmojiCompat.get().process(source.subSequence(start, end));
    }
}
