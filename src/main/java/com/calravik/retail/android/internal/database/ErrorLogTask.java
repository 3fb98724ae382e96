/*
 * Builds and stores one "error" event when run, for a logged warning or error. execute collects
 * the level, message, domain and, if one is present, a text form of the throwable into an extras
 * map. It stamps the event with the logger's clock and adds it through the logger's store, cast to
 * EventStore. Any exception on the way is caught and written to the Android log.
 */
package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.api.NetworkErrors;
import com.calravik.retail.android.internal.util.Option;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class ErrorLogTask implements DatabaseTask {
    public final DatabaseLogger logger;
    public final String level;
    public final String message;
    public final Option<Throwable> exception;
    public final String domain;

    public ErrorLogTask(DatabaseLogger logger, String level, String message, String domain, Option<Throwable> exception) {
        this.logger = logger;
        this.level = level;
        this.message = message;
        this.domain = domain;
        this.exception = exception;
    }


    @Override
    public final void execute() {
        try {
            Map<String, String> extra = new HashMap<String, String>(4);
            extra.put("level", level);
            extra.put("message", message);
            extra.put("domain", domain);
            // For a network error only the throwable's message is kept. Any other throwable is
            // stored as its toString line, a newline and its full stack trace.
            if (!exception.isEmpty()) {
                Throwable t = exception.get();
                if (!NetworkErrors.isNetworkError(t)) {
                    StringWriter writer = new StringWriter();
                    writer.write(t.toString());
                    writer.write("\n");
                    t.printStackTrace(new PrintWriter(writer));
                    writer.flush();
                    writer.close();
                    extra.put("exception", writer.toString());
                } else {
                    extra.put("exception", t.getMessage());
                }
            }

            // The type "error" makes EventStore keep only the newest 30 error rows after this
            // insert.
            Event event = new Event("error", this.logger.handler.getDate(), extra);
            ((EventStore) this.logger.store).addEvent(event);
        } catch (Exception e) {
            Log.e("PLOT", "Failed to log event in DB (2)", e);
        }
    }
}
