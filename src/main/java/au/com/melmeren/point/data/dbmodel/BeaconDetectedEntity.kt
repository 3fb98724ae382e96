package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

internal data class BeaconDetectedEntity(
    val correspondingNotificationId: Long,
    val beaconId: UUID,
    val beaconName: String,
    val proximity: Proximity,
    val eventTime: Instant,
    val localEventTime: String,
    // Random id unless one is given
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {
    /**
     * triggerId keeps its default, so each call gets a new random id. Two entities built from one
     * event are therefore unequal.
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
