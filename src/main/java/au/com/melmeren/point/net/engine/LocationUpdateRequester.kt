package au.com.melmeren.point.net.engine

import com.google.android.gms.location.LocationCallback

/**
 * Starts location updates at an interval, and removes them again.
 */
internal interface LocationUpdateRequester {
    fun removeLocationUpdates(locationCallback: LocationCallback)
    fun requestLocationUpdates(locationCallback: LocationCallback, interval: Long)
}
