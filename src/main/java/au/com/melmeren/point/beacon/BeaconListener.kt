package au.com.melmeren.point.beacon

import android.location.Location
import au.com.melmeren.application.model.indoor.BeaconSensorReading

/**
 * Receives the beacon readings of a scan: the beacons seen, and the beacons no longer seen. The
 * location is where the device was when the scan reported them. ControlEngine keeps these
 * listeners; GeoZoneEngine is one of them while indoor (BLE) is available.
 */
interface BeaconListener {
    fun onBeaconsDiscovered(hitBeacons: Collection<BeaconSensorReading>, location: Location)

    fun onBeaconsLost(lostBeacons: Collection<BeaconSensorReading>, location: Location)
}
