/*
 * Keeps a Nearby Messages background subscription for a set of iBeacon proximity UUIDs and turns
 * the beacon broadcasts it receives into sets of found and lost beacons. updateMonitoredRegions
 * replaces the subscription with two chained tasks, an unsubscribe and then a subscribe, both
 * aimed at the PendingIntent from getTriggerIntent. The registering flag lets only one replacement
 * run at a time. When that intent fires, handle gets its BEACON_TRIGGER action, passes the intent
 * with listener to taskRunner.runApi, and schedules a BeaconFlushTask after retryDelay. Register
 * and unregister each pass their key to the EntryCallback's onError before the work and to
 * onComplete after it.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.Beacon2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.monitor.BeaconMonitorCallback;
import com.calravik.retail.android.internal.monitor.MonitorCallbackListener;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

public final class BeaconMonitor implements BeaconMonitorCallback, ReceiverRegistry {
    private static final String TAG = "BeaconMonitoringService";
    /*package*/ static final String BEACON_TRIGGER = "com.calravik.internal.BeaconIntentHandler.beaconTrigger";
    /**
     * Keys passed to EntryCallback, one for each kind of operation: register, unregister and
     * flush.
     */
    private static final String ERROR_KEY_REGISTER = "BeaconMonitoringService_registerBackgroundMonitoring";
    private static final String ERROR_KEY_UNREGISTER = "BeaconMonitoringService_unregisterBackgroundMonitoring";
    private static final String ERROR_KEY_FLUSH = "BeaconMonitoringService_trigger";

    public MonitorCallbackListener callback;

    public Context context;

    public final GoogleTaskRunner taskRunner;
    public final EntryListener scheduler;
    public final PermissionChecker settings;
    /**
     * Passed unchanged to scheduler.onDwell as the delay before a BeaconFlushTask runs.
     */
    public final int retryDelay;
    public final NotificationLookup registry;

    /**
     * handle sets this and schedules a flush only while it is null; later triggers still feed the
     * listener but schedule nothing until it is null again.
     */
    public EntryCallback pendingCallback = null;

    /**
     * Filled only by BeaconListener. Beacon2 equality ignores accuracy, so repeated sightings of
     * one uuid/major/minor collapse into one entry. The two sets are separate, so one beacon can
     * be in both.
     */
    public HashSet<Beacon2> foundBeacons = new HashSet<>();
    public HashSet<Beacon2> lostBeacons = new HashSet<>();
    /**
     * True from the start of a replacement until its last handler runs; it guards
     * updateMonitoredRegions against overlapping replacements.
     */
    public boolean registering = false;

    public BeaconMonitor(Context context, GoogleTaskRunner taskRunner, EntryListener scheduler,
                         PermissionChecker settings, int retryDelay, NotificationLookup registry) {
        this.context = context;
        this.taskRunner = taskRunner;
        this.scheduler = scheduler;
        this.settings = settings;
        this.retryDelay = retryDelay;
        this.registry = registry;
    }

    /**
     * Action, component and request code 0 are always the same, so every call yields an equivalent
     * PendingIntent; this is why an unsubscribe with a freshly built intent matches an earlier
     * subscribe. FLAG_MUTABLE lets the sender add extras when the intent fires.
     */
    public PendingIntent getTriggerIntent() {
        Intent intent = new Intent(BEACON_TRIGGER, null, context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Replaces the current beacon subscription with one for the given UUIDs. The result arrives
     * through the two handlers below, not through the return value.
     */
    @Override
    public void updateMonitoredRegions(final Collection<UUID> beacons, final EntryCallback entryCallback, final Option<PlotContext> plotContext) {
        // Without fine location the method returns at once, and entryCallback is never called.
        if (!settings.hasFineLocation()) {
            return;
        }

        // Each UUID goes in with null major and minor, so any iBeacon with that proximity UUID
        // matches. For example, UUID u with major 1 and major 2 both pass.
        MessageFilter.Builder builder = new MessageFilter.Builder();
        for (UUID uuid : beacons) {
            builder.includeIBeaconIds(uuid, null, null);
        }
        final SubscribeOptions options = new SubscribeOptions.Builder().setStrategy(Strategy.BLE_ONLY).setFilter(builder.build()).build();
        // This same intent is used for the unsubscribe and for the subscribe that follows it.
        final PendingIntent intent = getTriggerIntent();
        // A call made while an earlier replacement is still running is dropped: nothing is
        // subscribed, and entryCallback gets neither onError nor onComplete.
        if (!registering) {
            registering = true;
            // Last step, on the subscribe result. It clears registering before logging, and
            // onComplete sits in finally, so it runs even if logging throws.
            final ResultHandler subscribeHandler = new ResultHandler() {
                @Override
                public void handle(Object result) {
                    Task<?> task = (Task<?>) result;
                    registering = false;
                    try {
                        if (task.isSuccessful()) {
                            PlotLogger.logDebug(context, plotContext, TAG, "Monitoring for " + Formatting.formatCollection(beacons) + " started");
                        } else {
                            PlotLogger.logDebug(context, plotContext, TAG, "Failed to register beacons: %s", Formatting.formatObject(task.getException()));
                        }
                    } finally {
                        entryCallback.onComplete(ERROR_KEY_REGISTER);
                    }
                }
            };
            // Middle step, on the unsubscribe result. Success chains the subscribe; failure ends
            // the replacement here.
            ResultHandler unsubscribeHandler = new ResultHandler() {
                @Override
                public void handle(Object result) {
                    Task<?> task = (Task<?>) result;
                    if (task.isSuccessful()) {
                        // A new client is built for the subscribe rather than reusing the one from
                        // the unsubscribe.
                        NearbyClient client = new NearbyClient();
                        Task googleTask = GoogleApiAvailability.getInstance().checkApiAvailability(client.client)
                                .continueWithTask(new SubscribeContinuation(client, intent, options));
                        taskRunner.postResult(googleTask, subscribeHandler);
                    } else {
                        try {
                            // registering must be reset here because subscribeHandler never runs
                            // on this branch.
                            registering = false;
                            PlotLogger.logDebug(context, plotContext, TAG, "Failed to deregister beacons: %s", Formatting.formatObject(task.getException()));
                        } finally {
                            entryCallback.onComplete(ERROR_KEY_REGISTER);
                        }
                    }
                    // Runs on both branches and pairs with setCurrent below.
                    registry.clearCurrent(plotContext);
                }
            };

            // First step: drop any subscription tied to the trigger intent, so the old UUID filter
            // is gone before the new one is added.
            NearbyClient client = new NearbyClient();
            Task task = GoogleApiAvailability.getInstance().checkApiAvailability(client.client)
                    .continueWithTask(new UnsubscribeContinuation(client, intent));
            // Reported before the completion listener is attached, so onError always comes before
            // the onComplete from either handler.
            entryCallback.onError(ERROR_KEY_REGISTER);
            registry.setCurrent(plotContext);
            task.addOnCompleteListener(new TaskCompleteListener(taskRunner, unsubscribeHandler));
        }
    }

    @Override
    public void setListener(MonitorCallbackListener callback) {
        this.callback = callback;
    }

    /**
     * Removes the subscription tied to the trigger intent. It does not touch registering or the
     * beacon sets.
     */
    @Override
    public void stopAllMonitoring(final EntryCallback entryCallback) {
        if (!settings.hasFineLocation()) {
            return;
        }

        PendingIntent intent = getTriggerIntent();
        NearbyClient client = new NearbyClient();
        Task postResult = GoogleApiAvailability.getInstance().checkApiAvailability(client.client)
                .continueWithTask(new UnsubscribeContinuation(client, intent));
        // Same ordering as in updateMonitoredRegions: onError is reported before the completion
        // listener can fire.
        entryCallback.onError(ERROR_KEY_UNREGISTER);
        postResult.addOnCompleteListener(new TaskCompleteListener(taskRunner, new ResultHandler() {
            @Override
            public void handle(Object result) {
                Task<?> poststopTask = (Task<?>) result;
                // Called before the success check, so onComplete runs on success and on failure.
                entryCallback.onComplete(ERROR_KEY_UNREGISTER);
                if (!poststopTask.isSuccessful()) {
                    PlotLogger.logWarning(context, TAG, "Failed to unregister for background monitoring: %s", Formatting.formatObject(poststopTask.getException()));
                }
            }
        }));
    }

    /**
     * Each instance builds its own MessagesClient limited to BLE permission. The context field
     * initializer runs before the constructor body, so context is set when getMessagesClient uses
     * it.
     */
    public final class NearbyClient {
        public MessagesClient client;
        public final Context context = BeaconMonitor.this.context;

        public NearbyClient() {
            MessagesOptions options = new MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build();
            client = Nearby.getMessagesClient(context, options);
        }
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList(BEACON_TRIGGER);
    }

    /**
     * Any intent whose action is not BEACON_TRIGGER is ignored, and entryCallback is not called
     * for it.
     */
    @Override
    public void handle(Intent intent, EntryCallback entryCallback) {
        //Handle all messages collected so far
        if (BEACON_TRIGGER.equals(intent.getAction())) {
            NearbyClient client = new NearbyClient();
            // Hands the fired intent and listener to taskRunner, so the Nearby messages in it
            // reach BeaconListener's onFound and onLost.
            taskRunner.runApi(client.client, new ClientToTaskFunction(), new HandleIntentCallback(client, intent, listener));
            // Only the first trigger after pendingCallback becomes null reports ERROR_KEY_FLUSH
            // and schedules a flush. Triggers that follow are batched into the same sets.
            if (pendingCallback == null) {
                pendingCallback = entryCallback;
                pendingCallback.onError(ERROR_KEY_FLUSH);
                scheduler.onDwell(new BeaconFlushTask(this), retryDelay);
            }
        }
    }

    /**
     * Instance field initializers run during construction, so this is ready before any handle
     * call, even though it is declared below handle.
     */
    public final BeaconListener listener = new BeaconListener();

    private final class BeaconListener extends MessageListener {
        /**
         * Major and minor arrive as signed shorts. The & 0xFFFF mask makes them unsigned 0..65535,
         * so a short of -1 becomes 65535. Accuracy is always 0 here.
         */
        private Beacon2 toBeacon(Message message) {
            IBeaconId iBeaconId = IBeaconId.from(message);
            return new Beacon2(iBeaconId.getProximityUuid(), iBeaconId.getMajor() & 0xFFFF, iBeaconId.getMinor() & 0xFFFF, 0d);
        }

        @Override
        public void onFound(Message message) {
            foundBeacons.add(toBeacon(message));
        }

        @Override
        public void onLost(Message message) {
            lostBeacons.add(toBeacon(message));
        }
    }
}
