/*
 * Wraps an EditText's InputConnection. Both delete methods first offer the request to EmojiCompat,
 * which may remove a whole emoji span, and fall back to the wrapped connection when EmojiCompat is
 * not ready or does not handle it.
 */
package app.emoji.text;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Tells the keyboard about EmojiCompat and lets a deletion before or after the cursor remove a
 * whole emoji.
 */
final class EmojiInputConnection extends InputConnectionWrapper {
    private final EditText editText;

    EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo outAttrs) {
        // false makes the wrapped target fixed, so it cannot be swapped later.
        super(inputConnection, false);
        this.editText = editText;
        // The EditorInfo is updated only if the font has already loaded; otherwise the keyboard is
        // not told about EmojiCompat for this connection.
        if (EmojiInputFilter.ready()) {
            EmojiCompat.get().updateEditorInfo(outAttrs);
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return (EmojiInputFilter.ready() && EmojiCompat.handleDeleteSurroundingText(this, editText.getEditableText(), beforeLength, afterLength, false))
                || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // The final true makes the lengths count code points rather than chars.
        return (EmojiInputFilter.ready() && EmojiCompat.handleDeleteSurroundingText(this, editText.getEditableText(), beforeLength, afterLength, true))
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
