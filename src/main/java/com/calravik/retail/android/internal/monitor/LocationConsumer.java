/*
 * Delivers one optional location per request, and Collector gathers candidate fixes until one is
 * accurate enough or its timeout task, handed to the clock's onDwell, runs finish. onLocations
 * keeps the most accurate fix through LocationFilter and calls finish once that fix's accuracy is
 * within goodAccuracy. finish passes the result to the consumer and then runs the cleanup
 * runnable, each at most once, by clearing both fields under lock.
 */
package com.calravik.retail.android.internal.monitor;

import android.location.Location;

import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public interface LocationConsumer {
    void onLocation(Option<GeoPointWithAccuracy> location);

    final class Collector {
        /**
         * The same instance goes to onDwell at construction and to onEnter in finish.
         */
        public final DatabaseTask timeoutListener = new DatabaseTask() {
            @Override
            public final void execute() {
                Collector.this.finish();
            }
        };

        public final Object lock = new Object();
        public final LocationFilter filter;
        /**
         * Never replaced by a less accurate fix, though a fix of equal accuracy can replace it.
         */
        public Option<GeoPointWithAccuracy> bestLocation = None.getInstance();
        public Option<GeoPointWithAccuracy> fallbackLocation = None.getInstance();
        public final EntryListener clock;

        public LocationConsumer consumer;
        public Runnable timeoutRunnable;

        public Collector(LocationFilter filter, EntryListener clock, LocationConsumer consumer, Runnable runnable, int timeoutMillis) {
            Preconditions.requireNonNull(filter);
            Preconditions.requireNonNull(consumer);
            Preconditions.requireNonNull(runnable);

            this.filter = filter;
            this.consumer = consumer;
            this.timeoutRunnable = runnable;
            this.clock = clock;
            clock.onDwell(this.timeoutListener, timeoutMillis);
        }

        public final void onLocations(List<Location> locations) {
            // A null consumer means finish already ran, so later batches are dropped.
            if (this.consumer == null) {
                return;
            }

            Formatting.formatCollection(locations);

            final Option<GeoPointWithAccuracy> currentLocation = bestLocation;

            // The current accuracy, or Float.MAX_VALUE when there is none, is the bar a new fix
            // must meet; otherwise orElse keeps the current fix. Example: with current accuracy
            // 150, a batch with accuracies [null, 120, 80] gives 80.
            bestLocation = filter.selectBest(
                locations,
                currentLocation.isEmpty() ?
                    Float.MAX_VALUE :
                    currentLocation.get().accuracy
            ).orElse(currentLocation);

            if (!bestLocation.isEmpty()) {
                // With goodAccuracy 100, a fix of 80 finishes the collection and a fix of 120
                // keeps it going.
                boolean hasEnoughAccuracy = bestLocation.get().accuracy <= filter.goodAccuracy;
                if (hasEnoughAccuracy) {
                    float accuracy = bestLocation.get().accuracy;
                    finish();
                }
            }
        }

        public final void finish() {
            if (consumer == null) {
                return;
            }

            clock.onEnter(this.timeoutListener);

            LocationConsumer consumer = null;
            Runnable runnable = null;

            // Both fields are taken and cleared under lock, so if the timeout and an accurate fix
            // race, only one caller delivers.
            synchronized (lock) {
                if (this.consumer != null) {
                    consumer = this.consumer;
                    this.consumer = null;
                }
                if (timeoutRunnable != null) {
                    runnable = timeoutRunnable;
                    timeoutRunnable = null;
                }
            }

            if (consumer != null) {
                consumer.onLocation(bestLocation.orElse(fallbackLocation));
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
