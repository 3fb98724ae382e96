package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Room loads the location and app-state rows whose correspondingTriggerId matches this event's key.
 */
data class BeaconLostWithRelationships(

    @Embedded
    val beaconLostEntity: BeaconLostEntity,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val locations: List<LocationDetailsEntity>,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val appStateEntity: AppStateEntity
)
