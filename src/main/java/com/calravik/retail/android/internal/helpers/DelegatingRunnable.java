/*
 * Adapts a BroadcastLock to Runnable so its release can go anywhere a Runnable is expected. run
 * just calls releaseLock.
 */
package com.calravik.retail.android.internal.helpers;

public final class DelegatingRunnable implements Runnable {
    public final BroadcastLockFactory.BroadcastLock target;

    public DelegatingRunnable(final BroadcastLockFactory.BroadcastLock target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.releaseLock();
    }
}
