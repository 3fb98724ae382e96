package au.com.melmeren.point.data

import org.threeten.bp.Instant

internal class InstantConverter {
    /**
     * Stored values are epoch milliseconds; null stays null.
     */
    fun toInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    fun toEpochMillis(instant: Instant?): Long? = instant?.toEpochMilli()
}
