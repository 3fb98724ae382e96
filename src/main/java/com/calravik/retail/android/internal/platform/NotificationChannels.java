/*
 * Creates the two notification channels the notification classes post to. One is a high-importance
 * default channel with lights, badges and public lockscreen content. The other is a low-importance
 * sticky channel, hidden on the lockscreen, with no badge or lights. Both need API 26, which the
 * callers check first.
 */
package com.calravik.retail.android.internal.platform;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public final class NotificationChannels {

    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationChannels(final Context context, final NotificationManager notificationManager){
        this.context = context;
        this.notificationManager = notificationManager;

    }

    public void createLocationChannel() {
        // Must stay equal to the fallback channel id in NotificationCanceller.show, which posts to
        // this id.
        final String channelId = "Plot-channel";
        final String channelName = "Location relevant notification";

        final NotificationChannel locationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);

        locationChannel.enableLights(true);

        // Vibration is enabled only when the app holds the VIBRATE permission.
        if(context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) ==
                PackageManager.PERMISSION_GRANTED) {
            locationChannel.enableVibration(true);
        }

        locationChannel.setShowBadge(true);
        locationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


        notificationManager.createNotificationChannel(locationChannel);


    }

    public void createStickyChannel() {
        // Must match the channel id used by SystemStickyNotificationFactory.buildNotification.
        final String channelId = "Plot-sticky-channel";
        final String description = "Background updates";

        final NotificationChannel stickyChannel = new NotificationChannel(channelId,
                description, NotificationManager.IMPORTANCE_LOW);

        stickyChannel.setShowBadge(false);
        stickyChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        stickyChannel.enableLights(false);

        notificationManager.createNotificationChannel(stickyChannel);
    }
}
