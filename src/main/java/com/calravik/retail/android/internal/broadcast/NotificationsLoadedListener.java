/*
 * Defines the callback that receives active results, nearest notifications and the location once
 * notifications load, plus a deferred flag.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationResult;

import java.util.List;

/**
 * Notified when notifications have been loaded.
 */
public interface NotificationsLoadedListener {

    void onNotificationsLoaded(List<NotificationResult> activeNotificationResults, List<Notification2> nearestNotifications, GeoPointWithAccuracy location);

    /**
     * Tells whether the listener is deferred; NotificationsLoadedHandler returns false.
     */
    boolean isDeferred();
}
