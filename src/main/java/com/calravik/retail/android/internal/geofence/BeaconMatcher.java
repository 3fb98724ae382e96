/*
 * Keeps the collaborators passed to its constructor in public, mutable fields and offers one
 * check, hasMatchingPayload, which compares a notification's trigger properties with a collection
 * of payload maps.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.broadcast.ContextualPageMarker;
import com.calravik.retail.android.internal.broadcast.ServiceMarker;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.model.Notification2;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BeaconMatcher implements MatchSink {

    /**
     * Starts as Collections.emptyList(), which is immutable, so code that fills it must assign a
     * new list rather than add to this one.
     */
    public List<Notification2> pendingMatches = Collections.emptyList();
    public Filter filter;
    public Source source;
    public ContextualPageMarker contextualPageMarker;
    public ServiceMarker serviceMarker;
    public Context context;
    public Sink sink;

    public BeaconMatcher(Filter filter,
                         Source source,
                         ContextualPageMarker contextualPageMarker,
                         ServiceMarker serviceMarker,
                         Context context,
                         Sink sink) {
        this.filter = filter;
        this.source = source;
        this.contextualPageMarker = contextualPageMarker;
        this.serviceMarker = serviceMarker;
        this.context = context;
        this.sink = sink;
    }

    /**
     * Returns true if the notification's payload matches any of the given payloads.
     */
    public boolean hasMatchingPayload(Notification2 notification, Collection<? extends Map<String, String>> payloads) {
        // Map.equals needs exactly the same key/value pairs, so a payload with an extra or missing
        // key does not match. An empty collection returns false, and triggerProperties must be
        // non-null because equals is called on it.
        for (Map<String, String> payload : payloads) {
            if (notification.triggerProperties.equals(payload)) {
                return true;
            }
        }

        return false;
    }
}
