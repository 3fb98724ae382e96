/*
 * Serves the latest contextual page to requesters in this app and stores new contextual pages when
 * notifications trigger. For a get-page broadcast, handle uses the stored page if its time is
 * within 15 minutes of now. Otherwise it starts a geofence match run, whose PageRequest callback
 * rereads the store and calls deliverPage. deliverPage broadcasts the page key, or an empty value,
 * with the caller's request id, logs contextualpage_sent, and clears the trigger context.
 * handleTrigger replaces the stored row for a contextual notification and logs
 * contextualpage_triggered for any notification, while clearCachedPage deletes the stored page
 * when its region type matches.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Observer;
import com.calravik.retail.android.internal.database.ContextualPageStore;
import com.calravik.retail.android.internal.database.BaseTable;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.TemplateEngine;
import com.calravik.retail.android.internal.model.EventRecord;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class ContextualPageService implements ReceiverRegistry, ContextualPageMarker {
    public final Context context;
    public final int cacheTimeoutMillis;
    public final Clock clock;
    public final Observer cachedPageStore;
    public final NotificationLookup triggerProvider;
    public final EventStore eventSink;
    /**
     * Starts empty and is set from outside; without it, a request with no usable cached page only
     * logs a warning and gets no response.
     */
    public Option<GeofenceMatchService> geofenceService = None.getInstance();

    private static final String ACTION_GET_CONTEXTUAL_PAGE = "com.calravik.internal.get_contextual_page";
    private static final String ACTION_CONTEXTUAL_PAGE_RESPONSE = "com.calravik.internal.get_contextual_page_response";
    private static final List<String> actions = Collections.singletonList(ACTION_GET_CONTEXTUAL_PAGE);

    public ContextualPageService(Context context,
                                 Observer cachedPageStore,
                                 Clock clock,
                                 NotificationLookup triggerProvider,
                                 EventStore eventSink) {
        this.context = context;
        this.cachedPageStore = cachedPageStore;
        this.clock = clock;
        // 60 * 1000 * 15 = 900000 milliseconds.
        this.cacheTimeoutMillis = 60 * 1000 * 15; // 15 minutes
        this.triggerProvider = triggerProvider;
        this.eventSink = eventSink;
    }

    @Override
    public Collection<String> getActions() {
        return actions;
    }

    @Override
    public void handle(final Intent i, EntryCallback cb) {
        final String action = i.getAction();
        if (ACTION_GET_CONTEXTUAL_PAGE.equals(action)) {
            final Option<PlotContext> trigger = triggerProvider.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, ContextualPageService.class);
            PlotLogger.logDebug(context, trigger, "BasicContextualPageService", "Requesting contextualPage");
            final String requestId = i.getStringExtra("requestId");
            // The observer given to the constructor must be a ContextualPageStore, or this cast
            // throws ClassCastException.
            final ContextualPageStore cachedPageStore = (ContextualPageStore) this.cachedPageStore;
            Option<EventRecord> candidate = cachedPageStore.getLatestPage();
            if (candidate.isDefined()) {
                final EventRecord page = candidate.get();
                final long now = clock.getDate().getTime();
                // The absolute difference also accepts a page stamped in the future. For example,
                // a page 10 minutes old gives 600000, below 900000, so it is served from cache;
                // one 20 minutes old falls through to a new match run.
                final long diff = Math.abs(page.date.getTime() - now);
                final boolean expired = diff < cacheTimeoutMillis;

                if (expired) {
                    PlotLogger.logDebug(context, trigger, "BasicContextualPageService", "Using cached Contextual Page");
                    deliverPage(candidate, requestId, trigger);
                    return;
                }
            }
            PlotLogger.logDebug(context, trigger, "BasicContextualPageService", "Contextual page not cached");
            if (geofenceService.isDefined()) {
                GeofenceMatchService matchService = this.geofenceService.get();
                PageRequest request = new PageRequest(this, requestId, trigger);
                matchService.metrics.startMatchTrace();
                matchService.metrics.putTriggerAttribute(6);
                // The page is delivered later, when PageRequest.onDone runs after the match, not
                // before this method returns.
                matchService.doMatchRun(false, false, false, TriggerType2.TRIGGER_FOREGROUND, cb, request, trigger);
            } else {
                PlotLogger.logWarning(context, "BasicContextualPageService", "Geofence Service unavailable");
            }
        }
    }

    public void deliverPage(Option<EventRecord> page,
                     String requestId,
                     Option<PlotContext> trigger) {
        PlotLogger.logDebug(context, trigger, "BasicContextualPageService", "Contextual page %s", page.isEmpty() ? "Not found" : "found");
        if (page.isDefined()) {
            // The broadcast value is the record's key, the same value logged as data below.
            broadcastResponse(page.get().key, requestId);
            final EventRecord rp = page.get();
            final Map<String, String> oldAttributes = rp.attributes;
            final HashMap<String, String> attributes = new HashMap<>(4);
            attributes.put("data", rp.key);
            attributes.put("trigger", rp.type.label);
            attributes.put("notification_id", rp.payload);
            // Adds the stored match attributes to the data, trigger and notification_id entries
            // before logging.
            eventSink.mergeProperties(attributes, oldAttributes);
            eventSink.logEventWithTrigger("contextualpage_sent", clock.getDate(), attributes, trigger);
        } else {
            // An empty value tells the requester that no page was found; the request id still lets
            // it match the response.
            broadcastResponse("", requestId);
        }
        triggerProvider.clearCurrent(trigger);
    }

    public void broadcastResponse(final String data,
                                   String requestId) {
        final Intent response = new Intent(ACTION_CONTEXTUAL_PAGE_RESPONSE);
        // Restricts delivery to receivers in this app's package.
        response.setPackage(context.getPackageName());

        response.putExtra("value", data);
        response.putExtra("requestId", requestId);

        context.sendBroadcast(response);
    }

    public void handleTrigger(Notification2 notification,
                              Option<PlotContext> trigger) {
        final Date now = clock.getDate();
        final ContextualPageStore cachedPageStore = (ContextualPageStore) this.cachedPageStore;
        if (notification.contextual) {
            // Only the latest contextual page is kept
            cachedPageStore.database.getDatabase().execSQL("DELETE FROM contextual_page");
            final SQLiteStatement statement = cachedPageStore.database.getDatabase()
                    .compileStatement("INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, ?, ?, ?, ?)");
            try {
                // Placeholders are filled from the notification id, region label, extras and
                // attributes before the data is stored; the event logged below uses the raw data
                // instead.
                statement.bindString(1, TemplateEngine.fillPlaceholders(notification.data, notification.getUniqueId(),
                        notification.regionLabel, notification.extras, notification.attributes));
                statement.bindString(2, notification.getType().label);
                // Stamped with the clock's current time in epoch milliseconds.
                statement.bindLong(3, now.getTime());
                statement.bindString(4, notification.getUniqueId());
                try {
                    statement.bindString(5, BaseTable.toJson(notification.attributes));
                } catch (JSONException e) {
                    // A JSON failure is rethrown unchecked, and the finally block still closes the
                    // statement.
                    throw new IllegalArgumentException("Marshalling error", e);
                }
                statement.execute();
            } finally {
                statement.close();
            }
        }

        final Map<String, String> oldAttributes = notification.attributes;
        final HashMap<String, String> attributes = new HashMap<>(4);
        attributes.put("data", notification.data);
        attributes.put("trigger", notification.getType().label);
        attributes.put("notification_id", notification.getUniqueId());
        eventSink.mergeProperties(attributes, oldAttributes);
        eventSink.logEventWithTrigger("contextualpage_triggered", clock.getDate(), attributes, trigger);
    }

    /**
     * Deletes the stored page only when its region type equals rt; with no stored page nothing
     * happens.
     */
    public void clearCachedPage(RegionType rt) {
        final ContextualPageStore cachedPageStore = (ContextualPageStore) this.cachedPageStore;
        final Option<EventRecord> maybeCached = cachedPageStore.getLatestPage();
        if (maybeCached.isDefined()) {
            if (maybeCached.get().type.equals(rt)) {
                cachedPageStore.database.getDatabase().execSQL("DELETE FROM contextual_page");
            }
        }
    }
}
