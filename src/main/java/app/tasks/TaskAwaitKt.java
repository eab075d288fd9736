package app.tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.coroutines.Continuation;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.concurrent.CancellationException;

import kotlin.jvm.internal.Lambda;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

/**
 * Suspends a coroutine until a Play services Task finishes, returning its result or throwing its
 * exception.
 */
public abstract class TaskAwaitKt {
    public static final Object await(Task $this$await, Continuation $completion) {
        return TaskAwaitKt.awaitInternal($this$await, (CancellationTokenSource)null, $completion);
    }

    private static final Object awaitInternal(Task $this$awaitInternal, CancellationTokenSource cancellationTokenSource, Continuation $completion) {
        try {
            // A finished task is answered without suspending. The exception is checked before the
            // cancelled flag, so a failure surfaces as its own exception rather than as a
            // CancellationException.
            if ($this$awaitInternal.isComplete()) {
                Exception exception = $this$awaitInternal.getException();
                if (exception != null) {
                    throw exception;
                }
                if ($this$awaitInternal.isCanceled()) {
                    throw new CancellationException("Task " + $this$awaitInternal + " was cancelled normally.");
                }
                return $this$awaitInternal.getResult();
            }
            CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(IntrinsicsKt.intercepted($completion), 1);
            CancellableContinuation cur = cancellableContinuationImpl;
            // Cancellability must be set up before the listener can resume the continuation.
            cancellableContinuationImpl.initCancellability();
            $this$awaitInternal.addOnCompleteListener(CompletionExecutor.INSTANCE, new OnCompleteListener() {
                @Override
                public final void onComplete(Task task) {
                    Exception e = task.getException();
                    if (e != null) {
                        Continuation failed = cur;
                        Result.Companion companion = Result.Companion;
                        failed.resumeWith(ResultKt.createFailure(e));
                    } else if (task.isCanceled()) {
                        cur.cancel(null);
                    } else {
                        Continuation succeeded = cur;
                        Result.Companion companion = Result.Companion;
                        succeeded.resumeWith(task.getResult());
                    }
                }
            });
            // This hook is added only when a token source is passed; await passes null, so it is
            // skipped there.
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
            // Yields the suspension marker if the listener has not resumed yet; otherwise the
            // value comes back, or the failure is thrown, directly.
            Object object = cancellableContinuationImpl.getResult();
            if (object == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                DebugProbesKt.probeCoroutineSuspended($completion);
            }
            return object;
        } catch (Throwable thrown) {
            // Checked exceptions from the task pass through unchanged even though no throws clause
            // is declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased and never fails. The return type only lets callers write
        // throw; the method never returns.
        throw (T) thrown;
    }
}
