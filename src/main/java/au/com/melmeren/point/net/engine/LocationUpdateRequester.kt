package au.com.melmeren.point.net.engine

import com.google.android.gms.location.LocationCallback

/**
 * One overload takes an explicit update interval and one leaves it unspecified.
 */
internal interface LocationUpdateRequester {
    fun requestLocationUpdates(locationCallback: LocationCallback)
    fun requestLocationUpdates(locationCallback: LocationCallback, interval: Long)
}
