/*
 * Builds SimpleDateFormat instances in Locale.US, returning a new one on each call.
 */
package com.calravik.retail.android.internal.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {

    /**
     * Pattern example output: "2024-01-31 09:05:00 +0100".
     */
    public static SimpleDateFormat defaultFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    }

    public static SimpleDateFormat formatWith(String format) {
        return new SimpleDateFormat(format, Locale.US);
    }
}
