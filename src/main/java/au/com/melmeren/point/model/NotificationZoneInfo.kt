/*
 * NotificationZoneInfo is a zone record (UUID, name and a string map) that Moshi serializes
 * through a generated adapter. Equality and hashing depend on all three properties.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Information about a zone included in notifications.
 */
@JsonClass(generateAdapter = true)
class NotificationZoneInfo(val id: UUID, val name: String, val customData: Map<String, String>) {
    override fun toString(): String {
        return "NotificationZoneInfo(id=$id, name=$name, customData=$customData)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationZoneInfo) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (customData != other.customData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Combines the three property hashes with a multiplier of 31, so objects that are equal
        // under equals give equal hashes.
        result = 31 * result + name.hashCode()
        result = 31 * result + customData.hashCode()
        return result
    }
}
