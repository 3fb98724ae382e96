/*
 * Handles loaded notification results in a fixed order. First it reports each result that the
 * status recorder accepts, with its reason message and location. Then it passes the nearest list
 * to the refresh sender, and last it signals completion on the logger. The deferred flag is read
 * lazily from the config's debug setting and cached.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.broadcast.NotificationRefreshSender;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.broadcast.NotificationsLoadedListener;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationResult;

import java.util.List;

/**
 * Reports the loaded notifications and sends the nearest ones on.
 */
public final class CommonMatchingService implements NotificationsLoadedListener {

    public final CommonMatchingService2 matchingState;
    public final EntryCallback logger;

    /**
     * Null means not yet read; it is set on the first isDeferred call and never reread, so later
     * config changes are not seen.
     */
    public Boolean optedIn;
    

    public CommonMatchingService(final CommonMatchingService2 matchingState, final EntryCallback logger) {
        this.matchingState = matchingState;
        this.logger = logger;
    }

    @Override
    public boolean isDeferred() {
        // An empty debug setting falls back to FALSE.
        if(optedIn == null) optedIn = matchingState.config.getDebugEnabled().getOrElse(Boolean.FALSE);
        return optedIn;
    }

    @Override
    public void onNotificationsLoaded(List<NotificationResult> all, List<Notification2> nearest,
                                      GeoPointWithAccuracy location) {

        // The filter must be a NotificationStatusRecorder, or this cast throws ClassCastException
        // before anything is reported.
        NotificationStatusRecorder statuses = (NotificationStatusRecorder) matchingState.filter;

        for (NotificationResult nr : all) {
            if (statuses.shouldHandle(nr.notification)) {
                statuses.reportNotification(nr.notification, nr.reason.message, location);
            }
        }
        // Runs only after every result has been checked and reported, and onComplete is called
        // after this send returns.
        NotificationRefreshSender.sendNearestNotifications(nearest, matchingState.context, logger);
        logger.onComplete("CommonMatchingService");
    }
}
