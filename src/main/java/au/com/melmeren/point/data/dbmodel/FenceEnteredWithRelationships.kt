/*
 * Room fills this with a fence-entered row plus every location row and the app-state row whose
 * correspondingTriggerId equals its triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

data class FenceEnteredWithRelationships(

    @Embedded
    val fenceEnteredEntity: FenceEnteredEntity,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val locations: List<LocationDetailsEntity>,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val appStateEntity: AppStateEntity
) {

    /**
     * Rebuilds the domain event by converting each location row and the app-state row;
     * correspondingNotificationId and triggerId are not carried over.
     */
    fun toFenceEnteredEvent(): TriggerEvent.FenceEnteredEvent =
        TriggerEvent.FenceEnteredEvent(
            fenceId = fenceEnteredEntity.fenceId,
            fenceName = fenceEnteredEntity.fenceName,
            locations = locations.map { loc -> loc.toRealLocationDetails() },
            applicationState = appStateEntity.toAppState(),
            eventTime = fenceEnteredEntity.eventTime,
            localEventTime = fenceEnteredEntity.localEventTime
        )
}
