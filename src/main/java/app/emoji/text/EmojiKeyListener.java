/*
 * Decorates an existing KeyListener. Only onKeyDown is intercepted, and only while EmojiCompat is
 * ready; every other call, and every key EmojiCompat does not handle, goes straight to the wrapped
 * listener, so the input type and meta state stay unchanged.
 */
package app.emoji.text;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Lets a delete key remove a whole emoji, then hands every key on to the wrapped listener.
 */
final class EmojiKeyListener implements KeyListener {
    private final KeyListener keyListener;

    EmojiKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public int getInputType() {
        return keyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
        // When EmojiCompat handles the key, for example a delete next to an emoji span, the
        // wrapped listener never sees that key down; otherwise it gets the event as usual.
        return (EmojiInputFilter.ready() && EmojiCompat.handleOnKeyDown(content, keyCode, event))
                || keyListener.onKeyDown(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return keyListener.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return keyListener.onKeyOther(view, text, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        keyListener.clearMetaKeyState(view, content, states);
    }
}
