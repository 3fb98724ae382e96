/*
 * Holds an event's zone info, trigger chain id and spatial object, with two subtypes carrying
 * either a list of fence-entry events or a single beacon detection.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject

import com.squareup.moshi.JsonClass

import java.util.UUID

/**
 * Being sealed, a when over PendingEvent needs only the two nested cases; the base keeps
 * spatialObject private, so callers read it through each subtype's own public property.
 */
sealed class PendingEvent(
    open val zoneInfo: NotificationZoneInfo,
    open val triggerChainId: UUID,
    private val spatialObject: ISpatialObject
) {

    /**
     * An empty fenceEntryEvents list is accepted by its JSON adapter; only a null or absent list
     * is rejected.
     */
    @JsonClass(generateAdapter = true)
    data class  PendingFenceEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        val fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>
    ) : PendingEvent(zoneInfo, triggerChainId, spatialObject)

    @JsonClass(generateAdapter = true)
    data class PendingBeaconEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        val beaconDetected: TriggerEvent.BeaconDetectedEvent
    ) : PendingEvent(zoneInfo, triggerChainId, spatialObject)
}
