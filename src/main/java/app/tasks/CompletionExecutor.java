/*
 * A single-element enum gives one shared executor. Listeners run synchronously, so a slow listener
 * holds up the thread that completes the Task.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * Runs each Task completion listener at once on the thread that completes the Task.
 */
enum CompletionExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
