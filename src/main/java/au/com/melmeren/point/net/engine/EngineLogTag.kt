package au.com.melmeren.point.net.engine

/**
 * Provides the simple class name of [GeoZoneEngine] for use as a log tag.
 */
internal object EngineLogTag {
    /**
     * Computed once when this object is first accessed; renaming GeoZoneEngine changes every log
     * tag.
     */
    val tag = GeoZoneEngine::class.java.simpleName
}
