package au.com.melmeren.point.model

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * The pattern has no zone or offset, so the string alone does not identify an instant.
 */
private val localEventDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

/**
 * Extension function to convert an [Instant] and convert it to a human-readable date-time string,
 * with milliseconds precision.
 *
 * e.g. "2017-07-01T10:17:03.456"
 */
fun Instant.toLocalEventTimeString(): String {
    // Uses the device's current default zone, so the same Instant can format differently on
    // another device.
    return LocalDateTime.ofInstant(this, ZoneId.systemDefault()).format(localEventDateTimeFormatter)
}
