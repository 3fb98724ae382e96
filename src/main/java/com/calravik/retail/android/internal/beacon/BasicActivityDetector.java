/*
 * Turns activity-recognition transitions into stored settings, logged events, broadcasts and
 * geofence match runs. onActivities collects the activities named by segmentation properties of
 * notifications. It registers their enter and exit transitions on the first call, and later stops
 * and re-registers when an hour has passed or the set changed. Registration, removal and delivery
 * all share one PendingIntent from createPendingIntent. handle processes each delivered event,
 * keeping currentActivity and currentActivityExited as state across calls, and runs a transition
 * match through the event marker when one is set.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.geofence.Callback2;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationBlockReason;
import com.calravik.retail.android.internal.model.NotificationResult;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.ActivityType;
import com.calravik.retail.android.internal.monitor.BaseMonitor;
import com.calravik.retail.android.internal.monitor.EventMarker;
import com.calravik.retail.android.internal.monitor.TransitionType;
import com.calravik.retail.android.internal.network.HttpMethodCodes;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.dispatch.BroadcastDispatcher;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ListHolder;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BasicActivityDetector extends BaseMonitor implements ReceiverRegistry {
  private static final String ACTION = "INTENT_ACTIVITY_DETECTION";
  private static final String LOG_TAG = "BasicActivityDetectionService";
  public final Context context;
  public final NotificationLookup notificationLookup;
  public final GoogleTaskRunner taskRunner;
  public final ActivityRecognitionClient activityClient;
  public final PermissionChecker permissionChecker;
  public final EventStore eventStore;
  public final Clock clock;
  public final Settings settings;
  /**
   * Built once and then reused, so every PendingIntent created from it has the same identity.
   */
  public Intent activityIntent;
  public EventMarker eventMarker;
  /**
   * Zero means onActivities has not run yet; after that it holds the clock time, in milliseconds,
   * of the last registration.
   */
  public long lastDetectionTime = 0L;
  /**
   * The activity set most recently registered; each newly derived set is compared against it to
   * decide whether to re-register.
   */
  public HashSet<ActivityType> lastActivities;
  /**
   * Starts as UNKNOWN and is replaced by each handled event that is not dropped as a duplicate
   * enter; it supplies previousActivity in the logged event.
   */
  public ActivityType currentActivity = ActivityType.UNKNOWN;
  /**
   * True after an exit or any other non-enter event, which lets a repeated enter of the same
   * activity through again.
   */
  public boolean currentActivityExited = false;

  public BasicActivityDetector(final Context context,
                               final NotificationLookup notificationLookup,
                               final GoogleTaskRunner taskRunner,
                               final PermissionChecker permissionChecker,
                               final EventStore eventStore,
                               final Clock clock,
                               final Settings settings) {
    this.context = context;
    this.notificationLookup = notificationLookup;
    this.taskRunner = taskRunner;
    this.activityClient = ActivityRecognition.getClient(context);
    this.permissionChecker = permissionChecker;
    this.eventStore = eventStore;
    this.clock = clock;
    this.settings = settings;
  }

  /**
   * Synchronized so that concurrent calls cannot interleave their updates of lastDetectionTime and
   * lastActivities.
   */
  @Override
  public final synchronized void onActivities(final ListHolder activities,
                                              final EntryCallback callbackName,
                                              final Option<PlotContext> context) {

    // Check if any segmentation activities added from Plot
    final HashSet<ActivityType> detectedActivities = new HashSet<ActivityType>();

    // Apply blocked notifications from segmentation rules.
    List<Notification2> blocked = new ArrayList<Notification2>(activities.primary);

    // Besides the primary list, only secondary results blocked for SEGMENTATION_FILTERED
    // contribute; results blocked for other reasons are ignored.
    for(NotificationResult blockedResult: activities.secondary) {
      if(blockedResult.reason.equals(NotificationBlockReason.SEGMENTATION_FILTERED)){
        blocked.add(blockedResult.notification);
      }
    }

    // Check the segmentation rules in the notifications. If an activity is there, always report that activity.
    for(Notification2 notification2: blocked) {
      for(SegmentationProperty property: notification2.segmentationProperties){
        // Both the current-activity and previous-activity keys add to the same set, so a
        // notification segmented on either one causes that activity to be registered.
        if(property.key.equals("plot_current_activity") || property.key.equals("plot_previous_activity")){
          // The value is cast to String, so a non-string value throws ClassCastException, and a
          // null value makes the string switch throw NullPointerException.
          final String code = (String)property.value;

          switch (code) {
            case "w": {
              detectedActivities.add(ActivityType.WALKING);
            }
              break;
            case "r": {
              detectedActivities.add(ActivityType.RUNNING);
            }
              break;
            case "c": {
              detectedActivities.add(ActivityType.BICYCLE);
            }
              break;
            case "s": {
              detectedActivities.add(ActivityType.STILL);
            }
              break;
            case "a": {
              detectedActivities.add(ActivityType.VEHICLE);
            }
              break;
            // Any other code adds UNKNOWN; because this is a set, several unrecognised codes still
            // add it only once.
            default: {
              detectedActivities.add(ActivityType.UNKNOWN);
            }
          }
        }
      }
    }

    // No earlier registration exists yet, so transitions are registered directly without stopping
    // first.
    if (lastDetectionTime == 0L) {
      // This will execute only the very first time
      lastDetectionTime = clock.getDate().getTime();

      this.lastActivities = detectedActivities;

      registerTransitions(detectedActivities, callbackName, context);

    } else if (updateAvailable(detectedActivities)) {
      // Time and set are recorded before stopping, so a further call with the same set within the
      // hour does nothing even if the stop has not finished.
      lastDetectionTime = clock.getDate().getTime();

      this.lastActivities = detectedActivities;

      // This onError(LOG_TAG) call is paired with the onComplete(LOG_TAG) call in reregister,
      // which runs only after deregistration completes.
      callbackName.onError(LOG_TAG);
      // If activity-recognition permission is missing, stopMonitoring returns early and the
      // reregister action never runs.
      stopMonitoring(
        () -> reregister(detectedActivities, callbackName, context),
        callbackName,
        context
      );
    }
  }

  /**
   * Runs as the stop callback, so new transitions are requested only after the old ones were
   * removed, whether or not that removal succeeded.
   */
  private void reregister(final Set<ActivityType> activities,
                          final EntryCallback callback,
                          final Option<PlotContext> context){
    registerTransitions(activities, callback, context);
    callback.onComplete(LOG_TAG);
  }

  /** Checks if 1 hour has passed or the detected activities differ from the previous ones. **/
  private boolean updateAvailable(final Set<ActivityType> detectedActivities) {
    // One hour is 3,600,000 ms; with lastDetectionTime 1,000,000 and now 4,700,000, 4,600,000 <
    // 4,700,000, so an update is due. The two containsAll checks together test set equality, so
    // {WALKING} against {WALKING, STILL} also counts as a change.
    return (lastDetectionTime + 60 * 60 * 1000) < clock.getDate().getTime()
      || (!lastActivities.containsAll(detectedActivities) || !detectedActivities.containsAll(lastActivities));
  }

  public final void registerTransitions(final Set<ActivityType> activities,
                                        final EntryCallback callbackName,
                                        final Option<PlotContext> context) {

    final boolean hasPermission = permissionChecker.hasActivityRecognition();

    // Check if allowed to call this one.
    if (!hasPermission) {
      PlotLogger.logDebug(this.context, context, LOG_TAG, "Cannot register for activity detection: no permission granted");
      return;
    }

    final ArrayList<ActivityTransition> transitions = new ArrayList<ActivityTransition>();

    // Each activity yields one enter and one exit transition, so three activities give six
    // transitions in the request.
    for (ActivityType activity : activities) {
      PlotLogger.logDebug(this.context, context, LOG_TAG, "Adding activity detection: %s", activity.label);

      transitions.add(new ActivityTransition.Builder()
        .setActivityType(activity.typeId)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        .build());

      transitions.add(new ActivityTransition.Builder()
        .setActivityType(activity.typeId)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        .build());
    }

    // An empty activity set sends no request and leaves the callback untouched.
    if (!transitions.isEmpty()) {
      ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

      // Marks the start of registration; onRegistered later calls onComplete with the same name
      // once the task finishes, whether it succeeded or failed.
      callbackName.onError(LOG_TAG + "_registerForTransitionUpdates");
      taskRunner.runApi(
        activityClient,
        (c) -> requestTransitionUpdates(request, c),
        (task) -> onRegistered(callbackName, context, task));
    }
  }

  public final PendingIntent createPendingIntent() {
    if (activityIntent == null) {
      activityIntent = new Intent(context, PlotBroadcastHandler.class);

      // Set the actions that are listened for.
      activityIntent.setAction(ACTION);
    }

    // Request code 0 with the same cached intent yields a matching PendingIntent each time, and
    // FLAG_UPDATE_CURRENT keeps a single instance; this is what lets removeTransitionUpdates
    // cancel the earlier registration. FLAG_MUTABLE lets Play services fill the transition result
    // into the intent.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(
      context,
      0,
      activityIntent,
      PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    return pendingIntent;
  }

  @Override
  public final Collection<String> getActions() {
    // Returns the same action that createPendingIntent puts on the delivery intent.
    return Collections.singleton(ACTION);
  }

  @Override
  public final void handle(Intent intent,
                           EntryCallback callbackName) {

    // extractResult returns null when the intent carries no transition result; the loop then sees
    // an empty list and does nothing.
    final ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

    // Every transition event in the intent is handled, in order.
    for (ActivityTransitionEvent transitionEvent : result != null ? result.getTransitionEvents() : Collections.<ActivityTransitionEvent>emptyList()) {
      final Option<ActivityTransitionEvent> event = new Some<ActivityTransitionEvent>(transitionEvent);
      final ActivityType activity;

      // Types from 100 upwards map like their counterparts below 100.
      switch (event.get().getActivityType()) {
        case DetectedActivity.STILL:
        case 103: { activity = ActivityType.STILL; }
        break;
        case DetectedActivity.ON_BICYCLE:
        case 101: { activity = ActivityType.BICYCLE; }
        break;
        case DetectedActivity.RUNNING:
        case 108: { activity = ActivityType.RUNNING; }
        break;
        case DetectedActivity.IN_VEHICLE:
        case 100: { activity = ActivityType.VEHICLE; }
        break;
        case DetectedActivity.WALKING:
        case 107: { activity = ActivityType.WALKING; }
        break;
        default: { activity = ActivityType.UNKNOWN; }
      }

      // Map the platform transition type to 1 (enter), 2 (exit) or 3 (other).
      int platformTransitionType;
      switch (event.get().getTransitionType()) {
        case ActivityTransition.ACTIVITY_TRANSITION_ENTER: platformTransitionType = 1; break;
        case ActivityTransition.ACTIVITY_TRANSITION_EXIT: platformTransitionType = 2; break;
        default: platformTransitionType = 3; break;
      }

      // An enter for the activity that is already current, and not exited since, is a duplicate
      // and is dropped.
      if (HttpMethodCodes.matches(platformTransitionType, 1) && activity.equals(currentActivity) && !currentActivityExited) {
        continue;
      }

      // Construct activity key
      final String receiverName = TransitionType.describe(platformTransitionType) + "-" + activity.label;

      // receiverName joins the described transition type and the activity label with a hyphen. It
      // selects the context here and is sent as the ActivityDetected extra below.
      final Option<PlotContext> trigger = notificationLookup.findByTriggerAndName(TriggerType2.TRIGGER_TRANSITION, receiverName, BasicActivityDetector.class);

      // Set the activity in the settings
      if (1 == platformTransitionType) {
        // Only an enter (1) records a current activity. Exit (2) and other (3) both take the else
        // branch, which clears the current activity and stores this one as previous.
        settings.setPreference("s_plot_current_activity", activity.code);
      } else {
        // Exit events means nothing is using this anymore.
        settings.setPreference("s_plot_current_activity", "");
        settings.setPreference("s_plot_previous_activity", activity.code);
      }

      // Only log the enter events.
      if (HttpMethodCodes.matches(platformTransitionType, 1)) {
        // previousActivity is read before currentActivity is reassigned below, so it holds the
        // activity that was current before this event.
        final Date date = clock.getDate();
        final HashMap<String, String> properties = new HashMap<String, String>(2);
        properties.put("currentActivity", activity.code);
        properties.put("previousActivity", currentActivity.code);
        eventStore.logEventWithTrigger("activity_changed", date, properties, trigger);
      }

      // Example: a WALKING enter sets currentActivityExited to false, so a second WALKING enter is
      // then skipped; after an exit it is true, and the next WALKING enter is handled.
      currentActivity = activity;
      currentActivityExited = !HttpMethodCodes.matches(platformTransitionType, 1);


      final String action = PackageIntents.qualifiedName(context, "plot.NewActivityEvent");
      final Intent newIntent = new Intent(action);
      // setPackage limits the broadcast to the app's own package.
      newIntent.setPackage(context.getPackageName());

      newIntent.putExtra("ActivityDetected", receiverName);

      PlotLogger.logDebug(this.context, None.<PlotContext>getInstance(), LOG_TAG, "Sending intent: %s", newIntent.getAction());

      BroadcastDispatcher.dispatch(
        LOG_TAG,
        callbackName,
        newIntent,
        PendingIntents.findReceiverClass("plot.NewActivityEvent",
          None.<PlotContext>getInstance(), this.context),
        this.context);

      // The field is read once into a local, so a concurrent setEventMarker cannot change it
      // between the null check and its use.
      EventMarker localEventMarker = eventMarker;

      if (localEventMarker != null) {
        // The marker is cast to GeofenceMatchService; any other EventMarker implementation throws
        // ClassCastException here.
        final GeofenceMatchService matchService = (GeofenceMatchService)localEventMarker;

        // The context is set on the match service's own lookup only for the match run and is
        // cleared straight after it.
        matchService.notificationLookup.setCurrent(trigger);
        matchService.metrics.startMatchTrace();
        // Starts the match trace and tags it with trigger source 1 before the run begins.
        matchService.metrics.putTriggerAttribute(1);

        matchService.doMatchRun(false,
          false,
          false,
          TriggerType2.TRIGGER_TRANSITION,
          callbackName,
          Callback2.NO_OP,
          trigger);

        matchService.notificationLookup.clearCurrent(trigger);
      }

      // Clean the current context
      notificationLookup.clearCurrent(trigger);
    }
  }

  @Override
  public final void stopMonitoring(final Action onStopped,
                                   final EntryCallback callbackName,
                                   final Option<PlotContext> context) {

    // Without permission the stop is skipped entirely: onStopped does not run and the callback
    // gets neither onError nor onComplete.
    if (!permissionChecker.hasActivityRecognition()) {
      return;
    }

    callbackName.onError(LOG_TAG + "_deregisterActivityDetectionService");
    taskRunner.runApi(activityClient, this::removeTransitionUpdates, (task) -> onDeregistered(context, onStopped, callbackName, task));
  }

  private void onDeregistered(Option<PlotContext> context,
                              Action onStopped,
                              EntryCallback callbackName,
                              Task task) {
    // A failed removal is only logged; onStopped still runs, so re-registration goes ahead
    // regardless.
    if (!task.isSuccessful()) {
      PlotLogger.logDebug(this.context, context, LOG_TAG,
        "Failed unregistering for transition updates with reason: %s",
        task.getException() != null ? task.getException().getMessage() : "Unknown");
    }

    onStopped.run();
    callbackName.onComplete(LOG_TAG + "_deregisterActivityDetectionService");

    notificationLookup.clearCurrent(context);
  }

  /**
   * Uses the same PendingIntent as requestTransitionUpdates, which is what identifies the
   * registration to remove.
   */
  private Task<Void> removeTransitionUpdates(ActivityRecognitionClient c) {
    return c.removeActivityTransitionUpdates(createPendingIntent());
  }

  @Override
  public final void setEventMarker(final EventMarker eventMarker) {
    this.eventMarker = eventMarker;
  }

  private void onRegistered(EntryCallback callbackName,
                            Option<PlotContext> context,
                            Task task) {
    // onComplete is called before the outcome is checked, so it fires for success and failure
    // alike.
    callbackName.onComplete(LOG_TAG + "_registerForTransitionUpdates");

    if (task.isSuccessful()) {
      PlotLogger.logDebug(this.context, context, LOG_TAG, "Successfully registered for transition updates");
    } else {
      PlotLogger.logDebug(this.context, context, LOG_TAG,
        "Failed registering for transition updates with reason: %s",
        task.getException() != null ? task.getException().getMessage() : "Unknown");

    }
  }

  private Task<Void> requestTransitionUpdates(ActivityTransitionRequest r,
                                              ActivityRecognitionClient c) {
    return c.requestActivityTransitionUpdates(r, createPendingIntent());
  }

}
