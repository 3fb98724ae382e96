/*
 * Builds a BeaconInfo from a Beacon's fields, taking the point from the beacon's location.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.indoor.Beacon;

class BeaconInfoConverter {

    /**
     * Both the beacon and its location are dereferenced directly, so neither may be null.
     */
    static BeaconInfo toBeaconInfo(Beacon beacon) {
        return new BeaconInfo(beacon.getID(),
                                beacon.getName(),
                                beacon.getMacAddress(),
                                beacon.getLocation().getPoint(),
                                beacon.getRange(),
                                beacon.getTxPower(),
                                beacon.getDescription());
    }
}
