package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.RealLocationDetails
import org.threeten.bp.Instant

/**
 * Each location belongs to a trigger: trigger_id refers to TriggerEntity.system_id, and deleting
 * that trigger deletes its locations. The index keeps that cascade and per-trigger lookups from
 * scanning the table.
 */
@Entity(tableName = "location_details",
    foreignKeys = [
        ForeignKey(entity = TriggerEntity::class,
            parentColumns = arrayOf("system_id"),
            childColumns = arrayOf("trigger_id"),
            onDelete = ForeignKey.CASCADE)
    ],
    indices = [
        Index("trigger_id", name = "index_location_details_trigger_id")
    ])
/**
 * altitude, verticalAccuracy, bearing and speed are nullable columns and keep whatever null the
 * source location had.
 */
data class LocationDetailsEntity(@ColumnInfo(name = "trigger_id")
                                 val correspondingTriggerId: Long,
                                 @ColumnInfo(name = "longitude") override val longitude: Double,
                                 @ColumnInfo(name = "latitude") override val latitude: Double,
                                 @ColumnInfo(name = "horizontal_accuracy") override val horizontalAccuracy: Float,
                                 @ColumnInfo(name = "time") override val time: Instant,
                                 @ColumnInfo(name = "altitude") override val altitude: Double?,
                                 @ColumnInfo(name = "vertical_accuracy") override val verticalAccuracy: Float?,
                                 @ColumnInfo(name = "bearing") override val bearing: Float?,
                                 @ColumnInfo(name = "speed") override val speed: Float?, ): LocationDetails {

    // This table's own key is also named system_id. It is a different value from the trigger's
    // system_id held in trigger_id.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "system_id")
    var rowId: Long = 0

    constructor(correspondingTriggerId: Long, location: LocationDetails): this(
        correspondingTriggerId = correspondingTriggerId,
        longitude = location.longitude,
        latitude = location.latitude,
        horizontalAccuracy = location.horizontalAccuracy,
        time = location.time,
        altitude = location.altitude,
        verticalAccuracy = location.verticalAccuracy,
        bearing = location.bearing,
        speed = location.speed
    )

    // Only the location fields survive. The trigger link and rowId are dropped.
    fun toRealLocationDetails() = RealLocationDetails(
        longitude = longitude,
        latitude = latitude,
        horizontalAccuracy = horizontalAccuracy,
        time = time,
        altitude = altitude,
        verticalAccuracy = verticalAccuracy,
        bearing = bearing,
        speed = speed,

    )
}
