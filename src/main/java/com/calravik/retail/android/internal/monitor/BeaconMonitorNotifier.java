/*
 * Region-state callback for BeaconMonitor. It ignores enter and exit events. Once the library
 * reports a region's state, it starts ranging that region unless it is already ranged, so results
 * reach BeaconMonitor's range notifier.
 */
package com.calravik.retail.android.internal.monitor;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public final class BeaconMonitorNotifier implements MonitorNotifier {
	public final BeaconMonitor monitor;
	public BeaconMonitorNotifier(BeaconMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void didEnterRegion(Region region) {
		// ignore. We don't need this.
	}

	@Override
	public void didExitRegion(Region region) {
		// ignore. We don't need this.
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		if (!monitor.beaconManager.getRangedRegions().contains(region)) {
			monitor.beaconManager.startRangingBeacons(region);
		}
	}
}
