/*
 * Manages Google Play services geofences for the monitor base class. It builds circular geofences
 * from notifications and from a loaded-area center, registers and removes them against the
 * PendingIntent supplied by the base class, and turns delivered geofence intents into trigger
 * callbacks. Adding and removing first run an API availability check, then chain the real call as
 * a continuation. The final task goes to a TaskCompleteListener built with the task runner and the
 * caller's result handler. For incoming events, the trigger context is looked up before the
 * listener is called and cleared afterwards.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.HashSet;
import java.util.List;

public final class GeofenceHandler extends GeofenceMonitor {
    public final Context context3;
    public com.calravik.retail.android.internal.beacon.GoogleTaskRunner handler;
    public NotificationLookup tracker;

    public GeofenceHandler(Context ctx, Settings settings, com.calravik.retail.android.internal.beacon.GoogleTaskRunner handler, PermissionChecker permissionChecker, NotificationLookup sink) {
        super(ctx, settings, permissionChecker, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context3 = ctx;
        this.handler = handler;
        this.tracker = sink;
    }

    @Override
    public void removeAllGeofences(ResultHandler resultHandler) {
        // A new client holder is built on each call. Removal targets the geofences registered with
        // the PendingIntent from getPendingIntent, so that intent must match the one used when
        // adding.
        com.calravik.retail.android.internal.beacon.GeofenceHandler.GeofencingClientHolder holder = new GeofencingClientHolder(this.context3, LocationServices.getGeofencingClient(this.context3));
        PendingIntent intent = this.getPendingIntent();

        // The continuation removes geofences only if the availability check succeeded. Otherwise
        // it logs a warning and yields a completed null-result task, so the result handler is
        // still called.
        Task task = GoogleApiAvailability.getInstance().checkApiAvailability(holder.client, new GoogleApi[0]).continueWithTask(new GeofenceRemovalContinuation(holder, intent));

        task.addOnCompleteListener(new TaskCompleteListener(this.handler, resultHandler));
    }

    @Override
    public void processIntent(Intent intent, EntryCallback entryCallback) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        String errorMessage;
        if (event.hasError()) {
            errorMessage = "Unknown google play services geofencing error.";
            // Codes other than 1000 to 1002 keep the generic message. An error event only logs a
            // warning and raises no trigger.
            switch (event.getErrorCode()) {
                case 1000:
                    errorMessage = "Geofence is not available.";
                    break;
                case 1001:
                    errorMessage = "Monitoring too many geofences with google play services.";
                    break;
                case 1002:
                    errorMessage = "Too many pending intents for geofencing service.";
                    break;
            }

            PlotLogger.logWarning(this.context3, "BasicGoogleMonitoringService", "%s", errorMessage);
        } else {
            int transition = event.getGeofenceTransition();
            // Only transition codes 1 and 2 are handled. Any other transition is dropped without
            // logging.
            if (transition == 1 || transition == 2) {
                List<Geofence> geofences = event.getTriggeringGeofences();
                // Triggering ids are collected as a set, so a duplicate id appears once. The two
                // loaded-area ids are left out.
                HashSet<String> transformed = new HashSet<>();
                for (Object o : geofences) {
                    Geofence geofence = (Geofence) o;
                    boolean ignore = false;
                    String id = geofence.getRequestId();
                    // The loaded-area fences are internal and never count as triggered geofences.
                    if ("loaded_area_small".equals(id) || "loaded_area_big".equals(id)) {
                        ignore = true;
                    }
                    if (!ignore) {
                        transformed.add(id);
                    }
                }

                // The context is looked up before the listener runs. The finally block clears it
                // even if onTriggerGeofence throws, so no context is left current after a failure.
                Option<PlotContext> plotContext = this.tracker.findByTrigger(TriggerType2.TRIGGER_GEOFENCE, GeofenceHandler.class);

                try {
                    ((com.calravik.retail.android.internal.geofence.GeofenceMatchService) this.listener).onTriggerGeofence(entryCallback, plotContext);
                } finally {
                    this.tracker.clearCurrent(plotContext);
                }
            }
        }
    }

    @Override
    public Object createRegion(GeoPoint geoPoint, int geoRadius, boolean loadedAreaBig) {
        Geofence.Builder geofenceBuilder = new Geofence.Builder();
        // The id is always one of the two loaded-area names, and processIntent skips exactly those
        // two names when it collects triggering ids.
        String inRegionId = "";
        if (loadedAreaBig) {
            inRegionId = "loaded_area_big";
        } else {
            inRegionId = "loaded_area_small";
        }
        // The radius is used as given, with no check for zero or negative values. Only transition
        // type 2 is requested, and expiration is -1L.
        return geofenceBuilder.setRequestId(inRegionId).setCircularRegion(geoPoint.latitude, geoPoint.longitude, geoRadius).setExpirationDuration(-1L).setTransitionTypes(2).build();
    }

    @Override
    public void addGeofences2(List list, ResultHandler resultHandler) {
        // An empty list skips the API entirely. The handler gets an already-completed task with a
        // null result, so callers receive a finished task on either path.
        if (list.isEmpty()) {
            resultHandler.handle((Task) Tasks.forResult((Task) null));
        } else {
            // All geofences in the list go into one request with initial trigger 0. They are
            // registered together against the same PendingIntent that removeAllGeofences later
            // uses.
            GeofencingRequest geofencingRequest = (new GeofencingRequest.Builder()).addGeofences(list).setInitialTrigger(0).build();
            com.calravik.retail.android.internal.beacon.GeofenceHandler.GeofencingClientHolder holder = new GeofencingClientHolder(this.context3, LocationServices.getGeofencingClient(this.context3));
            PendingIntent intent = this.getPendingIntent();

            Task task = GoogleApiAvailability.getInstance().

                    checkApiAvailability(holder.client, new GoogleApi[0]).continueWithTask(new AddGeofencesContinuation(holder, geofencingRequest, intent));

            // The availability check and continuation follow the same pattern as removal, and the
            // result handler sees the final chained task.
            OnCompleteListener task1 = new TaskCompleteListener(this.handler, resultHandler);

            task.addOnCompleteListener(task1);
        }
    }

    @Override
    public Option<Geofence> createRegionOption(Notification2 notification, int expirationDuration) {
        // A geofence is built only when both a match range and a location are present. If either
        // is missing the result is None, with no log.
        if (!notification.matchRange.isEmpty() && !notification.location.isEmpty()) {
            int radius = notification.matchRange.get();
            // Example: a matchRange of 0 or -10 logs a warning naming the notification's unique id
            // and yields None. A matchRange of 150 gives a circle of radius 150.
            if (radius <= 0) {
                PlotLogger.logWarning(this.context3, "BasicGoogleMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", radius, notification.getUniqueId());
                return None.getInstance();
            } else {
                // The notification's unique id becomes the request id. The expirationDuration
                // argument supplies the transition types, while expiration itself is fixed at -1L.
                return new Some<>(new Geofence.Builder().setRequestId(notification.getUniqueId()).setCircularRegion(notification.location.get().latitude, notification.location.get().longitude, radius).setExpirationDuration(-1L).setTransitionTypes(expirationDuration).build());
            }
        } else {
            return None.getInstance();
        }
    }

    /**
     * Carries a geofencing client together with a context, which the continuations use for
     * logging. The client must be non-null, but the context is not checked.
     */
    public final class GeofencingClientHolder {
        public final Context context;
        public final GeofencingClient client;

        public GeofencingClientHolder(Context context, GeofencingClient client) {
            Preconditions.requireNonNull(client);
            this.context = context;
            this.client = client;
        }
    }

}
