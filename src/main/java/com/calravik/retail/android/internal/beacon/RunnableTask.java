/*
 * Wraps a plain Runnable as a named dispatcher task, as RunnerExecutor does for each command. The
 * name is Executor: followed by the runnable's class name, and execute just runs it.
 */
package com.calravik.retail.android.internal.beacon;

import com.calravik.retail.android.internal.broadcast.NamedDatabaseTask;
import com.calravik.retail.android.internal.di.StringBuilders;

public final class RunnableTask implements NamedDatabaseTask {
    public final Runnable runnable;

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public String getName2() {
        return StringBuilders.newStringBuilder("Executor:").append(runnable.getClass().getName()).toString();
    }

    @Override
    public void execute() {
        this.runnable.run();
    }
}
