/*
 * Defers delivery of a listenable future: running this object hands the stored future to the
 * stored result handler, without checking whether the future has completed, on whichever thread
 * calls run.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.helpers.ResultHandler;

/**
 * Hands a future to its result handler when run.
 */
public final class FutureResultRunnable<T> implements Runnable {
    public final ResultHandler<ListenableFuture<T>> callback;
    public final ListenableFuture<T> future;

    public FutureResultRunnable(ResultHandler<ListenableFuture<T>> callback, ListenableFuture<T> future) {
        this.callback = callback;
        this.future = future;
    }

    @Override
    public void run() {
        this.callback.handle(this.future);
    }
}
