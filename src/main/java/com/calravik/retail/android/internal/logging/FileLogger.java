/*
 * Appends log lines to one text file per day, named from a prefix and the date, and prunes old
 * daily files when a day's file is first created. Each warn, error or debug call formats a
 * timestamped line and appends it to that day's file. Calls made on the main thread hand the write
 * to a background thread. A Throwable follows its line, as its message alone for network errors
 * and as a full stack trace otherwise. Failures inside log reach logcat only once per instance;
 * background write failures reach logcat each time.
 */
package com.calravik.retail.android.internal.logging;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.api.NetworkErrors;
import com.calravik.retail.android.internal.helpers.AsyncRunner;
import com.calravik.retail.android.internal.helpers.DateFormats;
import com.calravik.retail.android.internal.util.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger implements Logger {

    public final SimpleDateFormat dateFormat;
    public final String logPrefix;

    public final Clock clock;
    /**
     * Set on the first create or write failure seen in log and never reset, so later failures on
     * that path stay silent.
     */
    public boolean errorReported = false;

    public FileLogger(Clock clock, Context context, String logPrefix) {
        if (clock == null) {
            throw new IllegalArgumentException();
        }

        if (logPrefix == null) {
            throw new IllegalArgumentException();
        }

        this.clock = clock;
        this.logPrefix = logPrefix;

        this.dateFormat = DateFormats.defaultFormat();
    }

    @Override
    public final void warn(String message1, String message2, Option<Throwable> option) {
        // message1 is ignored here and in error and debug; only message2 reaches the file.
        log("WARN", message2, option);
    }

    @Override
    public final void error(String message1, String message2, Option<Throwable> option) {
        log("ERROR", message2, option);
    }

    @Override
    public final void debug(String message1, String message2, Option<Throwable> option) {
        log("DEBUG", message2, option);
    }

    public final void log(String level, String message, Option<Throwable> option) {
        Date d = clock.getDate();
        // Entry layout is timestamp, level and message separated by single spaces, e.g. a warn
        // call yields "<timestamp> WARN <message2>".
        String entry = String.format("%s %s %s", dateFormat.format(d), level, message);
        File logFile = fileFor(logPrefix, ".log", d);

        // first entry of the day: delete the logs that are 7 to 36 days old, then create today's file
        if (!logFile.exists()) {
            // Covers i = 7 through 36, 30 candidate days; 86400000 ms is one day, so i = 7 targets
            // the file dated a week before d, and files 37 or more days old stay. LogExporter
            // reads days -7 to 0, so the day -7 file goes once today's first entry is written.
            for (int i = 7; i < 37; i++) {
                Date old = new Date(d.getTime() - 86400000L * i);
                File oldLog = fileFor(logPrefix, ".log", old);

                if (oldLog.exists()) {
                    oldLog.delete();
                }
            }

            try {
                // A false return, when the file already exists, is not treated as an error; the
                // entry is still appended.
                logFile.createNewFile();
            } catch (IOException e) {
                // only the first failure is reported to logcat
                if (!errorReported) {
                    errorReported = true;
                    Log.v("PLOT/FileLog", "Error creating log file", e);
                }
                return;
            }
        }

        try {
            // On the main thread this only schedules the write, so an IOException caught here
            // comes only from a direct write off the main thread.
            writeEntry(logFile, entry, option);
        } catch (IOException e) {
            // only the first failure is reported to logcat
            if (!errorReported) {
                errorReported = true;
                Log.v("PLOT/FileLog", "Error writing to log file", e);
            }
        }

    }

    /**
     * Builds "<logPrefix>_<yyyy-MM-dd><extension>"; a new formatter per call avoids sharing a
     * SimpleDateFormat, which is not thread-safe, and the day follows the default time zone.
     */
    public static File fileFor(String logPrefix, String extension, Date d) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return new File(logPrefix + "_" + format.format(d) + extension);
    }

    public final void writeEntry(final File logFile, final String entry, final Option<Throwable> option) throws IOException {
        // option must be non-null because it is dereferenced below.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // on the main thread, write from a background thread instead
            AsyncRunner.runOnBackground(() -> logSafely(logFile, entry, option));
        } else {
            // true => append
            BufferedWriter w = new BufferedWriter(new FileWriter(logFile, true));
            // Appending keeps earlier entries of the same day; the finally closes the writer even
            // when a write throws, which also flushes its buffer.
            try {
                w.append(entry);
                w.newLine();

                if (!option.isEmpty()) {
                    Throwable e = option.get();

                    if (NetworkErrors.isNetworkError(e)) {
                        // network errors are logged with their message only
                        w.write("\t" + e.getMessage());
                    } else {
                        // PrintWriter writes through the same BufferedWriter, so the trace lands
                        // right after the entry line and is flushed when w closes.
                        e.printStackTrace(new PrintWriter(w));
                    }
                    w.newLine();
                }
            } finally {
                w.close();
            }
        }
    }

    /**
     * Runs on the background thread, where writeEntry writes directly instead of rescheduling;
     * each failure goes to logcat, not gated by errorReported.
     */
    private void logSafely(File logFile, String entry, Option option) {
        try {
            writeEntry(logFile, entry, option);
        } catch (Exception e) {
            Log.e("PLOT/FileLog", "Failed to log message", e);
        }
    }
}
