package com.calravik.retail.android.internal.beacon;

import java.util.concurrent.Executor;

/**
 * Executor that runs each command as a task on the dispatcher of a GoogleTaskRunner.
 */
public final class RunnerExecutor implements Executor {
    public final GoogleTaskRunner runner;

    public RunnerExecutor(GoogleTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public void execute(final Runnable command) {
        // Every command runs on the dispatcher's database thread, wrapped so that it has a name.
        this.runner.dispatcher.onExit(new RunnableTask(command));
    }
}
