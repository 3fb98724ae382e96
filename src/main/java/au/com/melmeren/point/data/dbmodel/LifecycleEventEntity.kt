/*
 * One table, event_lifecycle, holds trigger events of several types, told apart by eventType, with
 * only their times kept.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_lifecycle")
data class LifecycleEventEntity(

    val eventType: TriggerEvent.Type,

    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,

    val eventTime: Instant,

    val localEventTime: String,

    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {

    /**
     * Accepts any TriggerEvent but keeps just its type and times, generating a new random
     * triggerId.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent) : this(
        event.eventType,
        correspondingNotificationId,
        event.eventTime,
        event.localEventTime
    )
}
