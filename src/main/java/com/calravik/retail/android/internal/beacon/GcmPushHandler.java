/*
 * Keeps the app subscribed to a messaging topic built from its registration token, and turns push
 * intents into match runs. Two intent actions reach handle. The push_refresh action re-subscribes
 * through onError with no new token. The push_service action decodes the plot_v2 entry of the
 * intent's data map into a GeohashResponse and may start a match on the GeofenceMatchService. That
 * service is the Result stored by onResult, so onResult must run before any push_service intent is
 * handled. Failures in token refresh and topic calls are logged rather than thrown.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.broadcast.NotificationSyncer;
import com.calravik.retail.android.internal.decoding.BufferDecoder;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.helpers.Options;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.Result;
import com.calravik.retail.android.internal.monitor.ResultListener;
import com.calravik.retail.android.internal.geohash.GeohashResponse;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * The current implementation only retrieves plot_v2 items to refresh the match state.
 */
public final class GcmPushHandler implements ResultListener, ReceiverRegistry {
    public Result listener;
    public final Context context;
    public Settings settings;

    public GcmPushHandler(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Re-subscribes to the topic for the given registration token, or for the stored public token
     * when given null. Nothing happens when both tokens are absent or when no sender id can be
     * read. When the stored token differs from the new one, its topic is left first: stored A and
     * new B unsubscribes A_androidv2, then subscribes B_androidv2. Any exception is caught and
     * logged.
     */
    @Override
    public void onError(String newRegistrationId) {
        Option<String> publicToken = this.settings.getPublicToken();
        try {
            if (newRegistrationId == null) {
                // No new token given, fall back to the stored one.
                if (publicToken.isEmpty()) {
                    return;
                }
                newRegistrationId = publicToken.get();
            }
            Option<String> senderId = this.getSenderId();
            String senderIdStr = senderId.getOrElse("not available");

            if (senderId.isEmpty()) {
                return;
            }

            // Equal tokens skip the unsubscribe, so a refresh with an unchanged token only
            // subscribes again.
            if (!publicToken.isEmpty() && !publicToken.get().equals(newRegistrationId)) {
                this.unsubscribeTopic(publicToken);
            }

            this.subscribeTopic(newRegistrationId);
        }

        catch (Exception e) {
            PlotLogger.logError(this.context, "Gcm", "Failed to complete gcm token refresh.", e);
        }
    }

    /**
     * Reads the gcm_defaultSenderId string resource by name and returns it as Some. It returns
     * None after logging when the resource is missing or cannot be read.
     */
    public Option<String> getSenderId() {
        try {
            Resources resources = this.context.getResources();
            // getIdentifier yields 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException, which lands in the first catch.
            int id = resources.getIdentifier("gcm_defaultSenderId", "string", this.context.getPackageName());
            String s = resources.getString(id);
            return new Some<>(s);
        } catch (Resources.NotFoundException ex) {
            PlotLogger.logDebug(
                    this.context, None.getInstance(),
                    "Gcm",
                    "No config file found for GCM. QuickSync disabled.");
            return None.getInstance();
        } catch (Exception ex) {
            PlotLogger.logError(
                    this.context, "Gcm",
                    "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.",
                    ex);
            return None.getInstance();
        }
    }

    public void subscribeTopic(final String regId) {
        try {
            // The topic name appends _androidv2 to the token, so token T maps to topic
            // T_androidv2, the same name unsubscribeTopic builds.
            FirebaseMessaging.getInstance().subscribeToTopic(regId + "_androidv2");
        } catch (Exception e) {
            PlotLogger.logDebug(context, None.getInstance(), "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
        }
    }

    public void unsubscribeTopic(final Option<String> regId) {
        try {
            // An empty option is a no-op, so callers may pass the stored token unchecked.
            if (regId.isEmpty()) {
                return;
            }
            String reg = regId.get();
            FirebaseMessaging.getInstance().unsubscribeFromTopic(reg + "_androidv2");
        } catch (Exception e) {
            PlotLogger.logDebug(context, None.getInstance(), "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
        }
    }

    @Override
    public Collection<String> getActions() {
        // These are the two actions that handle acts on; an intent with any other action matches
        // neither branch and does nothing.
        return Arrays.asList(new String[]{"plot.internal.push_refresh", "plot.internal.push_service"});
    }

    @Override
    public void handle(Intent intent, EntryCallback callback) {
        final String action = intent.getAction();
        if ("plot.internal.push_service".equals(action)) {
            // The data extra must be a Map holding the encoded message under plot_v2; a missing
            // key gives null and then None.
            final String message = (String) ((Map) intent.getSerializableExtra("data")).get("plot_v2");

            Option<GeohashResponse> geohashes;
            if (message == null) {
                geohashes = None.getInstance();
            } else {
                byte[] payload;
                try {
                    // An IOException while decoding is treated like an absent payload and is not
                    // logged.
                    payload = GzipMessageDecoder.decode(this.context, message);
                } catch (IOException e) {
                    payload = null;
                }
                if (payload == null) {
                    geohashes = None.getInstance();
                } else {
                    try {
                        // Parse failures are logged and give None, so no match run follows.
                        geohashes = Options.optionOf(BufferDecoder.decode(ByteBuffer.wrap(payload)));
                    } catch (Exception e) {
                        PlotLogger.logError(this.context, "MessageMarshaller", "Failed to parse response", e);
                        geohashes = None.getInstance();
                    }
                }
            }

            if (!geohashes.isEmpty()) {
                final GeohashResponse geohashResponse = geohashes.get();
                final GeofenceMatchService service = (GeofenceMatchService) listener;
                final TriggerType2 trigger = TriggerType2.TRIGGER_PUSH;
                final Option<PlotContext> ctx = service.notificationLookup.findByTrigger(trigger, GeofenceMatchService.class);

                // A match runs only when the syncer, cast to NotificationSyncer, reports entries
                // for this response; the context found above is cleared either way.
                if (((NotificationSyncer) service.syncer).hasEntries(geohashResponse)) {
                    service.metrics.startMatchTrace();
                    service.metrics.putTriggerAttribute(4);
                    service.doMatchRun(true, false, false, trigger, callback, () -> {
                    }, ctx);
                }
                service.notificationLookup.clearCurrent(ctx);
            }
        } else if ("plot.internal.push_refresh".equals(action)) {
            // A refresh action reuses the token-refresh path with null, so the stored public token
            // is subscribed again.
            onError(null);
        }
    }

    @Override
    public void onResult(final Result listener_) {
        listener = listener_;
    }
}
