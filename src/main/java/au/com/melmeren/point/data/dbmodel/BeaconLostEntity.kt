/*
 * Maps a beacon-lost trigger event to a row of event_beacon_lost. The row is linked to its
 * notification by correspondingNotificationId and keyed by triggerId, which related location and
 * app-state rows reference.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_beacon_lost")
data class BeaconLostEntity(

    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,

    val beaconId: UUID,

    val beaconName: String,

    val proximity: Proximity,

    val dwellTime: Long,

    val eventTime: Instant,

    val localEventTime: String,

    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {

    /**
     * Each call draws a fresh random triggerId, so building twice from one event gives two
     * distinct keys.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.BeaconLostEvent) : this(
        correspondingNotificationId,
        event.beaconId,
        event.beaconName,
        event.proximity,
        event.dwellTime,
        event.eventTime,
        event.localEventTime
    )
}
