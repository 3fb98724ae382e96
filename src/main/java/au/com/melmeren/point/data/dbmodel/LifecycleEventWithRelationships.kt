/*
 * Pairs a lifecycle event row with its app-state row by triggerId; no locations are loaded.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class LifecycleEventWithRelationships(

    @Embedded
    val lifecycleEventEntity: LifecycleEventEntity,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val appState: AppStateEntity
)
