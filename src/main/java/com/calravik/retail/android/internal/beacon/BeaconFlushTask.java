/*
 * Database task that delivers the beacon changes gathered on a BeaconMonitor and then resets them.
 * Beacons present in both sets are taken out of the lost set, so they are reported as found only.
 * The callback and the transition notifier see the same sets, and both sets are emptied afterward.
 * The pending callback is completed and dropped in the finally block even if delivery throws.
 */
package com.calravik.retail.android.internal.beacon;

import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.geofence.BeaconService2;
import com.calravik.retail.android.internal.helpers.Formatting;

import java.util.ArrayList;

public final class BeaconFlushTask implements DatabaseTask {
    public final BeaconMonitor owner;

    public BeaconFlushTask(BeaconMonitor beaconMonitor) {
        this.owner = beaconMonitor;
    }

    @Override
    public final void execute() {
        BeaconMonitor beaconMonitor = this.owner;
        try {
            Formatting.formatCollection(beaconMonitor.foundBeacons);
            beaconMonitor.lostBeacons.removeAll(beaconMonitor.foundBeacons);
            Formatting.formatCollection(beaconMonitor.lostBeacons);
            BeaconService2 beaconService2 = (BeaconService2) beaconMonitor.callback;
            // Copies are passed so that clearing the monitor's sets afterward leaves the
            // callback's lists intact.
            beaconService2.onTrigger(new ArrayList(beaconMonitor.foundBeacons), new ArrayList(beaconMonitor.lostBeacons), beaconMonitor.pendingCallback);
            beaconMonitor.notifyTransitions(beaconMonitor.foundBeacons, beaconMonitor.lostBeacons, beaconMonitor.context, beaconMonitor.pendingCallback);
            beaconMonitor.foundBeacons.clear();
            beaconMonitor.lostBeacons.clear();
        } finally {
            // This runs even if delivery throws, so each flush completes the pending callback once
            // and then sets it to null.
            beaconMonitor.pendingCallback.onComplete("BeaconMonitoringService_callCallback");
            beaconMonitor.pendingCallback = null;
        }
    }
}
