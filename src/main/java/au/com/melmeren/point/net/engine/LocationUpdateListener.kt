package au.com.melmeren.point.net.engine

import android.location.Location

/**
 * Receives every location fix the location job hands on; ControlEngine keeps one as its hit
 * engine.
 */
interface LocationUpdateListener {
    fun onLocationUpdate(location: Location)
}
