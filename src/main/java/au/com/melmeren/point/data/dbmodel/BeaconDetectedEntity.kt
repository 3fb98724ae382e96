package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_beacon_detected")
data class BeaconDetectedEntity(
    val correspondingNotificationId: Long,
    val beaconId: UUID,
    val beaconName: String,
    val proximity: Proximity,
    val eventTime: Instant,
    val localEventTime: String,
    // Random id unless one is given
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {
    /**
     * Copies the event's fields and leaves triggerId to its random default.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.BeaconDetectedEvent) : this(
        correspondingNotificationId,
        event.beaconId,
        event.beaconName,
        event.proximity,
        event.eventTime,
        event.localEventTime
    )
}
