package au.com.melmeren.point.background

import android.location.Location

/**
 * Receives the locations that a [LocationProcessor] hands on, one at a time, oldest first.
 */
fun interface LocationUpdateCallback {
    fun onLocation(location: Location)
}
