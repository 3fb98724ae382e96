package au.com.melmeren.point;

import java.util.Map;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.FenceInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ZoneInfo;

/**
 * Receives the check-ins and check-outs of zones. An app subscribes through
 * ServiceManager.subscribeForApplicationNotification; an Application that implements it is
 * subscribed on its own.
 */
public interface ApplicationNotificationListener {

    /**
     * A location has checked into a fence of the zone.
     */
    void onCheckIntoFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo location,
                          Map<String, String> customDataMap, boolean isExitEnabled);

    /**
     * A beacon of the zone has been detected at the given proximity.
     */
    void onCheckIntoBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, LocationInfo location,
                           Proximity proximity, Map<String, String> customDataMap, boolean isExitEnabled);

    /**
     * The device has left a fence it had checked into; dwellTime is in minutes.
     */
    void onCheckedOutFromFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, int dwellTime,
                               Map<String, String> customDataMap);

    /**
     * A beacon that had been checked into is lost; dwellTime is in minutes.
     */
    void onCheckedOutFromBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, int dwellTime,
                                Map<String, String> customDataMap);
}
