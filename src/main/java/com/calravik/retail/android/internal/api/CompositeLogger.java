/*
 * Forwards every warn, error and debug call unchanged to each logger in a held collection, in that
 * collection's iteration order.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public final class CompositeLogger implements Logger {
    /**
     * Kept by reference without copying, so later changes to the passed collection change who
     * receives messages; a logger that throws ends the loop, and the loggers after it miss that
     * call.
     */
    public Collection<Logger> loggers;

    public CompositeLogger(Collection<Logger> collection) {
        this.loggers = collection;
    }

    @Override
    public final void warn(String str, String str2, Option<Throwable> option) {
        for (Logger warn : this.loggers) {
            warn.warn(str, str2, option);
        }
    }

    @Override
    public final void error(String str, String str2, Option<Throwable> option) {
        for (Logger error : this.loggers) {
            error.error(str, str2, option);
        }
    }

    @Override
    public final void debug(String str, String str2, Option<Throwable> option) {
        for (Logger debug : this.loggers) {
            debug.debug(str, str2, option);
        }
    }
}
