/*
 * Runs a bound service in the foreground with a sticky notification while background work is in
 * progress, and takes it down when the caller or the notification's action asks.
 * startBackgroundProcess starts and binds the service and records a BackgroundProcess in
 * pendingCallbacks. The binder is filled in only when onServiceConnected fires. dismiss removes
 * the entry, then unbinds and stops the service. The "com.calravik.close-background" broadcast,
 * sent by the notification's action, dismisses every pending process and opens the launch
 * activity. Whenever the service cannot or need not be started, callers get a NoOpCallback
 * instead, so dismiss is always safe to call.
 */
package com.calravik.retail.android.internal.broadcast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.api.Sender;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.di.ActivityLifecycleTracker;
import com.calravik.retail.android.internal.helpers.Marker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.platform.SystemStickyNotificationFactory;
import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 *   Starts foreground services that show a sticky notification while background work runs.
 */
public final class BackgroundProcessingManager implements NotificationHandle, ReceiverRegistry {
    /**
     * Processes started by startBackgroundProcess that have not been dismissed yet. Each dismiss
     * removes its own entry, which is why handle iterates over a copy and why onServiceConnected
     * can tell whether its process was dismissed early.
     */
    public final LinkedList<Dismissable> pendingCallbacks = new LinkedList<>();

    // ONLY USED FOR EMULATOR TESTING.
    public boolean emulatorBound = false;

    public final Context context;

    public final StickyNotificationFactory notifier;
    public final EntryListener scheduler;
    public final Sender storage;
    public final Settings settings;
    public final Marker capabilityChecker;

    public BackgroundProcessingManager(Context context, StickyNotificationFactory notifier, EntryListener scheduler, Sender storage, Settings settings, Marker capabilityChecker) {
        this.context = context;
        this.notifier = notifier;
        this.scheduler = scheduler;
        this.storage = storage;
        this.settings = settings;
        this.capabilityChecker = capabilityChecker;
    }

    /**
     * Handle for one started process. binder and connection stay null until onServiceConnected
     * runs. A dismiss before that only removes the entry; onServiceConnected then finds it missing
     * from pendingCallbacks and dismisses again, this time unbinding and stopping the service.
     */
    public final class BackgroundProcess implements NotificationHandle.Dismissable {
        public ServiceBinder binder;
        public ServiceConnection connection;

        @Override
        public void dismiss() {
            pendingCallbacks.remove(this);

            // Both fields are set only in onServiceConnected. Clearing binder afterwards makes a
            // second dismiss skip the unbind, so the connection is never unbound twice.
            if (binder != null && connection != null) {
                binder.unbindAndStop(context, connection);
                binder = null;
            }
        }
    }

    /**
     * Returns a NoOpCallback when foreground services are not allowed, when the target or device
     * API level is 31 or higher, or when an activity of the app is already in the foreground.
     * Otherwise it starts and binds BackgroundProcessingService and returns the handle at once,
     * before the connection exists. tag is passed to buildNotification once the service is bound.
     */
    public NotificationHandle.Dismissable startBackgroundProcess(final String tag) {
        if (!isForegroundAllowed()) {
            return new NoOpCallback();
        }
        // Foreground services are only started below API level 31, by target and by device.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new NoOpCallback();
        }
        // capabilityChecker must be an ActivityLifecycleTracker; any other Marker makes this cast
        // throw ClassCastException.
        if (((ActivityLifecycleTracker) capabilityChecker).hasForegroundActivities()) {
            return new NoOpCallback();
        }
        Intent i = new Intent(null, null, context, BackgroundProcessingService.class);

        // The service is started as well as bound, so unbinding alone does not end it;
        // unbindAndStop calls stopSelf for that.
        startServiceCompat(i);
        final BackgroundProcess backgroundProcess = new BackgroundProcess();
        // Registered before binding, so a close broadcast that arrives before the connection still
        // dismisses this process.
        pendingCallbacks.add(backgroundProcess);

        final Option<Integer> option = settings.getSmallIcon();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    backgroundProcess.binder = ((ServiceBinder) service);
                    backgroundProcess.connection = this;

                    Intent intent = new Intent("com.calravik.close-background", null, context, PlotBroadcastHandler.class);
                    intent.setPackage(context.getPackageName());
                    SystemStickyNotificationFactory androidNotifier = (SystemStickyNotificationFactory) notifier;
                    // The notification action sends "com.calravik.close-background", the
                    // action this class handles. FLAG_UPDATE_CURRENT reuses request code 1009 for
                    // every process.
                    PendingIntent broadcast = PendingIntent.getBroadcast(androidNotifier.contextProvider.context, 1009, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The icon option was read when startBackgroundProcess ran, so a later change
                    // to the small icon does not reach this notification.
                    Notification notif = androidNotifier.buildNotification(None.getInstance(), new Some<>(broadcast), tag, option);
                    ((ServiceBinder) service).showNotification(10002, notif);
                    // A dismiss that ran before the connection found binder unset and skipped the
                    // unbind; dismissing again now unbinds and stops the service that was just put
                    // in the foreground.
                    if (!pendingCallbacks.contains(backgroundProcess)) {
                        backgroundProcess.dismiss();
                    }
                } catch (Exception e) {
                    PlotLogger.logError(context, "StickyNotification",
                            "Failed to handle onServiceConnected for background process", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called
        // later on the main thread, not during this call.
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
        return backgroundProcess;
    }

    /**
     * Handed to clients by the service so the manager can call startForeground and the stop
     * methods on the service instance directly. Casting the IBinder back to this class works only
     * when the service runs in the caller's process.
     */
    public static final class ServiceBinder extends Binder {
        public final Service service;

        public ServiceBinder(Service service) {
            this.service = service;
        }

        public void showNotification(int id, Notification notification) {
            service.startForeground(id, notification);
        }

        /**
         * Unbinding alone would leave the started service running; stopForeground(true) removes
         * the notification and stopSelf ends the start made by startServiceCompat.
         */
        public void unbindAndStop(Context context, ServiceConnection connection) {
            context.unbindService(connection);
            //noinspection deprecation
            service.stopForeground(true);
            service.stopSelf();
        }
    }

    // Checks whether a foreground service may be started.
    public boolean isForegroundAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Foreground services can be started on pre-Android P devices.
            return true;
        }

        // From API level 28 FOREGROUND_SERVICE is a normal permission, granted at install when
        // declared in the manifest, so this check mostly reflects the manifest.
        boolean hasForegroundServicePermission = ContextCompat.checkSelfPermission(context, "android.permission.FOREGROUND_SERVICE") == PackageManager.PERMISSION_GRANTED;

        if (hasForegroundServicePermission) {
            return true;
        } else {
            PlotLogger.logWarning(context, "StickyNotification",
                    "Cannot start foreground service. Missing permission 'android.permission.FOREGROUND_SERVICE'.");

            return false;
        }
    }

    /**
     * Implemented by classes wrapping Context.startService() and Context.startForegroundService().
     */
    public interface ServiceStarter {
        void start(Context context, Intent intent);
    }

    /**
     * Starts the service with context.startService().
     */
    public final class LegacyServiceStarter implements ServiceStarter {
        @Override
        public void start(Context context, Intent intent) {
            context.startService(intent);
        }
    }

    /**
     * Uses context.startForegroundService() to start the service.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final class ForegroundServiceStarter implements ServiceStarter {
        @Override
        public void start(Context context, Intent intent) {
            context.startForegroundService(intent);
        }
    }

    /**
     * Starts the service as a foreground service from API level 26 on, as a plain service before.
     */
    public void startServiceCompat(Intent intent) {
        final ServiceStarter serviceStarter;
        // From API level 26 a service started this way must call startForeground soon after. Here
        // that happens once bound, through ServiceBinder.showNotification in onServiceConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceStarter = new ForegroundServiceStarter();
        }
        else {
            serviceStarter = new LegacyServiceStarter();
        }
        serviceStarter.start(context, intent);
    }

    @Override
    public Collection<String> getActions() {
        // The only action this registry handles; it is the same action as the notification's
        // PendingIntent, so tapping that action arrives in handle.
        return Collections.singletonList("com.calravik.close-background");
    }

    @Override
    public void handle(Intent intent, EntryCallback callback) {
        if ("com.calravik.close-background".equals(intent.getAction())) {
            // Copied first because each dismiss removes itself from pendingCallbacks, and removing
            // from the list being iterated would throw ConcurrentModificationException.
            LinkedList<Dismissable> list = new LinkedList<>(pendingCallbacks);
            for (Dismissable foregroundIntent : list) {
                foregroundIntent.dismiss();
            }

            // Go to main activity.
            try {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; in that case nothing is opened.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    // context need not be an Activity, and starting an activity from a
                    // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
            }
            catch (ActivityNotFoundException e) {
                PlotLogger.logError(context, "StickyNotification", "Failed to show main activity", e);
            }
        }
    }
}
