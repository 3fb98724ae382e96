/*
 * Builds the persistent, low-priority notification shown for background updates. It targets a
 * sticky channel that is created once per instance on API 26 and up. buildNotification only
 * returns the Notification and does not post it; getAppName reads the app label resource, with a
 * fixed fallback name.
 */
package com.calravik.retail.android.internal.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class SystemStickyNotificationFactory implements StickyNotificationFactory {

    /**
     * Set before the channel is created, so only the first build on API 26+ creates it.
     */
    public boolean channelCreated = false;
    public final Context context;
    public final ContextProvider contextProvider;
    public final NotificationManager notificationManager;


    public SystemStickyNotificationFactory(Context context,
                                    ContextProvider contextProvider,
                                    NotificationManager notificationManager)
    {
        this.context = context;
        this.contextProvider = contextProvider;
        this.notificationManager = notificationManager;
    }

    public Notification buildNotification(Option<String> title, Option<PendingIntent> pendingIntent, String message, Option<Integer> icon) {
        final String groupId = "plot-sticky";
        // Must match the id created by NotificationChannels.createStickyChannel.
        final String channelId = "Plot-sticky-channel";

        if(!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelCreated = true;
            NotificationChannels notificationChannels = new NotificationChannels(context, notificationManager);
            notificationChannels.createStickyChannel();
        }

        int smallIcon;

        // getOrElse(0) treats both None and Some(0) as no icon; the fallback is the app icon, then
        // the platform star drawable.
        if (icon.getOrElse(0) != 0) {
            smallIcon = icon.get();
        } else {
            // Check setting in application info, fallback to a generic icon if no icon is found
            smallIcon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.star_on;
        }

        // Auto-cancel off, local-only and no timestamp keep the notification fixed on this device;
        // the group key puts sticky notifications in one group.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setAutoCancel(false)
                .setGroup(groupId)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setLocalOnly(true)
                .setShowWhen(false);

        // Without a PendingIntent, tapping the notification opens nothing; without a title, only
        // the message text shows.
        if (pendingIntent.isDefined()) {
            builder.setContentIntent(pendingIntent.get());
        }

        if (title.isDefined()) {
            builder.setContentTitle(title.get());
        }

        final Notification notification = builder.build();

        // FLAG_NO_CLEAR -> disallows the user to dismiss the notification AND
        // FLAG_ONGOING_EVENT -> marks the notification as ongoing
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }


    public Option<String> getAppName() {
        try {
            // labelRes is 0 when the manifest label is a literal string rather than a resource, so
            // getString throws and the fixed default name is returned.
            final String APPLICATION_NAME = context.getString(context.getApplicationInfo().labelRes);
            return new Some<>(APPLICATION_NAME);
        } catch (Exception e) {
            PlotLogger.logDebug(context, None.getInstance(), "STICKY_NOTIFICATION", "App name resource not found, setting Plot default");
            return new Some<>("Acme Labs");
        }
    }
}
