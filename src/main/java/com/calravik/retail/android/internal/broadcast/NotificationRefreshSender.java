/*
 * Builds package-scoped broadcast intents that tell the host app about a new location or the
 * nearest notifications, and hands them to BroadcastDispatcher. The two public senders turn their
 * input into Parcelables and both go through sendRefreshIntent. That method qualifies the action
 * with the package name, restricts the intent to the app's own package and picks which extra to
 * attach. Each send is logged at debug level before dispatch.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.dispatch.BroadcastDispatcher;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for sending a refresh intent about some changed piece of data.
 */
public final class NotificationRefreshSender {
    public static void sendNearestNotifications(List<Notification2> notifications, Context context, EntryCallback
            callback) {
        // Each notification is wrapped by the FilterableNotification factory with null and zero
        // for the remaining arguments, and the list becomes the notifications extra.
        ArrayList pending = new ArrayList();

        for (Notification2 n : notifications) {
            pending.add(((FilterableNotification.Factory) FilterableNotification.FACTORY)
                    .create(n, null, 0, 0, null));
        }

        sendRefreshIntent("plot.NearestNotificationsLoaded", context, None.getInstance(), new Some(pending),
                callback);
    }

    public static void sendNewLocation(Option<GeoPointWithAccuracy> accuracy, Context context, EntryCallback callback) {
        // With no location nothing is sent, and the callback goes unused.
        if(accuracy.isDefined()) {
            // The point's accuracy, latitude and longitude are copied into a platform Location
            // under the provider name PLOT.
            Location location = new Location("PLOT");
            location.setAccuracy(accuracy.get().accuracy);
            location.setLatitude(accuracy.get().latitude);
            location.setLongitude(accuracy.get().longitude);
            sendRefreshIntent("plot.NewLocation", context, new Some(location), None.getInstance(), callback);
        }

    }

    public static void sendRefreshIntent(String action, Context context, Option<Parcelable> location, Option<ArrayList<Parcelable>> notifications, EntryCallback callback) {
        // A null context sends nothing.
        if(context != null) {
            String qualifiedAction = PackageIntents.qualifiedName(context, action);
            Intent intent = new Intent(qualifiedAction);
            intent.setPackage(context.getPackageName());
            // Exactly one extra is attached: the location when present, otherwise the
            // notifications list, which must then be defined.
            if(location.isDefined()) {
                intent.putExtra("location", location.get());
            } else {
                intent.putParcelableArrayListExtra("notifications", notifications.get());
            }

            PlotLogger.logDebug(context, None.getInstance(), "NotificationRefreshNotifier", "Sending intent: %s",
                    new Object[]{intent.getAction()});
            // The receiver class is looked up with the unqualified action and no context.
            BroadcastDispatcher.dispatch("NotificationRefreshNotifier", callback, intent,
                    PendingIntents.findReceiverClass(action, None.getInstance(), context), context);
        }

    }
}
