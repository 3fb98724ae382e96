package au.com.melmeren.point.net.engine

/**
 * Receives the result of starting or stopping geotriggering. The error is null on success.
 */
fun interface GeoTriggeringStatusListener {
    fun onGeoTriggeringResult(error: BDError?)
}
