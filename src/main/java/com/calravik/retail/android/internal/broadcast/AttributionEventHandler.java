/*
 * Turns an internal attribution broadcast into a logged "attribution" event and a location-based
 * visit record. handle accepts only the one action that getActions lists. It reads the action name
 * and an optional serialized string map, then passes both to sendAttribution. When the service
 * setting is true or unset, sendAttribution does the rest: it copies the properties, adds the
 * action name, and looks up a foreground trigger context. It logs the event under that context,
 * marks the context current, and asks the location requester for a fix; the fix's callback records
 * a visit and clears the context.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class AttributionEventHandler implements ReceiverRegistry {
    /**
     * Supplies the date stamped on the visit that is recorded when a location result arrives.
     */
    public final Clock configStore;
    public final Settings pluginSettings;
    public final LocationRequester sessionTracker;

    public final Context context;
    public final EventStore eventStore;
    public final NotificationLookup triggerProvider;

    private static final String ACTION_SEND_ATTRIBUTION_EVENT = "com.calravik.internal.send_attribution_event";
    /**
     * Exactly one action is routed here, and this immutable list is shared by every instance.
     */
    private static final Collection<String> actions = Collections.singletonList(ACTION_SEND_ATTRIBUTION_EVENT);

    public AttributionEventHandler(Context context,
                                   EventStore eventStore,
                                   NotificationLookup triggerProvider,
                                   LocationRequester sessionTracker,
                                   Clock configStore,
                                   Settings pluginSettings) {

        this.context = context;
        this.eventStore = eventStore;
        this.triggerProvider = triggerProvider;
        this.sessionTracker = sessionTracker;
        this.configStore = configStore;
        this.pluginSettings = pluginSettings;
    }

    public void sendAttribution(final String actionName, final Map<String, String> properties) {
        // An unset setting counts as enabled, so the event is sent unless the setting holds false.
        if (pluginSettings.getServiceEnabled().getOrElse(true)) {
            // Copied so that adding action_name never changes the caller's map; a property already
            // named action_name is overwritten by actionName.
            final Map<String, String> attributes = new HashMap<>(properties);
            attributes.put("action_name", actionName);
            final Option<PlotContext> trigger = triggerProvider.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, AttributionEventHandler.class);

            eventStore.logEventWithTrigger("attribution", new Date(), attributes, trigger);
            // The context is marked current before location is requested, and is cleared in the
            // location callback and again after the request is made.
            triggerProvider.setCurrent(trigger);

            LocationConsumer locationConsumer = new LocationConsumer() {
                @Override
                public void onLocation(Option<GeoPointWithAccuracy> mbResult) {
                    // The visit time comes from the clock when the location arrives, not from the
                    // event's Date, so the two timestamps can differ.
                    eventStore.recordVisit(configStore.getDate(), mbResult, trigger);
                    triggerProvider.clearCurrent(trigger);
                }
            };

            sessionTracker.onLocationResult2(locationConsumer, trigger);

            // Logs the caller's original properties, without the added action_name entry.
            PlotLogger.logDebug(context, trigger, "EventInformation", "Sending attribution event '%s' with properties %s", actionName, Formatting.formatMap(properties));

            triggerProvider.clearCurrent(trigger);
        } else {
            PlotLogger.logDebug(context, None.getInstance(), "EventInformation", "Not sending attribution event. Plot is disabled.");
        }
    }

    @Override
    public Collection<String> getActions() {
        return actions;
    }

    @Override
    public void handle(Intent i, EntryCallback cb) {
        final String action = i.getAction();
        if (ACTION_SEND_ATTRIBUTION_EVENT.equals(action)) {
            final String actionName = i.getStringExtra("actionName");
            // A missing extra yields null and is replaced by an empty map below; a serialized
            // value of any other type makes this cast throw ClassCastException.
            final HashMap<String, String> arr = (HashMap<String, String>) i.getSerializableExtra("extra");
            if (arr != null) {
                sendAttribution(actionName, arr);
            } else {
                sendAttribution(actionName, Collections.emptyMap());
            }
        }
    }
}
