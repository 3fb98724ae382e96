package com.calravik.retail.android.internal.model;

import java.util.Date;

public final class TimedValue {
    public final String value;
    public final Date date;

    public TimedValue(String value, long timespan) {
        this.value = value;
        // timespan is in seconds, so 1500 becomes 1500000 milliseconds.
        this.date = new Date(timespan * 1000);
    }
}
