/*
 * Supplies the current time as a Calendar, as epoch milliseconds, as a Date or as local
 * milliseconds.
 */
package com.calravik.retail.android.internal.api;

import java.util.Calendar;
import java.util.Date;

public interface Clock {
    Calendar getCalendar();

    long getTimeMillis();

    Date getDate();

    long getLocalTimeMillis();
}
