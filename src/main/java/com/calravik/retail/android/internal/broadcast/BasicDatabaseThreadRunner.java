/*
 * Keeps a FIFO queue of database tasks and drains it on one HandlerThread, running every task
 * taken by one message inside a single transaction. onExit adds a task and starts the worker on
 * first use; enqueue only adds one. Both then nudge the handler once it exists, and tasks queued
 * before the looper is ready are drained by the message sent from onLooperPrepared. onDwell queues
 * a task after a delay and records the delayed runnable in pendingTasks, so onEnter can cancel it
 * before it fires. The queue and the listener list are guarded by lock, while pendingTasks is
 * touched only on the worker thread.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.util.None;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Runs database tasks on a dedicated background thread, inside a transaction.
 */
public final class BasicDatabaseThreadRunner implements EntryListener {
    public final Context context;
    /**
     * Null until the worker's looper is prepared; until then tasks simply wait in the queue, and
     * post and onDwell only log.
     */
    public Handler handler;
    /**
     * Tasks waiting to run, oldest first; read and written only while holding lock.
     */
    public final LinkedList<DatabaseTask> queue = new LinkedList<>();
    public final Object lock = new Object();
    /**
     * Maps each task scheduled by onDwell to its delayed runnable so it can be cancelled; every
     * access is made on the worker thread.
     */
    public final HashMap<DatabaseTask, Runnable> pendingTasks = new HashMap<>();
    /**
     * Run on the worker thread once its looper is ready, that is each time the runner starts.
     */
    public final ArrayList<Runnable> changeListeners = new ArrayList<>();

    /**
     * Created by the first onExit call; enqueue does not start it.
     */
    public WorkerThread thread;
    public final DatabaseHelper database;

    public BasicDatabaseThreadRunner(DatabaseHelper database,
                              Context context) {
        this.context = context;
        this.database = database;
    }

    @Override
    public void onExit(final DatabaseTask task) {
        Objects.requireNonNull(task);
        synchronized (lock) {
            // Checked and set under lock, so concurrent first calls start a single worker.
            if (thread == null) {
                thread = new WorkerThread();
                thread.start();
            }
            queue.add(task);
        }
        // If the looper is not ready yet, the message sent from onLooperPrepared picks this task
        // up instead.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public void addChangeListener(Runnable listener) {
        synchronized (lock) {
            changeListeners.add(listener);
        }
    }

    public void enqueue(final DatabaseTask task) {
        Objects.requireNonNull(task);
        synchronized (lock) {
            queue.add(task);
        }
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onEnter(final DatabaseTask task) {
        // Posted so the map changes on the worker thread; removeCallbacks stops the delayed onExit
        // if it has not fired yet.
        post(new Runnable() {
            @Override
            public void run() {
                Runnable timer = pendingTasks.remove(task);
                if (timer != null) {
                    handler.removeCallbacks(timer);
                }
            }
        });
    }

    public void post(final Runnable r) {
        // Read once into a local so the null check and the post use the same handler.
        final Handler handler = this.handler;
        if (handler != null) {
            final Runnable task = r;
            // Exceptions from the wrapped work are logged rather than thrown on the looper, so one
            // failing runnable does not stop later ones.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Exception e) {
                        PlotLogger.logError(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                    }
                }
            });
        } else {
            PlotLogger.logDebug(context, None.getInstance(), "BasicDatabaseThreadRunner", "Failed to run work");
        }
    }

    @Override
    public void onDwell(final DatabaseTask task,
                        int dwellTime) {
        // Example: onDwell(task, 5000) records the pending entry and, 5000 ms later, calls
        // onExit(task) to queue it; onEnter(task) before then removes the entry and cancels the
        // call.
        final Handler handler = this.handler;
        if (handler != null) {
            final Runnable t = new Runnable() {
                @Override
                public void run() {
                    try {
                        onExit(task);
                    } catch (Exception e) {
                        PlotLogger.logError(context, "BasicDatabaseThreadRunner", "Failed to perform delayed operation", e);
                    }
                }
            };
            // Posted before the delayed runnable is queued, so the entry is recorded before the
            // delay can fire.
            post(new Runnable() {
                @Override
                public void run() {
                    pendingTasks.put(task, t);
                }
            });
            handler.postDelayed(t, dwellTime);
        } else {
            PlotLogger.logDebug(context, None.getInstance(), "BasicDatabaseThreadRunner", "Failed to schedule work: %s", task);
        }
    }

    public final class WorkerThread extends HandlerThread {
        public WorkerThread() {
            super("plot");
        }

        @Override
        public void onLooperPrepared() {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (lock) {
                        // An early check skips opening the database and starting a transaction
                        // when an earlier message has already drained the queue.
                        if (queue.isEmpty()) {
                            return;
                        }
                    }
                    try (SQLiteDatabase db = database.getDatabase()) {
                        // Begins a transaction only if none is open, so all tasks drained by this
                        // message share one transaction.
                        if (!database.database.inTransaction()) {
                            database.database.beginTransaction();
                        }
                        try {
                            for (; ; ) {
                                DatabaseTask task;
                                // Each task is taken under lock but run outside it, so producers
                                // can keep queueing; tasks added meanwhile run in this same pass.
                                synchronized (lock) {
                                    if (queue.isEmpty()) {
                                        break;
                                    }
                                    task = queue.removeFirst();
                                }
                                if (task instanceof NamedDatabaseTask) {
                                    ((NamedDatabaseTask) task).getName2();
                                } else {
                                    task.getClass();
                                }
                                // Drops any pending delayed entry for this task before it runs.
                                pendingTasks.remove(task);
                                task.execute();
                            }
                        } finally {
                            // The commit runs even when a task throws; the exception then reaches
                            // the outer catch and is logged.
                            synchronized (lock) {
                                if (db != null && db.isOpen()) {
                                    try {
                                        database.commitTransaction();
                                    } catch (Exception e) {
                                        PlotLogger.logError(context, "BasicDatabaseThreadRunner", "Failed to close DB connection", e);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        PlotLogger.logError(context, "BasicDatabaseThreadRunner", "Unhandled exception in onPostExecute", t);
                    }
                }
            };
            // Drains anything queued before the handler existed.
            handler.sendEmptyMessage(0);
            ArrayList<Runnable> listeners;
            // Copied under lock so the listeners can be posted without holding it.
            synchronized (lock) {
                listeners = new ArrayList<>(changeListeners);
            }
            for (Runnable listener : listeners) {
                post(listener);
            }
        }
    }
}
