/*
 * Models tracking commands. Tracking heads toward a destination and is stamped with its creation
 * time and a random UUID. Stop has no data.
 */
package au.com.melmeren.point.net.engine

import java.util.UUID
import org.threeten.bp.Instant

sealed class TrackingEvent {
    class Tracking(val destinationId: String) : TrackingEvent()  {
        val timestampMillis : Long = Instant.now().toEpochMilli()
        val uuid : UUID = UUID.randomUUID()

        /**
         * Equality and hashCode use only destinationId. Two Tracking events for the same
         * destination are equal even when their timestamps and UUIDs differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is Tracking) {
                return destinationId == other.destinationId
            }
            return false
        }

        override fun hashCode(): Int {
            return this.destinationId.hashCode()
        }

        override fun toString(): String {
            return "Tracking(destinationId=$destinationId)"
        }
    }
    object Stop : TrackingEvent()
}
