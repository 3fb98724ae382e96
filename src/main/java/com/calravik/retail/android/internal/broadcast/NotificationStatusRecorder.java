/*
 * Records in the notification_status table why each notification was or was not shown, and how far
 * it lies from the device. Match locations are pushed onto a history list during a run.
 * completeMatchRun then timestamps the run, drops the older run's rows, demotes the latest run's
 * rows, writes distances from a history location and trims the history. reportNotification and
 * evaluateGeofenceEvent insert one row per notification, replacing the reason when the app cannot
 * post notifications. When enabled is false, completeMatchRun and clearLatestMatchRun do nothing
 * and shouldHandle returns false, but reportNotification and updateNotificationReason still write.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Config;
import com.calravik.retail.android.internal.trigger.ContextualPageData;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Listener;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.database.NotificationStatusDao;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationBlockReason;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class NotificationStatusRecorder implements SyncMarker {
    public final Settings notifier;
    public final Filter settings;
    public final Listener dataSource;
    public final Context context;
    public final Clock clock;
    public final Source handler;
    public final EntryListener eventLog;
    public final Config storage;
    public final boolean enabled;
    /**
     * Used as a stack: push adds to the front, so getFirst is the newest entry and getLast the
     * oldest one still held.
     */
    public LinkedList<GeoPointWithAccuracy> history;

    public NotificationStatusRecorder(@NonNull Config storage,
                                      @NonNull Settings notifier,
                                      @NonNull Filter settings,
                                      @NonNull Listener dataSource,
                                      @NonNull Clock clock,
                                      @NonNull EntryListener eventLog,
                                      Context context,
                                      @NonNull Source handler,
                                      boolean enabled) {
        // Every argument marked non-null is checked here; context is not checked, and it is later
        // used to query the notification setting.
        Preconditions.requireNonNull(storage);
        Preconditions.requireNonNull(notifier);
        Preconditions.requireNonNull(settings);
        Preconditions.requireNonNull(dataSource);
        Preconditions.requireNonNull(clock);
        Preconditions.requireNonNull(eventLog);
        Preconditions.requireNonNull(handler);
        this.enabled = enabled;
        this.storage = storage;
        this.notifier = notifier;
        this.settings = settings;
        this.dataSource = dataSource;
        this.clock = clock;
        this.eventLog = eventLog;
        this.handler = handler;
        this.context = context;
        this.history = new LinkedList<>();
    }

    /**
     * Called once per matched location; entries stay until completeMatchRun trims them.
     */
    public final void pushRecentMatch(GeoPointWithAccuracy location) {
        history.push(location);
    }

    public final void completeMatchRun(RegionType type) {
        if (enabled) {
            // Mark as complete.
            notifier.setTimestamp(type, clock.getCalendar().getTime());

            // Clear (get rid off) the previous match run, and mark the latest as completed.
            SQLiteDatabase db = ((NotificationStatusDao) storage).database.getDatabase();
            // Deletes the rows of the run before the latest, then the next statement sets the
            // latest run's flag to 0. After both, no row of this type has is_latest_match_run = 1,
            // and the run just finished becomes the previous one. Swapping the two statements
            // would demote the finished run and then delete it.
            db.execSQL("DELETE FROM notification_status where is_latest_match_run = 0 and type=? ",
                    new Object[]{type.label});
            db.execSQL("UPDATE notification_status set is_latest_match_run = 0 where is_latest_match_run = 1 and type=? ",
                    new Object[]{type.label});

            // The reference point is getLast, the oldest entry still in history; with an empty
            // history no distances are written.
            Option<GeoPoint> location = (!history.isEmpty()) ? new Some<>(
                    (GeoPointWithAccuracy) history.getLast()) : None.getInstance();
            if (!location.isEmpty()) {
                // Each returned row gets its distance to that point, truncated by the int cast
                // (152.9 becomes 152). Rows are matched by id only, so this update is not limited
                // to the given type.
                List<NotificationStatus> statuses = ((NotificationStatusDao) storage).getBeaconStatuses();
                for (NotificationStatus notification : statuses) {
                    double distance = GeoDistance.distanceBetween(
                            location.get(),
                            new Some<>(new GeoPoint(notification.latitude, notification.longitude)));
                    String notificationId = notification.id;
                    ((NotificationStatusDao) storage).database.getDatabase()
                            .execSQL("UPDATE notification_status set distance = ? where id = ?",
                                    new Object[]{(int) distance, notificationId});
                }
            }
            // With three entries [c, b, a], newest first, the oldest a is dropped, leaving [c, b];
            // a single entry is never removed.
            if (history.size() > 1) {
                history.removeLast();
            }

            if (!history.isEmpty()) {
                // The newest location is saved as the last one acquired.
                notifier.setLastLocationAcquired(history.getFirst());
            }
        }
    }

    public final void reportNotification(Notification2 notification,
                                         @Nullable String reason,
                                         @Nullable GeoPointWithAccuracy latestMatch) {
        // Distance is NaN when the notification has no location or no latest match is given;
        // otherwise it is the distance from the latest match to the notification.
        Option<GeoPoint> geopoint = notification.location;
        Double distance = geopoint != null && geopoint.isDefined() && latestMatch != null
                ? GeoDistance.distanceBetween(latestMatch, notification.location)
                : Double.NaN;

        // When the app cannot post notifications, the given reason is discarded and the row
        // records the missing-permission reason instead; a row is inserted either way.
        boolean pushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        if (pushEnabled) {
            ((NotificationStatusDao) storage).insert(new NotificationStatus(notification, distance, reason));
        } else {
            ((NotificationStatusDao) storage).insert(new NotificationStatus(notification,
                    distance,
                    NotificationBlockReason.NO_NOTIFICATION_PERMISSIONS
                            .message)
            );
        }
    }

    /**
     * Deletes only rows of this type with is_latest_match_run = 1; rows of the previous run
     * remain.
     */
    public final void clearLatestMatchRun(RegionType type) {
        if (enabled) {
            // Clear the latest match run.
            ((NotificationStatusDao) storage).database.getDatabase().execSQL(
                    "DELETE FROM notification_status where is_latest_match_run = 1 and type=?",
                    new Object[]{type.label});
        }
    }

    public final void evaluateGeofenceEvent(Notification2 notification,
                                            boolean wasInside,
                                            boolean isCurrentlyInside,
                                            boolean accurateLocation,
                                            GeoPointWithAccuracy latestLocation,
                                            RegionType regionType) {
        // Polygon notifications are skipped entirely, even when the location is inaccurate.
        if (notification.polygon) {
            return;
        }

        // Only the inaccurate location is reported if the accuracy requirement isn't met.
        if (!accurateLocation) {
            if (shouldHandle(notification)) {
                reportNotification(notification,
                        NotificationBlockReason.INACCURATE_LOCATION.message,
                        latestLocation);
            }
            return;
        }

        // The reason follows the pair (wasInside, isCurrentlyInside): ENTER_STILL_IN_GEOFENCE for
        // true/true, EXIT_STILL_IN_GEOFENCE for true/false, ENTER_NOT_IN_GEOFENCE for false/true
        // and EXIT_NOT_IN_GEOFENCE for false/false, each formatted for regionType.
        if (shouldHandle(notification)) {
            if (wasInside && isCurrentlyInside) {
                reportNotification(notification,
                        NotificationBlockReason.ENTER_STILL_IN_GEOFENCE
                                .messageFor(regionType),
                        latestLocation);
            } else if (wasInside) {
                reportNotification(notification,
                        NotificationBlockReason.EXIT_STILL_IN_GEOFENCE
                                .messageFor(regionType),
                        latestLocation);
            } else if (isCurrentlyInside) {
                reportNotification(notification,
                        NotificationBlockReason.ENTER_NOT_IN_GEOFENCE
                                .messageFor(regionType),
                        latestLocation);
            } else {
                reportNotification(notification,
                        NotificationBlockReason.EXIT_NOT_IN_GEOFENCE
                                .messageFor(regionType),
                        latestLocation);
            }
        }
    }

    public final void updateNotificationReason(@NonNull String notificationID,
                                               @NonNull String reason) {
        // The reason is rewritten only when notifications are enabled; otherwise the
        // missing-permission reason written by reportNotification stays. Only the row of the
        // latest match run with this id changes.
        boolean pushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (pushEnabled) {
            SQLiteDatabase db = ((NotificationStatusDao) storage).database.getDatabase();
            db.execSQL("UPDATE notification_status set reason = ? where is_latest_match_run = 1 "
                            + "and id = ?",
                    new String[]{reason, notificationID});
        }
    }

    /**
     * True only when recording is enabled and the notification is neither a geotrigger nor
     * contextual, so evaluateGeofenceEvent never records those kinds.
     */
    public final boolean shouldHandle(Notification2 notification) {
        return enabled && !notification.geotrigger && !notification.contextual;
    }

    public interface Hook {
        void onData(ContextualPageData contextualPageData);
    }
}
