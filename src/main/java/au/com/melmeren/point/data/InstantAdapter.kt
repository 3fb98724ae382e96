/*
 * Moshi adapter that reads and writes Instant as ISO-8601 text.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.threeten.bp.Instant
import org.threeten.bp.ZonedDateTime

object InstantAdapter {
    @FromJson
    fun fromJson(value: String): Instant {
        // The text must carry an offset or zone; parse failures throw.
        return ZonedDateTime.parse(value).toInstant()
    }

    @ToJson
    fun toJson(instant: Instant): String {
        return instant.toString()
    }
}
