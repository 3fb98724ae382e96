/*
 * Bridges Task completion to the dispatcher. When a Task finishes, this listener wraps the task
 * with its handler in a TaskResultRunnable and passes that to the runner's dispatcher, instead of
 * handling it on the callback thread.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.ResultHandler;

public final class TaskCompleteListener<T> implements OnCompleteListener<T> {
    public final GoogleTaskRunner taskRunner;
    public final ResultHandler resultHandler;

    public TaskCompleteListener(GoogleTaskRunner taskRunner, ResultHandler resultHandler) {
        this.taskRunner = taskRunner;
        this.resultHandler = resultHandler;
    }

    @Override
    public void onComplete(Task<T> task) {
        this.taskRunner.dispatcher.onExit(new TaskResultRunnable<T>(this, task));
    }

}
