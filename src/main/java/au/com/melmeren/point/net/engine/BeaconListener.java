/*
 * Callbacks for a detected beacon and for a change of scan level.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.indoor.Beacon;

interface BeaconListener {
    void onBeaconDetected(Beacon beacon);

    void onScanLevelChanged(ScanLevel level);
}
