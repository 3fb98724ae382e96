/*
 * Forwards warn and error log calls as tasks that store an "error" event in the SQLite event
 * store, and ignores debug calls. Each call wraps its level, message, domain and optional
 * throwable in an ErrorLogTask and passes it to the entry listener. If that hand-off fails, the
 * failure goes to the Android log and is not thrown back to the caller.
 */
package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.api.Trigger;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.util.Option;

public final class DatabaseLogger implements Logger {
    /**
     * ErrorLogTask casts this to EventStore when it runs.
     */
    public final Trigger store;
    /**
     * Supplies the timestamp for each stored error event.
     */
    public final Clock handler;
    public final EntryListener executor;

    public DatabaseLogger(Trigger store, EntryListener executor, Clock handler) {
        this.store = store;
        this.handler = handler;
        this.executor = executor;
    }

    @Override
    public final void debug(String domain, String message, Option<Throwable> exception) {
        // only warnings and errors are stored in sqlite
    }

    @Override
    public final void warn(String domain, String message, Option<Throwable> exception) {
        try {
            // The level string is copied into the event's "level" extra.
            this.executor.onExit(new ErrorLogTask(this, "WARN", message, domain, exception));
        } catch (Exception e) {
            Log.e("PLOT", "Failed to log event in DB (1)", e);
        }
    }

    @Override
    public final void error(String domain, String message, Option<Throwable> exception) {
        try {
            this.executor.onExit(new ErrorLogTask(this, "ERROR", message, domain, exception));
        } catch (Exception e) {
            Log.e("PLOT", "Failed to log event in DB (1)", e);
        }
    }
}
