/*
 * Three-level logging contract taking two strings and an optional Throwable; CompositeLogger fans
 * calls out, while FileLogger writes only the second string.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.internal.util.Option;

/**
 * Logging interface.
 */
public interface Logger {

    void warn(String message1, String message2, Option<Throwable> option);

    void error(String message1, String message2, Option<Throwable> option);

    void debug(String message1, String message2, Option<Throwable> option);
}
