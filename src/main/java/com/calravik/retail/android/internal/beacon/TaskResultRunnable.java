/*
 * A dispatcher task that delivers one finished Task to the handler held by its
 * TaskCompleteListener. Its name joins a fixed prefix with the handler's class name, so a
 * LocationFailureCallback handler gives GoogleDatabaseThreadRunnerAdapter: followed by that
 * class's fully qualified name.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.broadcast.NamedDatabaseTask;
import com.calravik.retail.android.internal.di.StringBuilders;

public final class TaskResultRunnable<T> implements NamedDatabaseTask {
    public final TaskCompleteListener<T> listener;
    public final Task<T> task;

    public TaskResultRunnable(TaskCompleteListener<T> listener, Task<T> task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public String getName2() {
        return StringBuilders.newStringBuilder("GoogleDatabaseThreadRunnerAdapter:").append(this.listener.resultHandler.getClass().getName()).toString();
    }

    @Override
    public void execute() {
        this.listener.resultHandler.handle(this.task);
    }
}
