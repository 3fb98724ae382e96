/*
 * Groups two callback interfaces for upload results. Each has one method for the normal result and
 * one taking an Exception, and every method takes an optional PlotContext that may be empty.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.geohash.GeohashResponse;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * Outcome of the uploads of network/EventUploader: Failure receives the result of storeEvents,
 * Success the result of storeEventsAndLoadNotifications.
 */
public interface Outcome {
    public interface Success {
        /**
         * Delivers the events and a location, plus an optional geohash response and token; callers
         * must check each Option before reading it.
         */
        void onDataUpdate(Set<Event> events, GeoPoint location, Option<GeohashResponse> response, Option<String> token, Option<PlotContext> context);

        void onError(Exception error, Option<PlotContext> context);
    }

    public interface Failure {
        void onSendCompleted(Set<Event> events, Option<PlotContext> context);

        void onSendFailed(Exception error, Option<PlotContext> context);
    }

}
