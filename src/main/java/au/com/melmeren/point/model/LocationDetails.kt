package au.com.melmeren.point.model

import org.threeten.bp.Instant

/**
 * A location of the device as sent with trigger events. The optional values are null when the
 * location did not carry them.
 */
interface LocationDetails {
    val longitude: Double
    val latitude: Double
    val horizontalAccuracy: Float
    val time: Instant
    val altitude: Double?
    val verticalAccuracy: Float?
    val bearing: Float?
    val speed: Float?
}
