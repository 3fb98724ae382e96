/*
 * Decides whether stored events are old enough to force a sync. sync reads all events from the
 * owner's store and checks whether any is older than a cutoff derived from the owner's clock and
 * settings. If one is, it calls sendEventsAndSync with the whole set; otherwise it reports false
 * with the stored context.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Syncs the stored events when at least one of them is older than the allowed window.
 */
public final class StaleEventsUpdate implements NotificationSyncer.Syncer {
    public final TriggerType2 trigger;
    /**
     * Holds the optional context given to the constructor; it is forwarded with each result.
     */
    public final Option<PlotContext> storage;
    public final NotificationSyncer controller;

    public StaleEventsUpdate(NotificationSyncer controller, TriggerType2 trigger, Option<PlotContext> context) {
        this.controller = controller;
        this.trigger = trigger;
        this.storage = context;
    }

    @Override
    public void sync(Callbacks.ResultListener callback) {
        Set<Event> events = this.controller.store.getEvents();
        Calendar maxTime = this.controller.clock.getCalendar();
        // The cutoff lies the larger of maxRetrySeconds and the suspend interval before now, e.g.
        // 3600 gives one hour earlier.
        maxTime.add(Calendar.SECOND, -1 * Math.max(this.controller.maxRetrySeconds, this.controller.settingsStore.getSuspendInterval().getOrElse(Integer.valueOf(0)).intValue()));
        boolean eventsNeedSync = false;
        Iterator<Event> iterator = events.iterator();

        // Stops at the first event before the cutoff, because a single stale event is enough to
        // send the whole set.
        while(iterator.hasNext()) {
            Event event = iterator.next();
            Date eventTime = event.getTime();
            Calendar eventCal = Calendar.getInstance();
            eventCal.setTime(eventTime);
            if(eventCal.before(maxTime)) {
                eventsNeedSync = true;
                event.toString();
                break;
            }
        }

        if(eventsNeedSync) {
            // Null is passed for location, accuracy and beacon version, unlike the location-based
            // sync.
            NotificationSyncer.sendEventsAndSync(this.controller, events, null, null, null, this.trigger, callback, this.storage);
        } else {
            callback.onResult(false, this.storage);
        }

    }
}
