/*
 * Shares one Editable.Factory instance; it overrides nothing, so the Editables it makes are the
 * platform's default kind.
 */
package app.emoji.text;

import android.text.Editable;

/**
 * The Editable factory an emoji EditText uses: one instance for all of them.
 */
final class EmojiEditableFactory extends Editable.Factory {
    private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }
}
