/*
 * Answers one location request by collecting fused-provider fixes into a
 * LocationConsumer.Collector. It takes shortcuts when fine location permission is missing or a
 * test location is configured. onLocationResult2 builds a LocationUpdateCallback that owns the
 * collector and a task that removes the callback from the provider. It then asks the shared
 * GoogleTaskRunner for the last known location, which may seed the collector's best fix, and for
 * live updates delivered to that callback, without waiting between the two requests. Each batch of
 * updates reaches the collector through the dispatcher's onExit, and an optional performance trace
 * runs from the request until locations arrive.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.helpers.Transformer;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

public final class GoogleLocationDao implements LocationRequester {
    public EntryListener dispatcher;
    public GoogleTaskRunner runner;
    public LocationFilter eventSink;
    public PermissionChecker scheduler;
    public Settings settings;
    public Context context;
    public final PerformanceTracker perfMonitor;

    public GoogleLocationDao(EntryListener client, GoogleTaskRunner runner, LocationFilter eventSink, PermissionChecker scheduler, Settings settings, Context context, PerformanceTracker perfMonitor) {
        this.dispatcher = client;
        this.runner = runner;
        this.eventSink = eventSink;
        this.scheduler = scheduler;
        this.settings = settings;
        this.context = context;
        this.perfMonitor = perfMonitor;
    }

    @Override
    public void onLocationResult2(final LocationConsumer consumer, final Option<PlotContext> contextOption) {
        // Without fine location permission, the consumer gets None at once and no provider call is
        // made.
        if (!this.scheduler.hasFineLocation()) {
            consumer.onLocation(None.getInstance());
            return;
        }

        final Option<GeoPointWithAccuracy> testLocation = settings.getTestLocation();
        if (!testLocation.isEmpty()) {
            final Option<Boolean> debugEnabled = this.settings.getDebugEnabled();
            // A missing debug setting counts as false, so the test location is then ignored.
            final boolean reportTestLocation = !debugEnabled.isEmpty() && debugEnabled.get();

            if (reportTestLocation) {
                consumer.onLocation(testLocation);
                return;
            } else {
                PlotLogger.logWarning(this.context, "GoogleLocationDao",
                        "Ignoring test location. Debug flag not set in plotconfig.json.");
            }
        }

        // An interval of 100 ms with a fastest interval of 0 asks for fixes as often as the
        // provider can give them, and a max wait of 2500 ms caps how long fixes may be batched
        // before delivery.
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setFastestInterval(0);
        locationRequest.setInterval(100);
        // An absent emulator-testing setting counts as false, which gives balanced power accuracy;
        // only emulator testing uses high accuracy.
        final boolean testMode = this.settings.getEmulatorTesting().getOrElse(false);
        final int priority;
        if (testMode) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            PlotLogger.logDebug(
                    context, contextOption,
                    "GoogleLocationDao", "Running on emulator so using high accuracy location");
        } else {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        locationRequest.setPriority(priority);
        locationRequest.setMaxWaitTime(2500);

        // This is built before the trace and the API calls, so both requests below feed one
        // collector.
        final LocationUpdateCallback locationUpdateCallback = new LocationUpdateCallback(locationRequest, consumer);

        // Start the performance trace for this location request
        try {
            // Any failure while starting the trace is caught, so tracing never blocks the location
            // request; the trace is kept on the shared tracker so that onLocationResult can stop
            // it.
            if (this.perfMonitor.enabled) {
                (this.perfMonitor.fallbackTrace = FirebasePerformance.getInstance().newTrace("get_location_trace")).start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // The last-location handler writes into the same collector, so a cached fix can compete
        // with live updates for the best location.
        final LocationLastResultCallback lastLocationHandler = new LocationLastResultCallback(locationUpdateCallback);
        runner.runApi(LocationServices.getFusedLocationProviderClient(this.context), new LastLocationFetcher(), lastLocationHandler);
        // LocationFailureCallback only logs registration failures; the consumer is not told of
        // them here.
        runner.runApi(LocationServices.getFusedLocationProviderClient(this.context), new LocationUpdateRequester(locationUpdateCallback), new LocationFailureCallback(locationUpdateCallback));
    }

    public final class LocationUpdateCallback extends LocationCallback {
        public final GoogleLocationDao owner = GoogleLocationDao.this;
        public final LocationRequest request;
        /**
         * Unregisters this callback from the fused provider and logs a failed removal. The task is
         * handed to the collector, which decides when to run it.
         */
        public final Runnable removeUpdatesTask = new Runnable() {
            @Override
            public void run() {
                runner.runApi(LocationServices.getFusedLocationProviderClient(context), new Transformer<FusedLocationProviderClient, Task<Void>>() {
                    @Override
                    public Task<Void> transform(FusedLocationProviderClient from) {
                        return from.removeLocationUpdates(LocationUpdateCallback.this);
                    }
                }, new ResultHandler<Task<Void>>() {
                    @Override
                    public void handle(Task<Void> result) {
                        if (!result.isSuccessful()) {
                            PlotLogger.logWarning(context, "GoogleLocationDao", "Failed to perform operation: %s", Formatting.formatObject(result.getException()));
                        }
                    }
                });
            }
        };
        /**
         * Gathers fixes for one request and reports to the consumer; LocationLastResultCallback
         * also reads and updates its best location.
         */
        public final LocationConsumer.Collector resultHandler;

        public LocationUpdateCallback(LocationRequest request, LocationConsumer consumer) {
            // removeUpdatesTask is a field initializer, so it is already set when it is passed
            // here.
            this.resultHandler = new LocationConsumer.Collector(eventSink, dispatcher, consumer, this.removeUpdatesTask, 10000);
            this.request = request;
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
            // Provider callbacks arrive on the main looper; posting through the dispatcher's
            // onExit hands the locations to the collector as a dispatcher task instead.
            dispatcher.onExit(new DatabaseTask() {
                @Override
                public void execute() {
                    LocationUpdateCallback.this.resultHandler.onLocations(locationResult.getLocations());

                    // Stop the performance trace once locations arrived
                    try {
                        // The trace is stopped on every batch, and any exception from stopping it
                        // is swallowed so that location handling continues.
                        if (perfMonitor.enabled) {
                            perfMonitor.fallbackTrace.stop();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
        }
    }
}
