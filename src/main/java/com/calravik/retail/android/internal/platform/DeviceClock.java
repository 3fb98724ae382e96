package com.calravik.retail.android.internal.platform;

import android.os.SystemClock;

import com.calravik.retail.android.internal.api.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A clock that tells the actual system time.
 */
public final class DeviceClock implements Clock {

    @Override
    public Calendar getCalendar() {
        // Always set to UTC, whatever the device time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(getDate());
        return calendar;
    }

    @Override
    public long getTimeMillis() {
        // Milliseconds since boot, not affected by changes of the wall clock.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Date getDate() {
        return new Date();
    }

    /**
     * Returns wall-clock time shifted by the default zone's offset, including DST. At UTC+2 this
     * is epoch millis plus 7200000.
     */
    @Override
    public long getLocalTimeMillis() {
        final Date date = new Date();
        final int offset = TimeZone.getDefault().getOffset(date.getTime());
        return date.getTime() + offset;
    }
}
