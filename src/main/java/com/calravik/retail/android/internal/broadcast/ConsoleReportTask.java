/*
 * Builds the data for a console page on the database task queue. It reads the latest unmatched
 * notification statuses. When there are any, it fills in each one's last-received time from the
 * matching sent notification and hands the list to the callback. When there are none, it picks one
 * block reason explaining why and hands over that message instead. Both paths attach the same six
 * location and data-update timestamps read from the owner's notifier.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.ConsoleFragment;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.database.NotificationStatusDao;
import com.calravik.retail.android.internal.database.SentNotificationStore;
import com.calravik.retail.android.internal.helpers.DateFormats;
import com.calravik.retail.android.internal.model.NotificationBlockReason;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.trigger.ContextualPageData;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public final class ConsoleReportTask implements DatabaseTask {

    /**
     * Supplies the status storage, the sent-notification source and the notifier that execute
     * reads.
     */
    public final NotificationStatusRecorder owner;
    public final NotificationStatusRecorder.Hook callback;

    public ConsoleReportTask(NotificationStatusRecorder owner, NotificationStatusRecorder.Hook callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // An empty Option means there are no unmatched statuses and leads to the block-reason
        // branch below.
        final Option<List<NotificationStatus>> latestUnmatched = ((NotificationStatusDao) owner.storage).getLatestUnmatched();

        if (!latestUnmatched.isEmpty()) {
            for(NotificationStatus status : latestUnmatched.get()) {
                // A status with no region passes null as the region id to the campaign lookup.
                final Option<SentNotification> byRegionAndCampaign = ((SentNotificationStore) owner.dataSource).getSentNotificationForRegion(status.campaignId, status.regionId.getOrElse(null));
                final Option<Date> lastReceivedOption;
                if (byRegionAndCampaign.isEmpty()) {
                    lastReceivedOption = None.<Date>getInstance();
                } else {
                    // dateSent is taken as epoch milliseconds, as the Date constructor expects.
                    lastReceivedOption = new Some<>(new Date(byRegionAndCampaign.get().dateSent));
                }

                final DateFormat format = DateFormats.formatWith("HH:mm:ss");
                // Example: a notification sent at 14:05:09 shows as 14:05:09, and with no sent
                // record the field becomes an empty string. Statuses are edited in place, so the
                // list passed on carries these values.
                status.lastReceived = lastReceivedOption.isEmpty() ? "" : format.format(lastReceivedOption.get());
            }

            // The callback receives the Option itself, not the unwrapped list.
            callback.onData(new ContextualPageData(
                    latestUnmatched,
                    owner.notifier.getLastLocationAcquired(),
                    owner.notifier.getTimestamp(RegionType.GEOFENCE),
                    owner.notifier.getTimestamp(RegionType.BEACON),
                    owner.notifier.getTimestamp(RegionType.EXTERNAL),
                    owner.notifier.getLastFullDataUpdate(),
                    owner.notifier.getLastQuickDataUpdate()
            ));
        } else {
            final String message;

            // Checks run in priority order and the first match wins. Debug mode counts as on when
            // its value is unknown, so only an explicit false yields DEBUG_MODE_OFF.
            if (!owner.notifier.getDebugEnabled().getOrElse(true)) {
                message = NotificationBlockReason.DEBUG_MODE_OFF.message;
            } else if (owner.notifier.getPublicToken().isEmpty()) {
                message = NotificationBlockReason.PUBLIC_TOKEN_NOT_SET.message;
            } else if (owner.notifier.getMatchRunFailedDueToLocationPermission().getOrElse(false)) {
                message = NotificationBlockReason.NO_LOCATION_PERMISSION.message;
            } else if(owner.notifier.getMatchRunFailedDueToLocation().getOrElse(false)) {
                message = NotificationBlockReason.NO_LOCATION_DETERMINED.message;
            } else {
                // Fallback when none of the causes above applies.
                message = NotificationBlockReason.NOTIFICATIONS_NOT_LOADED_YET.message;
            }

            callback.onData(new ContextualPageData(
                    message,
                    owner.notifier.getLastLocationAcquired(),
                    owner.notifier.getTimestamp(RegionType.GEOFENCE),
                    owner.notifier.getTimestamp(RegionType.BEACON),
                    owner.notifier.getTimestamp(RegionType.EXTERNAL),
                    owner.notifier.getLastFullDataUpdate(),
                    owner.notifier.getLastQuickDataUpdate()
            ));
        }
    }
}
