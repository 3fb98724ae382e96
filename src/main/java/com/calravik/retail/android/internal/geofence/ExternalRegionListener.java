/*
 * Reacts to a location result for an external-region trigger by choosing one way to refresh the
 * region matches and then offering the matched notifications. After any outcome, including an
 * exception, the finally block clears the current context and signals completion.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.monitor.LocationConsumer;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSet;
import com.calravik.retail.android.internal.util.Option;

public final class ExternalRegionListener implements LocationConsumer {

    public final ExternalRegionHandler regionHandler;
    public final TriggerSet triggerSet;
    public final EntryCallback callback;
    public final Option<PlotContext> option;

    public ExternalRegionListener(ExternalRegionHandler regionHandler,
                                  TriggerSet triggerSet,
                                  EntryCallback callback,
                                  Option<PlotContext> option) {
        this.regionHandler = regionHandler;
        this.triggerSet = triggerSet;
        this.callback = callback;
        this.option = option;
    }

    @Override
    public void onLocation(Option<GeoPointWithAccuracy> locationOption) {
        // Tries each branch in order: a known location is matched directly. Without one, results
        // from a recent check are reused. A one-shot trigger falls back to matching from the
        // database. Only when none of these applies is the failure logged and nothing offered.
        try {
            if (locationOption.isDefined()) {
                ExternalRegionHandler.matchLocation(regionHandler, locationOption.get());
                regionHandler.offerMatchedNotifications(triggerSet, callback, option);
            } else if (regionHandler.isRecentlyChecked(false)) {
                regionHandler.offerMatchedNotifications(triggerSet, callback, option);
            } else if (triggerSet.oneShot) {
                ExternalRegionHandler.matchFromDatabase(regionHandler);
                regionHandler.offerMatchedNotifications(triggerSet, callback, option);
            } else {
                PlotLogger.logDebug(regionHandler.context, option,
                        "ExternalRegion", "Failed to check for external region trigger: current location unknown");
            }
        } finally {
            // In the finally block, so the context is cleared and "ExternalRegion" is completed
            // even when matching or offering throws.
            regionHandler.offerer.clearCurrent(option);
            callback.onComplete("ExternalRegion");
        }
    }
}
