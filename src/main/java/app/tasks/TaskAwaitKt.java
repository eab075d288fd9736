/*
 * Lets a coroutine wait on a Play services Task. await takes the caller's Continuation and either
 * returns the finished task's result at once, or returns the coroutine-suspended marker and later
 * resumes the continuation from a completion listener. A failed task ends in its exception and a
 * cancelled task in cancellation. An optional CancellationTokenSource is cancelled when the
 * waiting coroutine is.
 */
package app.tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuationImpl;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.concurrent.CancellationException;

import kotlin.jvm.internal.Lambda;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

public abstract class TaskAwaitKt {
    public static final Object await(Task task, Continuation continuation) {
        return TaskAwaitKt.awaitInternal(task, null, continuation);
    }

    private static final Object awaitInternal(Task task, CancellationTokenSource cancellationTokenSource, Continuation continuation) {
        try {
            // Fast path: a finished task is unwrapped without suspending. Its exception is checked
            // before cancellation, in the same order as in the listener below.
            if (task.isComplete()) {
                Exception exception = task.getException();
                if (exception != null) {
                    throw exception;
                }
                if (task.isCanceled()) {
                    throw new CancellationException("Task " + task + " was cancelled normally.");
                }
                return task.getResult();
            }
            // intercepted routes the later resumption through the caller's dispatcher instead of
            // the thread that completes the task.
            CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
            cancellableContinuationImpl.initCancellability();
            task.addOnCompleteListener(CompletionExecutor.INSTANCE, new OnCompleteListener() {
                @Override
                public final void onComplete(Task completed) {
                    Exception e = completed.getException();
                    if (e != null) {
                        cancellableContinuationImpl.resumeWith(ResultKt.createFailure(e));
                    } else if (completed.isCanceled()) {
                        // Cancels the continuation instead of resuming it with a value, so the
                        // caller sees cancellation rather than a null result.
                        cancellableContinuationImpl.cancel(null);
                    } else {
                        cancellableContinuationImpl.resumeWith(completed.getResult());
                    }
                }
            });
            if (cancellationTokenSource != null) {
                // Cancels the token source when the continuation gets cancelled
                final class CancelTokenHandler extends Lambda implements Function1 {
                    CancelTokenHandler() {
                        super(1);
                    }

                    public final void onCancel(Throwable it) {
                        cancellationTokenSource.cancel();
                    }

                    @Override
                    public Object invoke(Object o) {
                        onCancel((Throwable) o);
                        return Unit.INSTANCE;
                    }
                }
                cancellableContinuationImpl.invokeOnCancellation(new CancelTokenHandler());
            }
            // Holds the suspended marker if the listener has not fired yet, or the value if the
            // task finished in between. The caller must pass the marker back up unchanged.
            Object result = cancellableContinuationImpl.getResult();
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                DebugProbesKt.probeCoroutineSuspended(continuation);
            }
            return result;
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler; sneakyThrow itself rethrows, so
            // checked exceptions from getException leave unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
