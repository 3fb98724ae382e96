/*
 * Implements the logger interface by sending warnings and errors that carry a throwable to
 * Crashlytics through reflection. Crashlytics is called only if its class is present at runtime.
 * Debug messages are dropped. A per-instance counter caps reporting at five throwables, and after
 * that every warning and error is ignored.
 */
package com.calravik.retail.android.internal.beacon;

import android.util.Log;

import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CrashReporter implements Logger {

    /**
     * Counts report attempts and is never reset, so once it reaches 5 this instance stops
     * reporting for the rest of its life.
     */
    public int errorCount = 0;

    @Override
    public void debug(String tag, String message, Option<Throwable> throwable) {
    }

    @Override
    public void warn(String tag, String message, Option<Throwable> throwable) {
        this.reportCapped(message, throwable);
    }

    @Override
    public void error(String tag, String message, Option<Throwable> throwable) {
        this.reportCapped(message, throwable);
    }

    public void reportToCrashlytics(String message, Throwable throwable) {

        try {
            // The class is looked up by name, so nothing is linked at compile time. A missing
            // class or method, or a failure inside the invoked static method, lands in one of the
            // empty catches and ends the call quietly. The null receiver works because both
            // methods are invoked as static methods.
            Class<?> crashlyticsClazz = Class.forName("com.crashlytics.android.Crashlytics");
            Method logM = crashlyticsClazz.getMethod("log", String.class);
            logM.invoke(null, "Plot error: " + message);
            Method exceptionM = crashlyticsClazz.getMethod("logException", Throwable.class);
            exceptionM.invoke(null, throwable);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    public void reportCapped(String message, Option<Throwable> throwable) {
        try {
            // A message without a throwable is not reported and does not use up the budget.
            // Example: the sixth call with a throwable finds errorCount at 5 and does nothing.
            if (!throwable.isEmpty() && this.errorCount < 5) {
                // The counter is raised before the report, so an attempt that fails inside
                // reportToCrashlytics still counts against the cap.
                ++this.errorCount;
                this.reportToCrashlytics(message, throwable.get());
            }
        } catch (Throwable e) {
            // Throwables not caught in reportToCrashlytics, such as linkage or initializer errors,
            // are logged here instead of reaching the caller.
            Log.w("PLOT", "Failed to send message to Crashlytics", e);
        }

    }
}
