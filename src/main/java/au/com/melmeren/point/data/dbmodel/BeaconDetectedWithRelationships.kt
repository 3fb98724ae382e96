/*
 * Joins a beacon detection row with its location rows and app state, and rebuilds the
 * BeaconDetectedEvent from them.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.model.TriggerEvent

data class BeaconDetectedWithRelationships(
    val beaconDetectedEntity: BeaconDetectedEntity,
    val locations: List<LocationDetailsEntity>,
    val appStateEntity: AppStateEntity
) {
    /**
     * Drops triggerId and the notification link. Locations are converted one by one in order, and
     * an empty list gives an event with no locations.
     */
    fun toBeaconDetectedEvent() = TriggerEvent.BeaconDetectedEvent(
        beaconId = beaconDetectedEntity.beaconId,
        beaconName = beaconDetectedEntity.beaconName,
        proximity = beaconDetectedEntity.proximity,
        locations = locations.map { it.toRealLocationDetails() },
        applicationState = appStateEntity.toAppState(),
        eventTime = beaconDetectedEntity.eventTime,
        localEventTime = beaconDetectedEntity.localEventTime
    )
}
