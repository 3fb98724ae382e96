/*
 * Room joins a fence-exited row with its location rows and one app-state row matched on triggerId;
 * no conversion back to an event is defined here.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class FenceExitedWithRelationships(

    @Embedded
    val fenceExitedEntity: FenceExitedEntity,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val locations: List<LocationDetailsEntity>,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val appStateEntity: AppStateEntity
)
