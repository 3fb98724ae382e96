/*
 * Manages three alarms, all delivered as broadcasts to PlotBroadcastHandler and told apart by
 * action: a repeating data update, a one-shot dwell alarm and a one-shot data-update retry.
 * onStart cancels the data-update alarm and clears any dwell alarm. onStop arms the repeating data
 * update only when no matching PendingIntent exists yet. When an alarm fires, handle looks up the
 * job context through notificationLookup, passes it to the inherited callbacks and then clears it.
 * The WORK_INITIALIZE action re-runs onStop, so a missing data-update alarm is created again.
 */
package com.calravik.retail.android.internal.scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.api.Receiver;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

public final class JobTrigger extends MonitorState implements ReceiverRegistry {

    public final Context context;
    public final Receiver alarms;
    public final NotificationLookup notificationLookup;

    public JobTrigger(Context context, Receiver alarms,
                      NotificationLookup notificationLookup) {
        this.context = context;
        this.alarms = alarms;
        this.notificationLookup = notificationLookup;
    }

    /**
     * The data-update alarm is always cancelled together with its PendingIntent, and any pending
     * dwell alarm is cancelled too.
     */
    @Override
    public final void onStart() {
        final Intent dataUpdate = new Intent(DATA_UPDATE, null, context, PlotBroadcastHandler.class);
        final PendingIntent dataUpdateIntent = PendingIntent.getBroadcast(context, 0, dataUpdate,
                PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmScheduler) alarms).alarmManager.cancel(dataUpdateIntent);
        // Cancelling the PendingIntent itself, not only the alarm, removes the token. The
        // FLAG_NO_CREATE check in findPendingIntent then returns null, so a later onStop can arm
        // the data update again.
        dataUpdateIntent.cancel();

        // A delay of zero clears any pending dwell alarm without scheduling a new one.
        scheduleDwell(0);
    }

    @Override
    public final void onStop() {
        // A null result means a matching PendingIntent already exists, so nothing is rescheduled.
        final PendingIntent intent = findPendingIntent(DATA_UPDATE);
        // The repeat interval is 4 * 3600 = 14400 seconds, four hours.
        if (intent != null) {
            ((AlarmScheduler) alarms).scheduleRepeating(4 * 3600L, intent);
        }
    }

    @Override
    public final void scheduleDwell(long inside) {
        final Intent intent = new Intent(DWELL, null, context, PlotBroadcastHandler.class);
        final PendingIntent dwellIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ((AlarmScheduler) alarms).alarmManager.cancel(dwellIntent);

        // Each call first cancels the earlier dwell alarm, so at most one is pending. inside is a
        // delay in seconds, and only a positive value arms it; for example, scheduleDwell(600)
        // replaces any pending dwell with one firing 600 seconds later.
        if (inside > 0) {
            ((AlarmScheduler) alarms).scheduleOnce(inside, dwellIntent);
        }
    }

    @Override
    public final void scheduleDataUpdateRetry(boolean retry) {
        final Intent intent = new Intent(DATA_UPDATE_RETRY, null, context, PlotBroadcastHandler.class);
        final PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ((AlarmScheduler) alarms).alarmManager.cancel(retryIntent);

        // The pending retry is cleared either way, so false leaves none scheduled.
        if (retry) {
            // Retry after 30 minutes.
            final long RETRY_DELAY = 30 * 60;
            ((AlarmScheduler) alarms).scheduleOnce(RETRY_DELAY, retryIntent);
        }
    }

    //
    // Alarm receiver.
    //

    /**
     * @return a new {@link PendingIntent} for the action, or null when one already exists.
     */
    public final PendingIntent findPendingIntent(String action) {
        final Intent intent = new Intent(action, null, context, PlotBroadcastHandler.class);
        // FLAG_NO_CREATE returns null rather than creating a token, which tests whether a matching
        // PendingIntent exists without side effects.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);

        if (pending == null) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return null;
    }

    private static final String DATA_UPDATE = "com.calravik.job.dataupdate";
    private static final String DWELL = "com.calravik.job.dwell";
    private static final String DATA_UPDATE_RETRY = "com.calravik.job.dataupdate-retry";
    private static final String WORK_INITIALIZE = "com.calravik.work-initialize";

    @Override
    public final Collection<String> getActions() {
        return Arrays.asList(DATA_UPDATE, DWELL, DATA_UPDATE_RETRY, WORK_INITIALIZE);
    }

    @Override
    public final void handle(Intent intent, final EntryCallback tracker) {
        final String action = intent.getAction();
        if (DATA_UPDATE.equals(action) || DATA_UPDATE_RETRY.equals(action)) {
            // Looks up the job context for this class, hands it to the callbacks, and clears it
            // after the callback returns.
            Option<PlotContext> job = notificationLookup.findByTrigger(TriggerType2.TRIGGER_JOB, JobTrigger.class);
            callbacks.onTriggerJob(tracker, job);
            notificationLookup.clearCurrent(job);
        } else if (DWELL.equals(action)) {
            Option<PlotContext> job = notificationLookup.findByTrigger(TriggerType2.TRIGGER_JOB, JobTrigger.class);
            // Dwell uses the same lookup and cleanup but reports through onTriggerStart.
            callbacks.onTriggerStart(tracker, job);
            notificationLookup.clearCurrent(job);
        } else if (WORK_INITIALIZE.equals(action)) {
            // Arms the repeating data update again; an existing alarm is left as it is.
            onStop();
        }
    }
}
