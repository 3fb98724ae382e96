/*
 * Runs one rule-engine action on its own thread. A URL action opens the link in a viewing
 * activity, and a message action posts a system notification. The notification takes its icon,
 * channel and tap target from the ServiceManagerWorker singleton, so that worker's settings shape
 * what the user sees. A null action or an action of any other type does nothing.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import au.com.melmeren.application.model.action.MessageAction;
import au.com.melmeren.application.model.action.URLAction;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.ruleEngine.model.action.Action;

import java.util.Random;

final class ActionRunner extends Thread {

    private final Context context;
    private final Action action;

    public ActionRunner(Context context, Action action) {
        this.context = context;
        this.action = action;
    }

    /**
     * If Android judges the URL valid, it is opened. Otherwise URLUtil.guessUrl is tried, and the
     * method recurses only when the guess is valid, so there is at most one extra call. A string
     * that cannot be fixed is dropped without any report.
     */
    private void openUrl(String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(PointUtils.normaliseScheme(Uri.parse(url)));
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(i);
        } else {
            String guessed = URLUtil.guessUrl(url);
            if (URLUtil.isValidUrl(guessed)) {
                openUrl(guessed);
            }
        }
    }

    @Override
    public void run() {
        Action action = this.action;
        if (action == null) {
            return;
        }

        if (action instanceof URLAction) {
            String url = ((URLAction)action).getUrl();
            if (!TextUtils.isEmpty(url)) {
                openUrl(url);
            }
        } else if (action instanceof MessageAction) {
            showMessage((MessageAction) action);
        }

    }


    void showMessage(MessageAction action) {
        showNotification(action.getTitle(), action.getMessage(), ServiceManagerWorker.getInstance(context).getNotificationIconResId());
    }

    private void showNotification(String title, String message, int smallIconResId) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder builder;
        // Before Android O no channel is needed. From O on, the notification reuses the foreground
        // notification's channel if one exists, or else creates a low-importance channel with
        // lights and vibration off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context);
        } else {
            String channelId = null;
            Notification notification = ServiceManagerWorker.getInstance(context).getForegroundNotification();
            if (notification != null) {
                channelId = notification.getChannelId();
            }

            if (channelId == null) {
                NotificationChannel notificationChannel = new NotificationChannel("Bluedot", "Bluedot", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
                channelId = notificationChannel.getId();
            }

            builder = new NotificationCompat.Builder(context, channelId);
        }



        // A null title or message becomes a single space, so the builder and the length check
        // below always get a string.
        if (title == null) {
            title = " ";
        }

        if (message == null) {
            message = " ";
        }

        // -1 means no icon was configured, so a system drawable is used instead.
        if (smallIconResId == -1) {
            smallIconResId = android.R.drawable.ic_notification_overlay;
        }

        builder.setContentTitle(title);
        // Messages of up to 49 characters fit the collapsed line. Longer ones use BigTextStyle so
        // the whole text shows when the notification is expanded.
        if (message.length() < 50) {
            builder.setContentText(message);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
        }

        builder.setSmallIcon(smallIconResId);
        builder.setAutoCancel(true);

        // Tapping the notification opens the worker's configured class as an activity. If no class
        // is set, there is no tap action, and auto-cancel only clears the notification.
        if (ServiceManagerWorker.getInstance(context).getServiceClass() != null) {
            Intent resultIntent = new Intent(context, ServiceManagerWorker.getInstance(context).getServiceClass());
            PendingIntent pendingResultIntent = PendingIntent.getActivity(context, 0, resultIntent, PointUtils.getPendingIntentFlags(false));
            builder.setContentIntent(pendingResultIntent);
        }

        // The id is the current time cut to an int plus 0 to 999. Messages posted at different
        // moments therefore usually get different ids and do not replace one another.
        int randomNumber = (new Random()).nextInt(1000);
        notificationManager.notify((int) System.currentTimeMillis() + randomNumber, builder.build());
    }

}
