/*
 * Posts notifications whose taps are routed through Plot's own click handler before anything else
 * runs. show either reuses a notification supplied with the FilterableNotification and rewraps its
 * content intent, or builds a new high-priority one from the message, icon, colour and app label.
 * In both cases createPendingIntent makes the handler intent. The random field supplies both
 * notification ids and request codes, and channelCreated limits creation of the default channel to
 * once per instance.
 */
package com.calravik.retail.android.internal.platform;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.PlotNotificationClickedHandler;
import com.calravik.retail.android.internal.helpers.Tagged;
import com.calravik.retail.android.internal.util.Option;

import java.util.Random;

public final class NotificationCanceller implements NotificationPresenter {

    /**
     * Random notify ids keep a new notification from replacing an earlier one, and random request
     * codes keep PendingIntents distinct, barring a chance collision.
     */
    public final Random random = new Random();
    /**
     * Set before the channel is created, so only the first show call on API 26+ that needs the
     * default channel creates it.
     */
    public boolean channelCreated = false;
    public final Context context;
    public final NotificationManager notificationManager;
    public final ContextProvider contextProvider;
    public final Tagged tagged;

    public NotificationCanceller(Context context,
                          NotificationManager notificationManager,
                          ContextProvider contextProvider,
                          Tagged tagged)
    {
        this.context = context;
        this.notificationManager = notificationManager;
        this.contextProvider = contextProvider;
        this.tagged = tagged;
    }


    /**
     * A channelId that is present names a channel the caller must already have created; an empty
     * one sends the notification to the default channel, which this method creates. isLandingPage
     * forces a newly built notification even when one is supplied.
     */
    public void show(FilterableNotification filterableNotification,
                     boolean isLandingPage,
                     boolean isAppLink,
                     final Option<String> channelId) {
        final Notification notification;

        if (filterableNotification.getNotification() != null && !isLandingPage) {

            notification = filterableNotification.getNotification();

            //Wrap PendingIntent so the click passes through Plot's click handler first

            PendingIntent pendingIntent = notification.contentIntent;
            if (pendingIntent != null) {
                // The original intent travels inside the wrapper as an extra, and the wrapper is
                // made without ONE_SHOT.
                notification.contentIntent = createPendingIntent(filterableNotification, pendingIntent, false, false);
            }
        } else {
            // The default id equals the one createLocationChannel creates, so the fallback id
            // refers to that channel.
            final String resolvedChannelId = channelId.getOrElse("Plot-channel");

            if(channelId.isEmpty() && !channelCreated && Build.VERSION.SDK_INT >= 26) {
                channelCreated = true;
                NotificationChannels notificationChannels = new NotificationChannels(context, notificationManager);
                notificationChannels.createLocationChannel();
            }

            final PendingIntent pendingIntent = createPendingIntent(filterableNotification, null, isLandingPage, isAppLink);

            final int icon;

            final int notificationSmallIcon = filterableNotification.getNotificationSmallIcon();
            // A small icon of 0 means none was set; the fallback is then the app icon, and when
            // that is 0 too, the platform star drawable.
            if (notificationSmallIcon != 0) {
                icon = notificationSmallIcon;
            } else {
                // Check setting in application info, fallback to a generic icon if no icon is found
                icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.star_on;
            }

            final int notificationAccentColor = filterableNotification.getNotificationAccentColor();

            final CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

            // Vibration is added only with the VIBRATE permission; without it, the defaults are
            // sound and lights only.
            int vibrationAndSound = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS;
            if(context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                vibrationAndSound = vibrationAndSound | NotificationCompat.DEFAULT_VIBRATE;
            }

            final String message = filterableNotification.getMessage();

            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context,
                            resolvedChannelId)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(vibrationAndSound)
                    .setSmallIcon(icon)
                    .setTicker(message)
                    .setColor(notificationAccentColor)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                    builder.setStyle(
                                new NotificationCompat.BigTextStyle()
                                    .bigText(message)
                                    .setSummaryText(null)
                    );

            notification = builder.build();
        }

        // On API 33 and up, the post is skipped when notifications are turned off for the app;
        // below that, notify is called unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (notificationManager.areNotificationsEnabled()) {
                this.notificationManager.notify(random.nextInt(), notification);
            }
        } else {
            this.notificationManager.notify(random.nextInt(), notification);
        }
    }

    /**
     * Builds the PendingIntent that opens the click handler with a copy of the notification and
     * the landing-page and app-link flags. When actualTargetIntent is non-null, it is carried in
     * the pendingIntent extra; API 31+ gets an activity intent, older versions a broadcast to
     * PlotBroadcastHandler.
     */
    public PendingIntent createPendingIntent(FilterableNotification filterableNotification, PendingIntent actualTargetIntent, boolean isLandingPage, boolean isAppLink) {

        final Intent plotIntent;

        // Equal to the platform PendingIntent.FLAG_MUTABLE bit, so every intent built here is
        // mutable.
        final int FLAG_MUTABLE = 1 << 25;
        final int flag;

        // The intent kind chosen here must match the PendingIntent kind chosen at the end: an
        // activity on S and up, a broadcast below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            plotIntent = new Intent(context, PlotNotificationClickedHandler.class);
            plotIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            plotIntent.setAction(Intent.ACTION_MAIN);
            plotIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            plotIntent = new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class);
        }

        // Pass a copy of the notification to the click handler
        plotIntent.putExtra("notification", new FilterableNotification(
                filterableNotification.getCampaignId(),
                filterableNotification.notificationId,
                filterableNotification.getExperimentId(),
                filterableNotification.getExperimentMessageNumber(),
                filterableNotification.getMatchId(),
                filterableNotification.getMessage(),
                filterableNotification.getData(),
                filterableNotification.getGeofenceLatitude(),
                filterableNotification.getGeofenceLongitude(),
                filterableNotification.geofenceRadius,
                filterableNotification.getHandlerType(),
                filterableNotification.getTrigger(),
                filterableNotification.getDwellingMinutes(),
                filterableNotification.getNotificationSmallIcon(),
                filterableNotification.getNotificationAccentColor(),
                filterableNotification.regionType,
                filterableNotification.regionName,
                filterableNotification.regionId,
                filterableNotification.regionPayload,
                filterableNotification.getMatchPayload(),
                filterableNotification.getCustomRegionFields(),
                filterableNotification.getActivity()));

        plotIntent.putExtra("isLandingPage", isLandingPage);
        plotIntent.putExtra("isAppLink", isAppLink);

        if (actualTargetIntent != null) {
            plotIntent.putExtra("pendingIntent", actualTargetIntent);
            flag = FLAG_MUTABLE;
        } else {
            // Freshly built notifications get ONE_SHOT, so their tap intent can be sent only once;
            // wrapped intents may be sent repeatedly.
            flag = PendingIntent.FLAG_ONE_SHOT | FLAG_MUTABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A random non-negative request code keeps each PendingIntent separate from an earlier
            // one with an equal Intent, which would otherwise be returned still holding its old
            // extras.
            return PendingIntent.getActivity(context, random.nextInt(Integer.MAX_VALUE), plotIntent, flag);
        } else {
            return PendingIntent.getBroadcast(contextProvider.context, random.nextInt(Integer.MAX_VALUE), plotIntent, flag);
        }
    }
}
