/*
 * Processes only the newly inserted range after each change; beforeTextChanged and
 * afterTextChanged do nothing.
 */
package app.emoji.text;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Adds EmojiCompat's spans to the text typed into an EditText while enabled.
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean enabled;

    EmojiTextWatcher(EditText editText, boolean enabled) {
        this.editText = editText;
        this.enabled = enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only growth is processed: pure deletions and same-length replacements are skipped, and
        // the text has to be Spannable so spans can be set in place. For example, typing one char
        // at start gives before 0 and count 1, so the range start to start+1 is processed.
        if (enabled && !editText.isInEditMode() && count > before && s instanceof Spannable && EmojiInputFilter.ready()) {
            EmojiCompat.get().process(s, start, start + count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
