/*
 * Converts UUIDs to and from strings; parsing malformed text throws.
 */
package au.com.melmeren.point.data

import java.util.UUID

internal class UuidConverter {
    fun parseUuid(value: String): UUID = UUID.fromString(value)

    fun formatUuid(uuid: UUID): String = uuid.toString()
}
