/*
 * Records events and routes each one either to an app-declared receiver or into the local events
 * table. Every logging path builds an Event and goes through dispatchEvent, which looks up the
 * receiver class once, caches the result in filterClass, and then either broadcasts the event
 * under a lock or falls back to saveEvent. saveEvent writes to the database only when the
 * store-events preference is true or unset. Stored events are read back with getEvents and deleted
 * by id with storeEvents, and a plot.StoreEvents intent feeds events back through saveEvent.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.dispatch.BroadcastDispatcher;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Stream;
import com.calravik.retail.android.internal.api.Trigger;
import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manages events (location_acquired and custom events).
 * Events are either stored in the events table or sent in an intent if the app has declared an event filter.
 */
public final class EventStore2 implements EventStore, ReceiverRegistry {
    /**
     * storage, config and connector are cast inside the methods to the database event store,
     * PendingIntents and BroadcastLockFactory, so the instances passed in must be of those types.
     */
    public final Context context;
    public final Trigger storage;
    public final Stream config;
    public final Sink connector;
    public final Settings preferences;
    /**
     * Null until the first dispatchEvent call; after that it holds the lookup result, defined or
     * empty, and the choice between broadcasting and storing follows that first lookup.
     */
    public Option<Class<?>> filterClass;

    public EventStore2(Context context, Trigger storage, Stream config, Sink connector, Settings preferences) {
        this.context = context;
        this.storage = storage;
        this.config = config;
        this.connector = connector;
        this.preferences = preferences;
    }

    @Override
    public void logEvent(String type, Date time, Map<String, String> extra) {
        dispatchEvent(new Event(type, time, extra), None.getInstance());
    }

    /**
     * Deletes every row of the events table, because the where clause "1" matches all rows.
     */
    @Override
    public void flush() {
        ((com.calravik.retail.android.internal.database.EventStore) this.storage).helper.getDatabase()
                .delete("events", "1", null);
    }

    @Override
    public Set<Event> getEvents() {
        return ((com.calravik.retail.android.internal.database.EventStore) this.storage).getEvents();
    }

    @Override
    public void logEventWithTrigger(String type, Date time, Map<String, String> extra, Option<PlotContext> contextId) {
        // When a context is present, its uuid and trigger key are written into the caller's map,
        // which is changed in place and so must be mutable.
        if (contextId.isDefined()) {
            String uuidString = contextId.get().uuid.toString();
            extra.put("context_id", uuidString);
            extra.put("trigger", contextId.get().triggerType.key);
        }
        dispatchEvent(new Event(type, time, extra), contextId);
    }

    public void saveEvent(Event event) {
        // A missing store-events preference counts as true, so events are stored by default.
        if (this.preferences.getStoreEvents().getOrElse(true)) {
            ((com.calravik.retail.android.internal.database.EventStore) this.storage).addEvent(event);
        } else {
            // Storing events is disabled; the event is dropped.
            event.getType();
            Formatting.formatMap(event.getExtra());
        }
    }

    public void dispatchEvent(Event event, Option<PlotContext> contextId) {
        // The lookup uses the contextId of the first call only; later calls reuse the cached
        // result whatever context they carry.
        if (filterClass == null) {
            filterClass = PendingIntents.findReceiverClass("plot.FilterEvents", contextId,
                    ((PendingIntents) this.config).context);
        }
        // On the receiver path the event is sent as a one-element list, with the lock's id in
        // lockIndex and the context id added by NotificationLookup.
        if (filterClass.isDefined()) {
            EntryCallback token = ((BroadcastLockFactory) this.connector).newLock("BasicEventService");
            PackageIntents.qualifiedName(this.context, "plot.FilterEvents");
            Intent intent = new Intent(this.context, filterClass.get());
            intent.setAction(PackageIntents.qualifiedName(this.context, "plot.FilterEvents"));
            intent.putParcelableArrayListExtra("events", new ArrayList<>(Collections.singletonList(event)));
            BroadcastLockFactory.BroadcastLock lock = (BroadcastLockFactory.BroadcastLock) token;
            intent.putExtra("lockIndex", lock.id);
            NotificationLookup.addContextIdExtra(intent, contextId);
            BroadcastDispatcher.dispatch("BasicEventService", token, intent, PendingIntents.findReceiverClass(
                    "plot.FilterEvents", contextId, ((PendingIntents) this.config).context), this.context);
            // The lock is completed right after dispatch returns, under the same name it was
            // created with.
            lock.onComplete("BasicEventService");
        } else {
            // With no receiver declared, the event goes to saveEvent and is dropped there if
            // storing is turned off.
            saveEvent(event);
        }
    }

    @Override
    public void recordVisit(Date time, Option<GeoPointWithAccuracy> navigationLock, Option<PlotContext> contextId) {
        Map<String, String> extra = new HashMap<>(2);
        // Without a location the event carries an empty location and no accuracy; otherwise
        // latitude 52.1 and longitude 4.3 give location "52.1,4.3" plus an accuracy entry.
        if (navigationLock.isEmpty()) {
            extra.put("location", "");
        } else {
            GeoPointWithAccuracy point = navigationLock.get();
            extra.put("location", point.latitude + "," + point.longitude);
            extra.put("accuracy", point.accuracy + "");
        }
        this.dispatchEvent(new Event("location_acquired", time, extra), contextId);
    }

    @Override
    public void storeEvents(Collection<Event> events) {
        SQLiteDatabase db = ((com.calravik.retail.android.internal.database.EventStore) this.storage).helper
                .getDatabase();
        // Ids are collected in iteration order, so each one lines up with its placeholder below.
        int size = events.size();
        String[] idArray = new String[size];
        int i = 0;

        for (Event event : events) {
            idArray[i++] = event.getId();
        }

        // One placeholder is built per event; three events give the clause "id IN (?, ?, ?)" with
        // their ids as the bound arguments.
        StringBuilder b = StringBuilders.newStringBuilder("id IN (");
        StringBuilder questionMarks = new StringBuilder();

        for (i = 0; i < size; ++i) {
            if (i > 0) {
                questionMarks.append(", ");
            }
            questionMarks.append('?');
        }

        b.append(questionMarks.toString()).append(")");
        db.delete("events", b.toString(), idArray);
    }

    @Override
    public void mergeProperties(Map<String, String> to, Map<String, String> from) {
        // Copies each entry of from into to under a prefixed key, so "sku" becomes "payload_sku";
        // an existing key of that name in to is overwritten.
        for (Map.Entry<String, String> entry : from.entrySet()) {
            String key = StringBuilders.newStringBuilder("payload_").append(entry.getKey()).toString();
            to.put(key, entry.getValue());
        }
    }

    @Override
    public Collection<String> getActions() {
        // Registers for plot.StoreEvents only, the single action that handle acts on.
        return Collections.singletonList("plot.StoreEvents");
    }

    @Override
    public void handle(Intent intent, EntryCallback callback) {
        // Each event in the events extra goes through saveEvent, so the store-events preference
        // still applies; intents with other actions are ignored.
        if (intent.getAction().equals("plot.StoreEvents")) {
            Iterator i = intent.getParcelableArrayListExtra("events").iterator();

            while (i.hasNext()) {
                saveEvent((Event)i.next());
            }
        }
    }
}
