package au.com.melmeren.point.net.engine

/**
 * Used to return the result of the filter applied to the provided location object.
 */
internal enum class LocationFilterResult {
    TEMPO_TRACKING_EXPIRED,
    INACCURATE_LOCATION,
    LOCATION_WITHIN_INTERVAL,
    /**
     * This is the single passing result. The others name a rejection reason.
     */
    VALID_LOCATION,
}
