/*
 * Produces significant-location-change triggers from fused location updates. startLocationUpdates
 * registers a broadcast PendingIntent for infrequent, batched updates. It is throttled by
 * lastRegistrationTime and gated by the service setting, the background-location setting and fine
 * permission. stopLocationUpdates removes that registration. Both methods bracket their
 * asynchronous call with callback.onError and callback.onComplete under a fixed key. handle
 * reduces delivered results to one best location and calls onTriggerSlc only when the location is
 * far enough from the stored notifications location; in debug mode, a stored test location
 * triggers directly.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.helpers.Transformer;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.BaseScanner;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class SlcLocationTrigger extends BaseScanner {
    public final LocationFilter locationFilter;
    public final com.calravik.retail.android.internal.beacon.GoogleTaskRunner handler;
    public final PermissionChecker permissions;
    public final Settings config;
    public final Clock clock;
    /**
     * Set to the clock time at construction, so any startLocationUpdates call within 60000 ms of
     * creating the trigger does nothing.
     */
    public long lastRegistrationTime;
    public final DatabaseHelper locationCache;
    public final NotificationLookup triggerSink;

    public SlcLocationTrigger(Context ctx, Settings settings, LocationFilter locationFilter, com.calravik.retail.android.internal.beacon.GoogleTaskRunner handler, Clock clock,
                              PermissionChecker permissionChecker, DatabaseHelper locationCache, NotificationLookup sink) {
        super(ctx, settings, sink);
        Preconditions.requireNonNull(locationFilter);
        this.locationFilter = locationFilter;
        this.handler = handler;
        Preconditions.requireNonNull(handler);
        Preconditions.requireNonNull(clock);
        Preconditions.requireNonNull(permissionChecker);
        this.permissions = permissionChecker;
        this.config = settings;
        this.clock = clock;
        this.lastRegistrationTime = clock.getTimeMillis();
        this.locationCache = locationCache;
        this.triggerSink = sink;
    }

    /**
     * Rebuilt on every call with the same action, component and request code 0. That way
     * removeLocationUpdates matches the intent earlier passed to requestLocationUpdates.
     */
    public static PendingIntent createPendingIntent(com.calravik.retail.android.internal.beacon.SlcLocationTrigger slcLocationTrigger) {
        Intent intent = new Intent("com.calravik.google-slc", null, slcLocationTrigger.context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(slcLocationTrigger.context, 0, intent, 167772160);
    }

    @Override
    public void startLocationUpdates(int radius, EntryCallback callback) {
        // Example: with the last registration at t=100000, a call at t=130000 gives 30000 and
        // returns at once, while a call at t=160000 gives 60000 and proceeds.
        long timeSinceLastReReg = this.clock.getTimeMillis() - this.lastRegistrationTime;
        // Re-register at most once a minute.
        if (timeSinceLastReReg < 60000L) {
            return;
        } else if (!this.config.getServiceEnabled().getOrElse(Boolean.valueOf(true))) {
            PlotLogger.logDebug(this.context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
        } else if (!this.config.getBackgroundLocationEnabled().getOrElse(Boolean.valueOf(true))) {
            PlotLogger.logDebug(this.context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
        } else if (!this.permissions.hasFineLocation()) {
            PlotLogger.logDebug(this.context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
        } else {
            // Updates come at most every 360000 ms (6 minutes), normally every 7200000 ms (2
            // hours), and may be batched for up to 60000 ms.
            final LocationRequest request = LocationRequest.create();
            request.setFastestInterval(360000L);
            request.setInterval(7200000L);
            if (this.config.getEmulatorTesting().getOrElse(Boolean.valueOf(false))) {
                request.setPriority(100);
            } else {
                request.setPriority(104);
            }

            request.setMaxWaitTime(60000L);
            // Example: a radius of 300 gives max(150, 250) = 250 metres, and a radius of 1000
            // gives 500 metres. The floor of 250 keeps small regions from demanding fine-grained
            // movement.
            float displacement = Math.max((float) radius * 0.5F, 250.0F);
            request.setSmallestDisplacement(displacement);
            // onError and onComplete receive the same key around the asynchronous request. The
            // finally block runs onComplete even if formatting or logging the failure throws.
            callback.onError("GoogleSlcTrigger_register");
            ResultHandler<Task<Void>> task = new ResultHandler<Task<Void>>() {
                @Override
                public void handle(Task<Void> task) {
                    try {
                        if (!task.isSuccessful()) {
                            Object error = Formatting.formatObject(task.getException());
                            PlotLogger.logWarning(SlcLocationTrigger.this.context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", error);
                        }
                    } finally {
                        callback.onComplete("GoogleSlcTrigger_register");
                    }
                }
            };
            this.handler.runApi(LocationServices.getFusedLocationProviderClient(this.context), new Transformer() {
                @Override
                public Object transform(Object client) {
                    // The PendingIntent is created inside the transformer, at the point where the
                    // task runner applies it to the client.
                    return ((FusedLocationProviderClient) client).requestLocationUpdates(request, com.calravik.retail.android.internal.beacon.SlcLocationTrigger.createPendingIntent(SlcLocationTrigger.this));
                }
            }, task);
            // The timestamp is set once the request is handed to the runner, not when it succeeds.
            // The blocked branches above leave it unchanged, so a refused attempt does not delay
            // the next one.
            this.lastRegistrationTime = this.clock.getTimeMillis();
        }
    }

    @Override
    public void stopLocationUpdates(final EntryCallback callback) {
        // Without fine location permission nothing is unregistered, and neither callback method is
        // called.
        if (!this.permissions.hasFineLocation()) {
            return;
        } else {
            // This key differs from the registration key, so the two brackets stay distinct. The
            // finally block guarantees the matching onComplete.
            callback.onError("GoogleSlcTriggerunregister");
            ResultHandler<Task<Void>> task = new ResultHandler<Task<Void>>() {
                @Override
                public void handle(Task<Void> task) {
                    try {
                        if (!task.isSuccessful()) {
                            Object error = Formatting.formatObject(task.getException());
                            PlotLogger.logWarning(SlcLocationTrigger.this.context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", error);
                        }
                    } finally {
                        callback.onComplete("GoogleSlcTriggerunregister");
                    }
                }
            };
            this.handler.runApi(LocationServices.getFusedLocationProviderClient(this.context), new Transformer() {
                @Override
                public Object transform(Object client) {
                    return ((FusedLocationProviderClient) client).removeLocationUpdates(com.calravik.retail.android.internal.beacon.SlcLocationTrigger.createPendingIntent(SlcLocationTrigger.this));
                }
            }, task);
        }
    }

    @Override
    public Collection<String> getActions() {
        // Both actions are handled by handle. Any other action reaching it is ignored.
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @Override
    public void handle(Intent intent, EntryCallback entryCallback) {
        String action = intent.getAction();
        this.locationCache.getDatabase();
        if ("com.calravik.google-slc".equals(action)) {
            // In debug mode, a stored test location triggers SLC directly and the location result
            // is not examined. Without a stored test location, processing falls through to the
            // normal path.
            if (this.config.getDebugEnabled().getOrElse(Boolean.valueOf(false))) {
                Option<GeoPointWithAccuracy> testLocation = this.config.getTestLocation();
                if (!testLocation.isEmpty()) {
                    GeoPointWithAccuracy geoPointWithAccuracy = testLocation.get();
                    Option<PlotContext> plotContext = this.triggerSink.findByTrigger(TriggerType2.TRIGGER_SLC, SlcLocationTrigger.class);
                    ((com.calravik.retail.android.internal.geofence.GeofenceMatchService) this.callbacks).onTriggerSlc(entryCallback, plotContext);
                    this.triggerSink.clearCurrent(plotContext);
                    return;
                }
            }

            // Intents without a location result are dropped silently.
            if (LocationResult.hasResult(intent)) {
                LocationResult result = LocationResult.extractResult(intent);
                List<Location> locations = result.getLocations();
                // selectBest receives Float.MAX_VALUE as its second argument. If it returns
                // nothing, handling stops with no trigger and no log.
                Option<GeoPointWithAccuracy> optBestLocation = this.locationFilter.selectBest(locations, Float.MAX_VALUE);
                if (!optBestLocation.isEmpty()) {
                    GeoPointWithAccuracy bestLocation = optBestLocation.get();
                }

                if (optBestLocation.isEmpty()) {
                    return;
                }

                GeoPointWithAccuracy location = optBestLocation.get();
                Option<GeoPoint> optNotificationsLocation = this.settingsStore.getNotificationsLocation();
                if (!optNotificationsLocation.isEmpty()) {
                    GeoPoint notificationsLocation = optNotificationsLocation.get();
                }

                // With no notifications location, every selected location counts as significant.
                if (!optNotificationsLocation.isEmpty()) {
                    GeoPoint last = optNotificationsLocation.get();
                    // Example: a distance of 30 from the notifications location is ignored and
                    // logged at debug level, while 80 counts as significant movement.
                    double distanceToLast = GeoDistance.haversine(location.latitude, location.longitude, last.latitude, last.longitude);
                    // Distances up to 50.0 from the notifications location are dropped. A NaN
                    // distance is dropped too, since !(NaN > 50.0) is true.
                    if (!(distanceToLast > 50.0)) {
                        if (PlotLogger.enabled) {
                            PlotLogger.logDebug(this.context, None.getInstance(), "SlcTrigger", "Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)", location.latitude, location.longitude, (int) location.accuracy);
                        }

                        return;
                    }
                }

                // This path looks up and clears the context through scanState, whereas the
                // test-location paths use triggerSink.
                Option<PlotContext> plotContext = this.scanState.findByTrigger(TriggerType2.TRIGGER_SLC, SlcLocationTrigger.class);
                if (PlotLogger.enabled) {
                    PlotLogger.logDebug(this.context, plotContext, "SlcTrigger", "Detected significant movement - %.4f,%.4f (%d)", location.latitude, location.longitude, (int) location.accuracy);
                }

                ((com.calravik.retail.android.internal.geofence.GeofenceMatchService) this.callbacks).onTriggerSlc(entryCallback, plotContext);
                this.scanState.clearCurrent(plotContext);
            }
        } else if ("plot.testLocation".equals(action) && this.config.getDebugEnabled().getOrElse(Boolean.valueOf(false))) {
            Option<GeoPointWithAccuracy> testLocation = this.config.getTestLocation();
            // Only the presence of a test location matters here; its coordinates are read but not
            // passed on to onTriggerSlc.
            if (!testLocation.isEmpty()) {
                GeoPointWithAccuracy geoPointWithAccuracy = testLocation.get();
                Option<PlotContext> plotContext = this.triggerSink.findByTrigger(TriggerType2.TRIGGER_SLC, SlcLocationTrigger.class);
                ((com.calravik.retail.android.internal.geofence.GeofenceMatchService) this.callbacks).onTriggerSlc(entryCallback, plotContext);
                this.triggerSink.clearCurrent(plotContext);
            }
        }
    }
}
