/*
 * Hands out counted partial wake locks, each released when its hold count falls to zero or,
 * failing that, by a timeout posted on the main looper. newLock takes an id from a shared counter
 * and creates a PowerManager partial wake lock named after that id. It wraps the wake lock in a
 * BroadcastLock, whose constructor acquires it and schedules the timeout, and stores it in the
 * locks map so getLock can find it by id. Callers raise the count through onError and lower it
 * through onComplete. The timeout task logs a lock that is still held, releases it unless a
 * debugger is attached, and drops it from the map.
 */
package com.calravik.retail.android.internal.helpers;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.util.None;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class BroadcastLockFactory implements Sink {
    public final Context context;
    public final boolean debugEnabled;
    public final Handler handler;
    public final PowerManager powerManager;
    /**
     * Wrapped in a synchronized map so puts from newLock and removals by timeout tasks need no
     * outer locking; the shown code removes an entry only in the timeout task, not on a normal
     * release.
     */
    public Map<Integer, BroadcastLock> locks = Collections.synchronizedMap(new HashMap<Integer, BroadcastLock>());
    /**
     * Guarded by synchronized(this) in newLock, so each lock gets a distinct id and wake lock
     * name.
     */
    public int nextId = 0;

    /**
     * One trace record: the action ("init", "increment" or "decrement"), the caller's reason, and
     * the stack at that moment.
     */
    public static final class TraceEntry {
        public final String tag;
        public final String message;
        public final StackTraceElement[] stackTrace;

        public TraceEntry(String tag, String message, StackTraceElement[] stackTrace) {
            this.tag = tag;
            this.message = message;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Reference-counted wrapper around one wake lock; monitor guards holdCount, and once a release
     * has thrown, failed turns every later releaseLock call into a no-op.
     */
    public final class BroadcastLock implements EntryCallback {
        // Starts at 1: the creator holds the lock
        public int holdCount = 1;
        public final Object monitor = new Object();
        public final WakeLock wakeLock;
        public final String tag;
        public final int id;
        public ArrayList<TraceEntry> traces = null;
        public boolean failed = false;

        /**
         * Uses the fixed tag "NotificationHandler" and posts a DelegatingRunnable for this lock
         * after delayMillis instead of the timeout task below; nothing here puts the lock in the
         * locks map.
         */
        public BroadcastLock(final WakeLock wakeLock, long delayMillis, int id) {
            this.wakeLock = wakeLock;
            this.tag = "NotificationHandler";
            this.id = id;

            acquireAndSchedule(wakeLock, delayMillis, new DelegatingRunnable(this));
        }

        public BroadcastLock(WakeLock wakeLock, final String tag, final int id) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            this.id = id;

            // 80 * 1000 ms, so the timeout task checks the count 80 seconds after the lock is
            // acquired.
            final int timeout = 80 * 1000;
            // Releases the lock if it is still held once the timeout has passed

            acquireAndSchedule(wakeLock, timeout, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (holdCount > 0) {
                            PlotLogger.logWarning(context, "BroadcastLockFactory", "Lock not released on time: %s", BroadcastLock.this.tag);
                            // Traces exist only if debugEnabled was true when trace ran; each one
                            // becomes a header line followed by one stack frame per line.
                            if (traces != null) {
                                StringBuilder lockTrace = new StringBuilder();
                                for (TraceEntry trace : traces) {
                                    StackTraceElement[] stackTrace = trace.stackTrace;
                                    StringBuilder builder = new StringBuilder();
                                    for (StackTraceElement elem : stackTrace) {
                                        builder.append(elem.toString());
                                        builder.append("\n");
                                    }
                                    String stackTraceString = builder.toString();
                                    lockTrace.append(String.format("Trace - %s - %s:%n%s%n", trace.tag, trace.message, stackTraceString));
                                }
                                PlotLogger.logDebug(context, None.getInstance(), "BroadcastLockFactory", "Lock %s:\n%s", tag, lockTrace);
                            }

                            // Keep the lock while a debugger is attached.
                            if (!Debug.isDebuggerConnected()) {
                                releaseLock();
                            }
                        }

                        // Runs whether or not the lock was released here, so getLock(id) returns
                        // null once the timeout has passed.
                        locks.remove(id);
                    } catch (Exception e) {
                        PlotLogger.logError(context, "BroadcastLockFactory", "Failed to release lock after timeout", e);
                        // Marks the lock so that releaseLock returns early from now on.
                        failed = true;
                    }
                }
            });
        }

        /**
         * Called from both constructors; it uses the outer handler and debugEnabled, which the
         * factory constructor sets before any lock can exist.
         */
        public void acquireAndSchedule(WakeLock wakeLock, long delayMillis, Runnable task) {
            trace("init", tag);
            wakeLock.acquire();
            handler.postDelayed(task, delayMillis);
        }

        /**
         * Adds one hold under monitor; a lock whose count has already reached zero throws instead
         * of reopening.
         */
        @Override
        public void onError(String reason) {
            trace("increment", reason);
            synchronized (monitor) {
                if (holdCount == 0) {
                    throw new IllegalStateException("Lock already closed: " + tag);
                }
                holdCount++;
            }
        }

        /**
         * Removes one hold under monitor, but releases the wake lock only after leaving the
         * monitor and only on the step that reaches zero: a count of 2 becomes 1 with no release,
         * then 0 with a release, and any further call throws.
         */
        @Override
        public void onComplete(String reason) {
            trace("decrement", reason);
            boolean release = false;
            synchronized (monitor) {
                if (holdCount == 0) {
                    throw new IllegalStateException("Lock already closed: " + tag);
                }
                holdCount--;
                if (holdCount == 0) {
                    release = true;
                }
            }
            if (release) {
                releaseLock();
            }
        }

        /**
         * No-op unless debugEnabled; the list is created lazily and grows by one entry per call
         * until releaseLock clears it.
         */
        public void trace(String action, String reason) {
            if (!debugEnabled) {
                return;
            }
            if (traces == null) {
                traces = new ArrayList<>();
            }
            traces.add(new TraceEntry(action, reason, Thread.currentThread().getStackTrace()));
        }

        public void releaseLock() {
            if (failed) {
                return;
            }

            try {
                traces = null;
                // The isHeld check keeps a second release, for example from onComplete and then
                // from the timeout, from calling release on a lock that is no longer held.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (RuntimeException exc) {
                PlotLogger.logError(context, "BroadcastLockFactory", "Failed to release lock", exc);
                failed = true;
            }
        }

        /**
         * Returns this lock's id.
         */
        @Override
        public int getRetryCount() {
            return this.id;
        }
    }

    public BroadcastLockFactory(Context context) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.context = context;
        this.debugEnabled = false;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final EntryCallback getLock(int id) {
        return locks.get(id);
    }

    /**
     * The id is reserved inside synchronized(this), so concurrent callers never share one; the
     * constructor acquires the wake lock before the map put, so the lock is already held when the
     * caller receives it.
     */
    public final EntryCallback newLock(String tag) {
        int id;
        synchronized(this) {
            id = nextId;
            nextId += 1;
        }
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + id);
        BroadcastLock lock = new BroadcastLock(wakeLock, tag, id);
        locks.put(id, lock);
        return lock;
    }
}
