/*
 * Persists a fence-entered event's scalar fields in event_fence_entered. Its locations and app
 * state live in separate rows that point back through triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_fence_entered")
data class FenceEnteredEntity(

    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,

    val fenceId: UUID,

    val fenceName: String,

    val eventTime: Instant,

    val localEventTime: String,

    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {
    /**
     * Internal, and triggerId takes its random default, which is fixed before insert so child rows
     * can reference it.
     */
    internal constructor(
        correspondingNotificationId: Long,
        event: TriggerEvent.FenceEnteredEvent
    ) : this(
        correspondingNotificationId,
        event.fenceId,
        event.fenceName,
        event.eventTime,
        event.localEventTime
    )
}
