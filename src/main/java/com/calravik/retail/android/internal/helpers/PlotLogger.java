/*
 * Static logging facade that writes to the Android log and to a remote Logger set through
 * setRemoteLogger. Debug messages pass only when enabled is true and can also be appended, with a
 * timestamp, to a PlotContext's buffer. Warnings and errors are always sent. Each method catches
 * every Throwable, so logging never throws to its caller.
 */
package com.calravik.retail.android.internal.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.SyncBuffer;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class PlotLogger {

    public static Logger localLogger;
    public static Logger remoteLogger;
    public static boolean enabled;

    public static void setLocalLogger(Logger localLogger) {
        PlotLogger.localLogger = localLogger;
    }

    public static void setRemoteLogger(Logger remoteLogger) {
        PlotLogger.remoteLogger = remoteLogger;
    }

    public static void setEnabled(boolean enabled) {
        PlotLogger.enabled = enabled;
    }

    /**
     * Uses the app label followed by "/Plot", for example "Shop/Plot", and falls back to the
     * package name when the label lookup throws.
     */
    public static String getAppTag(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence name = context.getPackageManager().getApplicationLabel(info);
            name = name == null ? packageName : name.toString();
            return name + "/Plot";
        } catch (Exception ignored) {
            return packageName + "/Plot";
        }
    }

    /**
     * Dropped entirely when enabled is false.
     */
    public static void logDebug(Context context, Option<PlotContext> plotContext, String tag, String format, Object... args) {
        if (!enabled) {
            return;
        }
        try {
            // Locale.US keeps number formatting the same on every device.
            String message = String.format(Locale.US, format, args);
            Log.d(getAppTag(context), message);
            // If remoteLogger has not been set, the exception raised here goes to the catch below,
            // after the Android log line has already been written.
            remoteLogger.debug(tag, message, None.getInstance());
            if (plotContext != null && plotContext.isDefined()) {
                DateFormat df = DateFormats.defaultFormat();
                PlotContext current = plotContext.get();
                String time = df.format(new Date());
                SyncBuffer logContext = current.logContext;
                // Appends under the buffer's own lock so concurrent writers do not interleave
                // lines.
                synchronized (logContext.lock) {
                    logContext.buffer.append(time).append(": ").append(message).append("\n");
                }
            }
        } catch (Throwable exc) {
            Log.e("PLOT", "Error logging developer debug message: " + format, exc);
        }
    }

    /**
     * Unlike logDebug, not gated by enabled.
     */
    public static void logWarning(Context context, String tag, String format, Object... args) {
        try {
            String message = String.format(Locale.US, format, args);
            Log.w(getAppTag(context), message);
            remoteLogger.warn(tag, message, None.getInstance());
        } catch (Throwable exc) {
            Log.e("PLOT", "Error logging developer debug message: " + format, exc);
        }
    }

    /**
     * Takes a ready message rather than a format; a null err reaches the remote logger as None
     * through optionOf.
     */
    public static void logError(Context context, String tag, String message, Throwable err) {
        try {
            Log.e(getAppTag(context), message, err);
            remoteLogger.error(tag, message, Options.optionOf(err));
        } catch (Throwable exc) {
            Log.e("PLOT", "Error logging developer debug message: " + message, exc);
        }
    }

}
