/*
 * Service connection for the emulator testing service. Once bound, it casts the binder to
 * ServiceBinder and puts the service in the foreground with notification id 10001, a different id
 * from the background process (10002) and fake location (10000) notifications. pendingOption is
 * the small icon, passed straight to buildNotification. Failures are logged, not thrown, so a
 * wrong binder or notifier type does not crash the callback.
 */
package com.calravik.retail.android.internal.broadcast;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.platform.SystemStickyNotificationFactory;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

public final class EmulatorServiceConnection implements ServiceConnection {
    public final BackgroundProcessingManager owner;
    public final Option pendingOption;

    public EmulatorServiceConnection(BackgroundProcessingManager owner, Option pendingOption) {
        this.owner = owner;
        this.pendingOption = pendingOption;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            // owner.notifier must be a SystemStickyNotificationFactory; otherwise the cast throws
            // and the catch below logs it.
            SystemStickyNotificationFactory androidNotifier = (SystemStickyNotificationFactory) owner.notifier;
            Notification notif = androidNotifier.buildNotification(androidNotifier.getAppName(), None.getInstance(), "You are using a emulator test"
                    + " (uses more battery)", pendingOption);
            ((BackgroundProcessingManager.ServiceBinder) service).showNotification(10001, notif);
        } catch (Exception e) {
            PlotLogger.logError(owner.context, "StickyNotification",
                    "Failed to handle onServiceConnected for emulator testing", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}
