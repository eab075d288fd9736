/*
 * Attaches emoji handling to an EditText through a private delegate. The constructor registers an
 * EmojiTextWatcher and an emoji editable factory on the field. The wrap methods hand back
 * emoji-aware key listeners and input connections unless the input is already wrapped or
 * unsuitable. setEnabled only toggles the watcher.
 */
package app.emoji.text;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.util.Preconditions;

public final class EmojiEditTextHelper {

    private final EditTextDelegate delegate;

    private int maxLength = Integer.MAX_VALUE;

    private int lengthCounter = 0;

    public EmojiEditTextHelper(@NonNull EditText editText, boolean expectInitializedEmoji) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        // The flag becomes the watcher's initial enabled state. Construction changes the EditText
        // itself: it adds a listener and replaces its editable factory, so a second helper on the
        // same field adds a second watcher.
        delegate = new EmojiEditTextDelegate(editText, expectInitializedEmoji);
    }


    @Nullable
    public KeyListener wrapKeyListener(@Nullable final KeyListener keyListener) {
        return delegate.wrapKeyListener(keyListener);

    }

    @Nullable
    public InputConnection wrapInputConnection(@Nullable InputConnection inputConnection,
                                               @NonNull EditorInfo outAttrs) {
        // A null connection returns here because the delegate's parameter is non-null.
        if (inputConnection == null) {
            return null;
        } else {
            return delegate.wrapInputConnection(inputConnection, outAttrs);
        }
    }


    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    private static class EmojiEditTextDelegate extends EditTextDelegate {

        private final EditText editText;
        private final EmojiTextWatcher mTextWatcher;

        EmojiEditTextDelegate(EditText editText, boolean enabled) {
            this.editText = editText;
            mTextWatcher = new EmojiTextWatcher(editText, enabled);
            this.editText.addTextChangedListener(mTextWatcher);
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(@Nullable KeyListener keyListener) {
            // The order matters: an existing EmojiKeyListener is returned as is so it is never
            // wrapped twice, null passes through, and NumberKeyListener instances are left
            // unwrapped so numeric fields keep their own listener type.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            } else if (keyListener == null) {
                return null;
            } else if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            } else {
                return new EmojiKeyListener(keyListener);
            }
        }

        @Override
        InputConnection wrapInputConnection(@NonNull InputConnection inputConnection,
                                            @NonNull EditorInfo outAttrs) {
            // Already-wrapped connections come back unchanged, which avoids stacking wrappers when
            // the framework asks again.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }
            return new EmojiInputConnection(editText, inputConnection, outAttrs);
        }

        @Override
        void setEnabled(boolean enabled) {
            mTextWatcher.setEnabled(enabled);
        }
    }

    abstract static class EditTextDelegate {

        abstract KeyListener wrapKeyListener(@Nullable KeyListener keyListener);

        abstract InputConnection wrapInputConnection(@NonNull InputConnection inputConnection,
                                                     @NonNull EditorInfo outAttrs);

        abstract void setEnabled(boolean enabled);

    }
}
