package au.com.melmeren.point.model

import com.squareup.moshi.JsonClass

import org.threeten.bp.Instant

/**
 * RealLocationDetails is a type that represents the
 * location of a device or object.
 *
 * @property longitude the longitude of the location
 * @property latitude the latitude of the location
 * @property horizontalAccuracy the horizontal accuracy of the location
 * @property time date/time when the location is recorded
 * @property altitude the altitude of the location
 * @property verticalAccuracy the verticalAccuracy of altitude
 * @property bearing the bearing of the device
 * @property speed the speed of the device
 */
@JsonClass(generateAdapter = true)
data class RealLocationDetails (
        override val longitude: Double,
        override val latitude: Double,
        override val horizontalAccuracy: Float,
        override val time: Instant,
        override val altitude: Double? = null,
        override val verticalAccuracy: Float? = null,
        override val bearing: Float? = null,
        override val speed: Float? = null
) : LocationDetails
