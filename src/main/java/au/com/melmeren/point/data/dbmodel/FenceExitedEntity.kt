/*
 * Holds the scalar fields of a fence-exited event, including distance, required distance and dwell
 * time, in event_fence_exited, keyed by a random triggerId and indexed by notification id.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_fence_exited")
data class FenceExitedEntity(

    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,

    val fenceId: UUID,

    val fenceName: String,

    val distance: Double,

    val distanceRequired: Double,

    val dwellTime: Long,

    val eventTime: Instant,

    val localEventTime: String,

    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {

    /**
     * Copies only the scalar fields; locations and app state go to rows keyed by the triggerId
     * this call generates.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.FenceExitedEvent) : this(
        correspondingNotificationId,
        event.fenceId,
        event.fenceName,
        event.distance,
        event.distanceRequired,
        event.dwellTime,
        event.eventTime,
        event.localEventTime
    )
}
