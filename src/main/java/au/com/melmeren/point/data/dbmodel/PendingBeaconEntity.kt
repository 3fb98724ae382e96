/*
 * Room row for a pending beacon event, holding its trigger chain ID and spatial object under a key
 * taken from random UUID bits.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.model.PendingEvent
import java.util.UUID

@Entity(tableName = "pending_beacon")
data class PendingBeaconEntity(
        val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        @PrimaryKey
        val eventId: Long = UUID.randomUUID().leastSignificantBits
) {
    /**
     * Copies the chain ID and spatial object from the event, and eventId takes its random default.
     */
    constructor(event: PendingEvent.PendingBeaconEvent) : this(event.triggerChainId, event.spatialObject)
}
