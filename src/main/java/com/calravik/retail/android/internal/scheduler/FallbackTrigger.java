/*
 * Arms an hourly repeating alarm whose broadcast, delivered to PlotBroadcastHandler, starts a
 * fallback location request through the queue. Start and stop each rebuild the PendingIntent from
 * the same action, component and request code. Because of that, the cancel in stopLocationUpdates
 * matches the alarm set in startLocationUpdates. When the broadcast arrives, handle calls onError
 * with the trigger name and gives the queue a FallbackCompletion, which calls onComplete with that
 * same name once the queue answers.
 */
package com.calravik.retail.android.internal.scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.api.Receiver;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.monitor.BaseScanner;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.ContextProvider;
import com.calravik.retail.android.internal.util.None;

import java.util.Collection;
import java.util.Collections;

/**
 * Arms an alarm that requests a fallback location when it fires.
 */
public final class FallbackTrigger extends BaseScanner {

     public FallbackTrigger(Context context2, ContextProvider context,
                            Settings settings, Receiver alarms, FallbackLocationDao queue,
                           NotificationLookup notificationLookup) {
        super(context2, settings, notificationLookup);

        this.context2 = context2;
        this.contextHolder = context;
        this.alarms = alarms;
        this.queue = queue;
        this.notificationLookup = notificationLookup;
    }

    @Override
    public final void startLocationUpdates(int retryCount, EntryCallback tracker) {
        Receiver alarms = this.alarms;
        // 3600 is in seconds, the unit scheduleOnce also receives in this package, so the fallback
        // fires once an hour.
        final PendingIntent intent = buildPendingIntent();
        ((AlarmScheduler) alarms).scheduleRepeating(3600L, intent);
    }

    /**
     * @return the {@link PendingIntent} used to trigger the fallback location sample.
     */
    public final PendingIntent buildPendingIntent() {
        final Intent intent = new Intent(FallbackTrigger.FALLBACK_SLC_ACTION, null, context2, PlotBroadcastHandler.class);

        // PendingIntent matching ignores extras, so the action, the PlotBroadcastHandler component
        // and request code 0 identify this token; FLAG_UPDATE_CURRENT returns the existing token
        // when one matches.
        return PendingIntent.getBroadcast(contextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public final void stopLocationUpdates(EntryCallback tracker) {
        Receiver alarms = this.alarms;
        final PendingIntent intent = buildPendingIntent();
        ((AlarmScheduler) alarms).alarmManager.cancel(intent);
    }

    //
    // FALLBACK_SLC intent receiver.
    //

    private static final String FALLBACK_SLC_ACTION = "com.calravik.fallback-slc";
    public ContextProvider contextHolder;
    public Receiver alarms;
    public Context context2;
    public final FallbackLocationDao queue;
    public final NotificationLookup notificationLookup;

    @Override
    public final Collection<String> getActions() {
        return Collections.singletonList(FALLBACK_SLC_ACTION);
    }

    @Override
    public final void handle(Intent intent, EntryCallback tracker) {
        // Only the fallback action is acted on; any other intent is ignored.
        if (FALLBACK_SLC_ACTION.equals(intent.getAction())) {
            tracker.onError("FallbackSlcTrigger");
            // None.getInstance() is passed as an empty option, and the FallbackCompletion closes
            // the run on the same tracker.
            queue.onLocationResult2(new FallbackCompletion(tracker), None.getInstance());
        }
    }
}
