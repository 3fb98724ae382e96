package com.calravik.retail.android.internal.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncRunner {
    /**
     * A single thread, so on Android P and above suppliers run one at a time in submission order.
     */
    public static ExecutorService executor  = Executors.newSingleThreadExecutor(new NamedThreadFactory("plot"));

    public static <T> void runAsync(final Context context, final ValueSupplier<T> supplier,
                                    final ValueConsumer<T> consumer) {
        // getMainExecutor needs API 28, which is why this branch requires P.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            final CompletableFuture<T> future = CompletableFuture.supplyAsync(supplier::get, executor);

            // With a context the consumer runs on the main thread. Without one it runs on the plot
            // thread. With no consumer the result is dropped.
            if (consumer != null && context != null) {
                future.thenAcceptAsync(val -> consumer.accept(val), context.getMainExecutor());
            }else if(consumer != null) {
                future.thenAcceptAsync(val -> consumer.accept(val), executor);
            }
        } else {
            // below Android P the deprecated AsyncTask is used
            final AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
                @Override
                public T doInBackground(final Void... input) {
                    return supplier.get();
                }

                @Override
                public void onPostExecute(final T result) {
                    if (consumer != null) {
                        consumer.accept(result);
                    }
                }
            };
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // This path uses the shared AsyncTask pool, so tasks may overlap, unlike the
                // single-thread path. onPostExecute delivers on the main thread.
                TaskExecutor.executeTask(task);
            } else {
                task.execute();
            }
        }
    }

    public static void runOnBackground(Runnable runnable) {
        // No context and no consumer, so the runnable's completion is not reported.
        runAsync(null,() -> { runnable.run(); return null; }, null);
    }

    public static final class TaskExecutor {
        /**
         * Executes an AsyncTask on {@link AsyncTask#THREAD_POOL_EXECUTOR}.
         *
         * @param asyncTask An AsyncTask to execute on a ThreadPoolExecutor.
         * @param args      Optional arguments to pass to execute.
         * @param <Params>   Type of the input of the background task.
         * @param <Progress> Type of the progress of the background task.
         * @param <Result>   Type of the result of the background task.
         */
        @SafeVarargs
        public static <Params, Progress, Result> void executeTask(
                final AsyncTask<Params, Progress, Result> asyncTask, final Params... args) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }
}
