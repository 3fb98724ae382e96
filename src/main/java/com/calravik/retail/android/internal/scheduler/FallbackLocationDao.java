/*
 * Gets one location from Android's LocationManager for a LocationConsumer, and reports permission
 * and provider state. onLocationResult2 builds an UpdateListener, an UpdateRemover that wraps it,
 * and a Collector that runs that remover when it finishes. The collector first receives the last
 * known network and GPS fixes. If neither is good enough, the listener is registered with the
 * network and passive providers and forwards each update to the collector. When the collector
 * finishes, by accuracy or by timeout, the remover unregisters the listener.
 */
package com.calravik.retail.android.internal.scheduler;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.monitor.IntPair;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FallbackLocationDao implements PermissionStateProvider, LocationRequester {
    public final LocationManager locationManager;
    public final Clock clock;
    public final Context context;
    public final PermissionChecker permissions;
    public final EntryListener eventSink;
    public final LocationFilter filter;
    public final boolean testMode;
    /**
     * The collection timeout in seconds, multiplied by 1000 for the Collector; LocationModule's 15
     * gives 15000 ms.
     */
    public final int intervalSeconds;

    public FallbackLocationDao(
        LocationManager androidLocationApi, Clock clock, Context plotContext,
        LocationFilter filter, EntryListener clockFilter,
        PermissionChecker permissionChecker, boolean testMode, int someInt
    ) {
        this.locationManager = androidLocationApi;
        this.clock = clock;
        this.context = plotContext;
        this.filter = filter;
        this.eventSink = clockFilter;
        this.permissions = permissionChecker;
        this.testMode = testMode;
        this.intervalSeconds = someInt;
    }

    @Override
    public final void onLocationResult2(LocationConsumer consumer, Option<PlotContext> plotContext) {
        // Without fine-location permission the consumer gets None at once and no collector is
        // built.
        if (!permissions.hasFineLocation()) {
            PlotLogger.logDebug(context, plotContext, "FallbackLocationDao", "No permission granted for using location services.");
            consumer.onLocation(None.getInstance());
            return;
        }

        // The listener is built first because the remover wraps it. Building the collector already
        // hands its timeout task to eventSink.
        UpdateListener updateListener = new UpdateListener();
        Runnable updateRemover = new UpdateRemover(updateListener);
        LocationConsumer.Collector locationCollector = new LocationConsumer.Collector(
            filter, eventSink, consumer,
            updateRemover, intervalSeconds * 1000
        );

        // Only enabled providers are listed, so a disabled provider yields no last-known fix.
        List<String> providers = locationManager.getProviders(true);
        providers.size();

        Location gpsLocation = null;
        Location networkLocation = null;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // Either fix may be null, and the filter skips nulls. Network is listed first, so when
        // both fixes have equal accuracy the network fix is kept. A recent fix within 100 m
        // finishes the collector here, and then no updates are requested.
        locationCollector.onLocations(Arrays.asList(networkLocation, gpsLocation));

        // Still waiting for a location accurate enough: listen for updates
        if (locationCollector.consumer != null) {
            // Until this point pendingListener is null, and UpdateListener drops every callback.
            updateListener.pendingListener = locationCollector;
            boolean waitForUpdates = false;

            try {
                boolean updatesRequested = false;
                // A minTime and minDistance of zero ask for every update; GPS updates are not
                // requested.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0, 0, updateListener
                    );
                    updatesRequested = true;
                }

                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        0, 0, updateListener
                    );
                    updatesRequested = true;
                }

                // The synthetic fix is timestamped now so that it passes the age check. Its
                // accuracy of 200 exceeds goodAccuracy 100, so it cannot finish the collection on
                // its own.
                if (testMode) {
                    Location testLocation = new Location("test");
                    testLocation.setAccuracy(200.0F);
                    testLocation.setTime(clock.getCalendar().getTimeInMillis());
                    testLocation.setLatitude(52.344032287597656);
                    testLocation.setLongitude(4.916769981384277);
                    updateListener.onLocationChanged(testLocation);
                    waitForUpdates = true;
                } else {
                    waitForUpdates = updatesRequested;
                }
            } catch (Exception e) {
                // Ignore
            }

            // Either no provider was registered or an exception came first, so finish runs now. It
            // delivers the best fix so far, or None, and runs the remover.
            if (!waitForUpdates) {
                locationCollector.finish();
            }
        }
    }

    @Override
    public final PermissionChecker getSettings() {
        return permissions;
    }

    @Override
    public final void addListener(ResultHandler<IntPair> handler) {
        // Without fine permission the pair is (1, 3). Fine permission without background
        // permission gives (2, getPermissionLevel()). With both permissions, the first value is 3
        // if the network or GPS provider is enabled, and 1 otherwise. Any exception is logged and
        // reported as (1, 3).
        try {
            if (!permissions.hasFineLocation()) {
                handler.handle(new IntPair(1, 3));
            } else if (!permissions.hasBackgroundLocation()) {
                handler.handle(new IntPair(2, getPermissionLevel()));
            } else {
                boolean isProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                handler.handle(new IntPair(isProviderEnabled ? 3 : 1, getPermissionLevel()));
            }
        } catch (Exception e) {
            PlotLogger.logError(context, "FallbackLocationDao", "Failed to determine whether state is enabled", e);
            handler.handle(new IntPair(1, 3));
        }
    }

    public final class UpdateListener implements LocationListener {
        /**
         * Read when each task runs, not when the update arrives.
         */
        public LocationConsumer.Collector pendingListener;

        @Override
        public final void onLocationChanged(final Location location) {
            // The update is handled inside a DatabaseTask given to eventSink.onExit; exceptions
            // raised there are logged, not rethrown.
            eventSink.onExit(new DatabaseTask() {
                @Override
                public final void execute() {
                    try {
                        LocationConsumer.Collector collector = pendingListener;
                        if (collector != null) {
                            collector.onLocations(Collections.singletonList(location));
                        }
                    } catch (Exception unexpectedException) {
                        PlotLogger.logError(context, "FallbackLocationDao", "Unexpected error after location change", unexpectedException);
                    }
                }
            });
        }

        /**
         * These callbacks do nothing, so a provider that is switched off mid-collection does not
         * end the collection early.
         */
        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }
    }

    public final class UpdateRemover implements Runnable {
        public final UpdateListener listener;

        public UpdateRemover(UpdateListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            // Collector.finish runs this at most once. A failure to unregister is logged, so
            // finish still completes.
            UpdateListener updateListener = listener;
            try {
                FallbackLocationDao.this.locationManager.removeUpdates(updateListener);
            } catch (Exception unexpectedException) {
                PlotLogger.logError(FallbackLocationDao.this.context, "FallbackLocationDao", "Failed to stop monitoring for locations", unexpectedException);
            }
        }
    }
}
