package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate;

/**
 * What GeoZoneEngine knows about one check-in while it tells the application about it: the zone,
 * the rule, the location, and either the fence or the beacon (with its proximity) that was hit.
 */
final class CheckInMetaData {

    private ZoneInfo zoneInfo;
    private LocationUpdate location;
    private String ruleName;
    private Fence fence;
    private String fenceId;
    private String applicationId;
    private Beacon beacon;
    private Proximity proximity;
    private String beaconId;

    ZoneInfo getZoneInfo() {
        return zoneInfo;
    }

    void setZoneInfo(ZoneInfo zoneInfo) {
        this.zoneInfo = zoneInfo;
    }

    void setLocation(LocationUpdate location) {
        this.location = location;
    }

    void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    Fence getFence() {
        return fence;
    }

    void setFence(Fence fence) {
        this.fence = fence;
    }

    void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    Beacon getBeacon() {
        return beacon;
    }

    void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    Proximity getProximity() {
        return proximity;
    }

    void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }

    void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }
}
