/*
 * Declares the event sink the handlers share: logging events with or without a trigger context,
 * storing event batches, recording location visits, merging property maps, flushing, and reading
 * stored events back; persistence is left to implementations.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface EventStore {
    void logEvent(String type, Date createdAt, Map<String, String> attributes);

    void logEventWithTrigger(String type, Date createdAt, Map<String, String> attributes, Option<PlotContext> triggers);

    void storeEvents(Collection<Event> events);

    void recordVisit(Date date, Option<GeoPointWithAccuracy> location, Option<PlotContext> trigger);

    void mergeProperties(Map<String, String> attributes, Map<String, String> properties);

    void flush();

    Set<Event> getEvents();
}
