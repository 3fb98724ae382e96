/*
 * On a job trigger or a start, compares the stored last heartbeat date with the clock's calendar.
 * If no date is stored or it falls on another calendar day, it gathers device state and logs a
 * "heartbeat" event. Gathering is asynchronous: a handler registered on the permission state
 * provider receives an IntPair and builds a map of notification opt-in, location permission name,
 * standby bucket and full-accuracy flag. The new date is stored only inside that callback, after
 * the event is logged.
 */
package com.calravik.retail.android.internal.geofence;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.monitor.IntPair;
import com.calravik.retail.android.internal.monitor.PermissionNames;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.monitor.ScanCallbacks;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Sends a heartbeat event when none has been recorded for the current day.
 */
public final class HeartbeatReporter implements ScanCallbacks {

    public final EventStore eventTracker;
    /**
     * Supplies both the current calendar used for the day check and the timestamps that are logged
     * and stored.
     */
    public final Clock deviceInfo;
    public final NotificationManagerCompat notificationManager;
    public final Settings heartbeatStore;
    public final PermissionStateProvider settings;
    public final Context context;

    public HeartbeatReporter(EventStore eventTracker, Clock deviceInfo, NotificationManagerCompat notificationManager, Settings heartbeatStore, PermissionStateProvider settings, Context context) {
        this.eventTracker = eventTracker;
        this.deviceInfo = deviceInfo;
        this.notificationManager = notificationManager;
        this.heartbeatStore = heartbeatStore;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void onTriggerJob(EntryCallback logger, Option<PlotContext> pctx) {
        sendHeartbeatIfDue();
    }

    @Override
    public void onTriggerStart(EntryCallback logger, Option<PlotContext> pctx) {
        sendHeartbeatIfDue();
    }

    /**
     * Sends a heartbeat unless one was already recorded today.
     */
    public void sendHeartbeatIfDue() {
        Option<Date> lastHeartbeatDate = heartbeatStore.getLastHeartbeatDate();

        boolean shouldSendHeartbeat = true;
        if(!lastHeartbeatDate.isEmpty()) {
            Date lastDate = lastHeartbeatDate.get();
            Calendar now = deviceInfo.getCalendar();
            // The stored date goes into a Calendar in the default time zone, while now comes from
            // the clock. Days match only when both YEAR and DAY_OF_YEAR agree: a last send on day
            // 45 with now on day 45 of the same year skips the send, and day 46 sends.
            Calendar later = Calendar.getInstance();
            later.setTime(lastDate);

            if(later.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
               later.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                shouldSendHeartbeat = false; // Already sent Heartbeat today
            }
        }

        if(shouldSendHeartbeat) {
            collectHeartbeat(new ResultHandler<HashMap<String, String>>() {
                @Override
                public void handle(HashMap<String, String> value) {
                    // getDate is called twice, once for the event and once for the stored date, so
                    // the two can differ slightly.
                    eventTracker.logEvent("heartbeat", deviceInfo.getDate(), value);
                    heartbeatStore.setLastHeartbeatDate(deviceInfo.getDate());
                }
            });
        }
    }

    public void collectHeartbeat(final ResultHandler<HashMap<String, String>> cb) {
        ResultHandler<IntPair> handler =
                settings -> buildHeartbeatData(cb, settings);

        // Nothing is built or logged until the provider invokes this handler with an IntPair.
        this.settings.addListener(handler);
    }

    private void buildHeartbeatData(ResultHandler<HashMap<String, String>> cb, IntPair settings) {
        HashMap<String, String> ret = new HashMap<>();

        Option<Boolean> notificationsOptedIn;
        try {
            // If areNotificationsEnabled throws, the opt-in becomes None and is reported as
            // "undefined" instead of failing the heartbeat.
            notificationsOptedIn = new Some<>(notificationManager.areNotificationsEnabled());
        } catch (Exception e) {
            notificationsOptedIn = None.getInstance();
        }

        ret.put("notification_optin",
                notificationsOptedIn.isEmpty() ? "undefined"
                        : notificationsOptedIn.get() ? "yes" : "no");

        // The first value of the pair is turned into a permission name by PermissionNames.
        ret.put("location_optin",
                PermissionNames.locationPermissionName(settings.first));

        // Stays -1 below API 28 or when the reflective call below fails.
        int bucket = -1;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager m = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            try {
                // Reflection is used to call getAppStandbyBucket. Each of the three caught
                // exceptions leaves bucket at -1.
                bucket = (Integer)UsageStatsManager.class.getDeclaredMethod("getAppStandbyBucket").invoke(m);
            } catch (IllegalAccessException e) {
                e.getMessage();
            } catch (InvocationTargetException e) {
                e.getMessage();
            } catch (NoSuchMethodException e) {
                e.getMessage();
            }
        }

        ret.put("app_current_bucket", String.valueOf(bucket));

        // Only a second value of exactly 1 gives "yes"; any other value gives "no".
        ret.put("full_accuracy", settings.second == 1 ? "yes" : "no");

        // The map goes to the callback synchronously, on whatever thread the provider invoked the
        // handler.
        cb.handle(ret);

    }
}
