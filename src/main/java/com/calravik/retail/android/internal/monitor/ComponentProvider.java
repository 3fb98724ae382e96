/*
 * Factory for the monitoring components. It builds scanners, rangers and region registries over a
 * DatabaseHelper, and supplies the monitor, scan state, permissions and location source. Optional
 * pieces come back as Option, empty when absent.
 */
package com.calravik.retail.android.internal.monitor;

import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface ComponentProvider {
	BaseScanner createScanner(DatabaseHelper storage);
	Monitor createMonitor();
	Option<Integer> getAccuracyOverride();
	Collection<ReceiverRegistry> getRegions(DatabaseHelper storage);
	LocationReceiver createRanger(DatabaseHelper storage);
	Option<BeaconMonitorCallback> getBeaconHandler();
	MonitorState getScanConfig();
	PermissionStateProvider getPermissions();
	Option<ResultListener> getSettingsOption();
	LocationRequester getLocationSource();
}
