package au.com.melmeren.point.net.engine.lufilter

import android.location.Location
import android.os.Build
import au.com.melmeren.model.geo.Point

/**
 * One location fix as the engine uses it. Accuracy, bearing and speed hold -1 when the fix has
 * none; altitude and its accuracy are null then.
 */
class LocationUpdate(
    val point: Point,
    val accuracy: Float,
    val time: Long,
    val provider: String?,
    val bearing: Float = -1f,
    val speed: Float = -1f,
    val altitude: Double? = null,
    val altitudeAccuracy: Float? = null,
) {

    constructor(location: Location) : this(
        Point(location.latitude, location.longitude),
        if (location.hasAccuracy()) location.accuracy else -1f,
        location.time,
        location.provider,
        if (location.hasBearing()) location.bearing else -1f,
        if (location.hasSpeed()) location.speed else -1f,
        if (location.hasAltitude()) location.altitude else null,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy())
            location.verticalAccuracyMeters else null,
    )

    constructor(timestamp: Long, latitude: Double, longitude: Double, accuracy: Float, provider: String?) :
        this(Point(latitude, longitude), accuracy, timestamp, provider)

    /**
     * The location method sent with a rules request: the provider that gave the fix.
     */
    val type: String?
        get() = provider

    fun getTimestamp(): Long = time

    /**
     * Distance in metres between the two fixes.
     */
    fun distanceTo(other: LocationUpdate): Double = point.getDistanceTo(other.point)

    /**
     * How far, in metres, this fix lies from the other one.
     */
    fun displacementFrom(other: LocationUpdate): Double = distanceTo(other)

    /**
     * True for the same fix: same time and same coordinates.
     */
    fun isSameAs(other: LocationUpdate): Boolean =
        time == other.time && point == other.point
}
