/*
 * Contract for beacon monitors, plus default methods that broadcast detections. notifyTransitions
 * calls notifyDetection for each entered beacon and then each exited one. notifyDetection builds a
 * BeaconDetectionDetails and passes it to sendDetectionIntent. That method sends one broadcast per
 * beacon, limited to this app, through BroadcastDispatcher and carries the caller's lock.
 */
package com.calravik.retail.android.internal.monitor;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.BeaconDetectionDetails;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.dispatch.BroadcastDispatcher;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.Beacon2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface BeaconMonitorCallback {
	void stopAllMonitoring(EntryCallback lock);
	void setListener(MonitorCallbackListener listener);
	void updateMonitoredRegions(Collection<UUID> monitoredUUIDs, EntryCallback lock, Option<PlotContext> context);

	default void notifyTransitions(
		Set<Beacon2> enteredBeacons,
		Set<Beacon2> exitedBeacons,
		Context context,
		EntryCallback lock
	) {
		for (Beacon2 beacon : enteredBeacons) {
			notifyDetection(beacon, TriggerType.ENTER, context, lock);
		}
		for (Beacon2 beacon : exitedBeacons) {
			notifyDetection(beacon, TriggerType.EXIT, context, lock);
		}
	}

	/**
	 * Major and minor are sent as decimal strings, so major 12 becomes "12".
	 */
	default void notifyDetection(Beacon2 beacon, TriggerType triggerType, Context context, EntryCallback lock) {
		sendDetectionIntent(new BeaconDetectionDetails(
			triggerType,
			beacon.accuracy,
			beacon.uuid.toString(),
			String.valueOf(beacon.major),
			String.valueOf(beacon.minor)
		), context, lock);
	}

	default void sendDetectionIntent(BeaconDetectionDetails details, Context context, EntryCallback lock) {
		// With a null context nothing is sent and no error is raised.
		if (context != null) {
			String name = PackageIntents.qualifiedName(context, "plot.NewBeaconDetection");
			Intent intent = new Intent(name);
			// Setting the package confines the broadcast to this app's own receivers.
			intent.setPackage(context.getPackageName());
			// Receivers read the details under the extra key "beacon".
			intent.putExtra("beacon", details);
			PlotLogger.logDebug(context, None.getInstance(), "AltBeaconMonitoringActivity", "Sending intent: %s", intent.getAction());

			// The receiver class found for the same action name is passed along with the intent.
			BroadcastDispatcher.dispatch("AltBeaconMonitoringActivity", lock, intent,
				PendingIntents.findReceiverClass("plot.NewBeaconDetection", None.getInstance(), context), context);
		}
	}
}
