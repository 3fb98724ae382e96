/*
 * Turns a delay in seconds into Android alarms that wake the device and fire a PendingIntent,
 * either once or repeatedly. Times are measured from the injected Clock's current millisecond
 * reading on the elapsed-realtime timeline.
 */
package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Receiver;

public final class AlarmScheduler implements Receiver {

    public final AlarmManager alarmManager;
    public final Clock clock;

    public AlarmScheduler(AlarmManager alarmManager, Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    public void scheduleOnce(long durationSecs, PendingIntent pendingIntent) {
        final long now = clock.getTimeMillis();
        // The trigger time is now plus the delay in milliseconds; for example, a 90 second delay
        // with now at 5000 ms gives 95000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + (durationSecs * 1000), pendingIntent);
    }

    public void scheduleRepeating(long durationSecs, PendingIntent pendingIntent) {
        final long now = clock.getTimeMillis();
        // The first firing and the interval both equal the delay, so 60 seconds fires near now +
        // 60000 ms and then about every 60000 ms; setInexactRepeating lets the system shift these
        // times.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + (durationSecs * 1000), durationSecs * 1000, pendingIntent);
    }
}
