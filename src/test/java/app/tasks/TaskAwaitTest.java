/*
 * Calls the Kotlin suspend function TaskAwaitKt.await from Java by passing a Continuation as the
 * last argument, which is how Java calls a suspend function. A finished Task returns its value
 * directly and a failed one throws. A pending Task returns the COROUTINE_SUSPENDED marker and
 * later resumes the continuation. The second test builds the emoji helpers on plain views and
 * checks that each one wraps what it is given.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.method.KeyListener;
import android.text.method.QwertyKeyListener;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.emoji.text.EmojiEditTextHelper;
import app.emoji.text.EmojiTextViewHelper;

/**
 * await answers a finished Task at once, throws its failure, and suspends on a pending one until
 * it completes; the emoji helpers wrap a TextView's and an EditText's input.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskAwaitTest {
    /**
     * Minimal continuation with an empty context; it keeps whatever resumeWith receives so the
     * test can read the resumed value.
     */
    static class Waiting implements Continuation<Object> {
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object r) {
            result = r;
        }
    }

    @Test
    public void awaitReturnsThrowsAndResumes() {
        assertEquals("done", TaskAwaitKt.await(Tasks.forResult("done"), new Waiting()));
        try {
            // A failed Task's own exception, with the message "offline", is thrown out of await.
            TaskAwaitKt.await(Tasks.forException(new IOException("offline")), new Waiting());
            fail();
        } catch (Exception e) {
            assertEquals("offline", e.getMessage());
        }
        TaskCompletionSource<String> pending = new TaskCompletionSource<>();
        Waiting waiting = new Waiting();
        // A pending Task makes await return the suspension marker instead of a value.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), TaskAwaitKt.await(pending.getTask(), waiting));
        // Completing the task resumes the waiting continuation with "later".
        pending.setResult("later");
        assertEquals("later", waiting.result);
    }

    @Test
    public void emojiHelpersWrapTheInput() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        EmojiEditTextHelper editHelper = new EmojiEditTextHelper(edit, false);
        KeyListener keys = QwertyKeyListener.getInstanceForFullKeyboard();
        KeyListener wrapped = editHelper.wrapKeyListener(keys);
        // The wrapper keeps the wrapped listener's input type.
        assertTrue(wrapped != keys && wrapped.getInputType() == keys.getInputType());
        // Wrapping an already wrapped listener returns it unchanged, so repeated calls do not
        // stack wrappers.
        assertSame(wrapped, editHelper.wrapKeyListener(wrapped));
        InputConnection connection = new BaseInputConnection(edit, true);
        assertTrue(editHelper.wrapInputConnection(connection, new EditorInfo()) != connection);

        TextView text = new TextView(RuntimeEnvironment.getApplication());
        EmojiTextViewHelper textHelper = new EmojiTextViewHelper(text, true);
        // An empty filter array comes back with one filter added.
        assertEquals(1, textHelper.applyFilters(new android.text.InputFilter[0]).length);
        // Even a null method gets a non-null wrapper.
        assertTrue(textHelper.wrapTransformationMethod(null) != null);
    }
}
