package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.model.PendingEvent
import java.util.UUID

/**
 * Unless one is passed in, eventId is the low 64 bits of a fresh random UUID.
 */
data class PendingBeaconEntity(
        val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        val eventId: Long = UUID.randomUUID().leastSignificantBits
) {
    /**
     * Every conversion from the same event gets a new eventId.
     */
    constructor(event: PendingEvent.PendingBeaconEvent) : this(event.triggerChainId, event.spatialObject)
}
