/*
 * Runs Google API calls only after Play services confirms the API is available, and delivers every
 * outcome as a Task to a ResultHandler through the dispatcher. runApi turns unavailability or a
 * throwing transformer into a failed task. postResult attaches a TaskCompleteListener, so the
 * handler runs as a dispatcher task and not on the Task callback.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.helpers.Transformer;

public final class GoogleTaskRunner {
    public final Context context;
    public final EntryListener dispatcher;

    public GoogleTaskRunner(Context context, EntryListener dispatcher) {
        Preconditions.requireNonNull(dispatcher);
        this.context = context;
        this.dispatcher = dispatcher;
    }

    /**
     * Completion is not awaited here; the listener later posts a TaskResultRunnable to the
     * dispatcher, which calls the handler with the finished task.
     */
    public <T> void postResult(Task<T> task, final ResultHandler<Task<T>> resultHandler) {
        task.addOnCompleteListener(new TaskCompleteListener(this, resultHandler));
    }

    public <A extends HasApiKey<?>, T> void runApi(final A api, final Transformer<A, Task<T>> transformer, final ResultHandler<Task<T>> resultHandler) {
        // The transformer only runs once the API is available; otherwise its failure is passed on.
        final Task<Void> checkApi = GoogleApiAvailability.getInstance().checkApiAvailability(api);
        checkApi.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Task<T> result;

                try {
                    if (task.isSuccessful()) {
                        result = transformer.transform(api);
                    } else {
                        final Exception e = task.getException();
                        // A failed check with no exception still yields a failed task, so the
                        // handler always receives a failure it can inspect.
                        if (e == null) {
                            result = Tasks.forException(new IllegalStateException("Unexpected failure"));
                        } else {
                            result = Tasks.forException(e);
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions thrown by the transformer are logged and converted into a failed
                    // task, so the handler is still called.
                    PlotLogger.logError(context, "GoogleThreadRunner", "Failed to run API task", ex);
                    result = Tasks.forException(ex);
                }

                GoogleTaskRunner.this.postResult(result, resultHandler);
            }
        });
    }
}
