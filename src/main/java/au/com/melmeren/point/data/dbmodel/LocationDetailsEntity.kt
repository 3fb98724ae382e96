package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.RealLocationDetails
import org.threeten.bp.Instant

/**
 * Each location belongs to a trigger: correspondingTriggerId holds the triggerId of the event row
 * it was recorded with.
 */
@Entity(tableName = "location")
/**
 * altitude, verticalAccuracy, bearing and speed are nullable columns and keep whatever null the
 * source location had.
 */
data class LocationDetailsEntity(@ColumnInfo(name = "correspondingTriggerId")
                                 val correspondingTriggerId: Long,
                                 @ColumnInfo(name = "longitude") override val longitude: Double,
                                 @ColumnInfo(name = "latitude") override val latitude: Double,
                                 @ColumnInfo(name = "horizontalAccuracy") override val horizontalAccuracy: Float,
                                 @ColumnInfo(name = "time") override val time: Instant,
                                 @ColumnInfo(name = "altitude") override val altitude: Double?,
                                 @ColumnInfo(name = "verticalAccuracy") override val verticalAccuracy: Float?,
                                 @ColumnInfo(name = "bearing") override val bearing: Float?,
                                 @ColumnInfo(name = "speed") override val speed: Float?, ): LocationDetails {

    // This table's own key, assigned by Room on insert. It is a different value from the trigger id
    // held in correspondingTriggerId.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "locationId")
    var locationId: Long = 0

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

    // Only the location fields survive. The trigger link and locationId are dropped.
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
