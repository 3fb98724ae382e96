/*
 * Monitors geographic regions through the Awareness fence API. Registration and removal each wrap
 * a new fence client, run the Google API availability check on it, and then continue with a fence
 * add or remove continuation. The final task goes to the result handler through a
 * TaskCompleteListener on the task runner. Incoming fence intents are acted on only in the TRUE
 * state; the stored listener is then asked to match geofence notifications for the looked-up
 * context.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collections;
import java.util.List;

/**
 * Geofence handling based on the Awareness fence API.
 */
public final class AwarenessGeofenceHandler extends GeofenceMonitor {
  public final Context context;
  public GoogleTaskRunner taskRunner;
  public NotificationLookup notificationLookup;

  public AwarenessGeofenceHandler(Context context,
                                  Settings settings,
                                  GoogleTaskRunner taskRunner,
                                  PermissionChecker permissionChecker,
                                  NotificationLookup notificationLookup) {
    super(context, settings, permissionChecker, "plot.AwarenessGeofenceIntentHandler.geofenceTrigger");
    this.context = context;
    this.taskRunner = taskRunner;
    this.notificationLookup = notificationLookup;
  }

  @Override
  public final Object createRegion(GeoPoint center, int radius, boolean includeExits) {
    // Only an entering fence is built, with the int radius widened to double; the includeExits
    // flag does not affect the result.
    return LocationFence.entering(center.latitude, center.longitude, (double) radius);
  }

  @Override
  public final void processIntent(Intent intent,
                                  EntryCallback callbackName) {

    FenceState fenceState = FenceState.extract(intent);
    fenceState.getCurrentState();
    Collections.emptySet();

    int currentState = fenceState.getCurrentState();

    // Should only process when FenceState.TRUE.
    if (currentState == FenceState.TRUE) {
      Option<PlotContext> trigger = notificationLookup.findByTrigger(TriggerType2.TRIGGER_GEOFENCE, AwarenessGeofenceHandler.class);

      // The finally block clears the looked-up context even if the listener throws. The listener
      // is cast to GeofenceMatchService, so any other listener type throws ClassCastException
      // here.
      try {
        ((GeofenceMatchService) listener).onTriggerGeofence(callbackName, trigger);
      } finally {
        notificationLookup.clearCurrent(trigger);
      }
    }
  }

  public static final class AwarenessClient {
    public final Context context;
    public final FenceClient fenceClient;
    public AwarenessClient(Context context, FenceClient fenceClient) {
      Preconditions.requireNonNull(fenceClient);
      this.context = context;
      this.fenceClient = fenceClient;
    }
  }

  @Override
  public final void removeAllGeofences(ResultHandler resultHandler) {
    AwarenessClient c = new AwarenessClient(context, Awareness.getFenceClient(context));

    // Fence removal runs only as a continuation of the availability check, so
    // RemoveFenceContinuation receives that check's task together with the client wrapper.
    Task<Void> task = GoogleApiAvailability.getInstance()
      .checkApiAvailability(c.fenceClient)
      .continueWithTask(new RemoveFenceContinuation(c));
    task.addOnCompleteListener(new TaskCompleteListener(taskRunner, resultHandler));
  }

  /**
   * Adds fences for the given notifications to the fence client.
   * @param n List of notifications that should result in fences
   * @param resultHandler Callback on the outcome of the registration
   */
  @Override
  public final void addGeofences2(final List n,
                                  final ResultHandler resultHandler) {
    // With nothing to register, the handler is given an already-successful task, and neither a
    // fence client nor a PendingIntent is created.
    if (n.isEmpty()) {
      resultHandler.handle(Tasks.<Void>forResult(null));
      return;
    }

    AwarenessClient c = new AwarenessClient(context, Awareness.getFenceClient(context));
    // The PendingIntent is obtained before the availability check so the continuation can register
    // every fence against the same intent.
    PendingIntent pendingIntent = getPendingIntent();

    Task<Void> task = GoogleApiAvailability.getInstance()
      .checkApiAvailability(c.fenceClient)
      .continueWithTask(new AddFencesContinuation(c, n, pendingIntent));

    task.addOnCompleteListener(new TaskCompleteListener(taskRunner, resultHandler));
  }

  @Override
  public final Option<AwarenessFence> createRegionOption(Notification2 n, int transitionType) {
    // A notification needs both a location and a match range; if either is missing, no fence is
    // built and None is returned.
    if (n.location.isEmpty() || n.matchRange.isEmpty()){
      return None.getInstance();
    }

    GeoPoint geoPoint = n.location.get();

    // Bit 1 of transitionType selects an entering fence, and any value without that bit selects an
    // exiting one; for example, 3 gives entering and 2 gives exiting.
    if ((1 & transitionType) != 0) {
      return new Some<AwarenessFence>(
        LocationFence.entering(
          geoPoint.latitude,
          geoPoint.longitude,
          n.matchRange.get()));
    }

    return new Some<AwarenessFence>(
      LocationFence.exiting(
        geoPoint.latitude,
        geoPoint.longitude,
        n.matchRange.get()));

  }

}
