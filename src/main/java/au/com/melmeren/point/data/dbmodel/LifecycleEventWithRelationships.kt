package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Only app state is joined here, and no locations.
 */
internal data class LifecycleEventWithRelationships(

    @Embedded
    val eventEntity: LifecycleEventEntity,

    @Relation(parentColumn = "triggerId", entityColumn = "triggerId")
    val appStateEntity: AppStateEntity
)
