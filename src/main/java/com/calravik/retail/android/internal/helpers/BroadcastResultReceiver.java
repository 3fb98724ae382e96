/*
 * Turns a broadcast round-trip into a blocking call. awaitResult registers this receiver for the
 * action, sends the request intent and waits up to 10 seconds. Meanwhile onReceive stores the
 * "value" parcelable list and signals. awaitResult then unregisters and returns that list, or an
 * empty list. The lock and condition coordinate the waiting thread with the thread that runs
 * onReceive.
 */
package com.calravik.retail.android.internal.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BroadcastResultReceiver extends BroadcastReceiver {
    public final ReentrantLock lock;
    public final Condition condition;
    public final Context context;
    public final String action;
    public final Intent intent;
    /**
     * Volatile so the waiting thread sees the list written in onReceive.
     */
    public volatile ArrayList result;

    public BroadcastResultReceiver(final Context context, final String action, final Intent intent) {
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
        this.result = null;
        this.context = context;
        this.action = action;
        this.intent = intent;
    }

    public Object awaitResult() {
        // Receivers registered without a handler run onReceive on the main thread, so waiting
        // there would block delivery until the timeout.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
        }
        final IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        lock.lock();
        try {
            // The broadcast is sent while the lock is held. onReceive needs the same lock, so it
            // cannot signal before await has released it and the signal is not lost.
            context.sendBroadcast(intent);
            // The timeout result is ignored; if no reply has arrived when await returns, result is
            // still null and an empty list is returned.
            condition.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
        context.unregisterReceiver(this);
        final ArrayList received = result;
        return received != null ? received : Collections.emptyList();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        lock.lock();
        try {
            // Lets parcelables of the app's own classes be unmarshalled from the extras.
            intent.setExtrasClassLoader(getClass().getClassLoader());

            this.result = intent.getParcelableArrayListExtra("value");
            condition.signalAll();
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the waiting thread then returns an empty
            // list after the timeout.
            PlotLogger.logError(context, "CaptureReceiver", "Unhandled exception", e);
        } finally {
            lock.unlock();
        }
    }
}
