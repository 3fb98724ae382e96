/*
 * Pairs a notification id with a time given in whole seconds.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;

public final class TimedValue {
    public final String notificationId;
    public final Date date;

    public TimedValue(String notificationId, long timespan) {
        this.notificationId = notificationId;
        // Seconds become milliseconds, so 90 becomes 90000 ms after the epoch.
        this.date = new Date(timespan * 1000);
    }
}
