/*
 * Reacts to loaded notifications by broadcasting the nearest ones and then reporting completion to
 * the entry callback.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationResult;

import java.util.List;

/**
 * Broadcasts the nearest notifications once notifications have been loaded.
 */
public final class NotificationsLoadedHandler implements NotificationsLoadedListener {

    public final Context context;
    public final EntryCallback connector;

    public NotificationsLoadedHandler(Context context, EntryCallback connector) {
        this.context = context;
        this.connector = connector;
    }

    @Override
    public void onNotificationsLoaded(List<NotificationResult> activeNotificationResults, List<Notification2> nearestNotifications, GeoPointWithAccuracy location) {
        // Only the nearest list is used; the active results and the location are ignored. The same
        // connector is passed to the broadcast and is then told that the NotificationsLoaded step
        // is done.
        NotificationRefreshSender.sendNearestNotifications(nearestNotifications, context, connector);
        connector.onComplete("NotificationsLoaded");
    }

    /**
     * Reports this listener as not deferred.
     */
    @Override
    public boolean isDeferred() {
        return false;
    }
}
