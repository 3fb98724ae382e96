package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationZoneInfo
import java.util.UUID

@Entity(tableName = "zone_info")
data class ZoneInfoEntity(
        val correspondingNotificationId: Long,
        val id: UUID,
        val name: String,
        val customData: Map<String, String>
) {
    /**
     * Declared in the class body, so equals, hashCode, toString and copy ignore it. It starts at
     * 0, so Room assigns the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var zoneId: Long = 0L

    constructor(correspondingNotificationId: Long,
                zoneInfo: NotificationZoneInfo) : this(correspondingNotificationId,
            zoneInfo.id,
            zoneInfo.name,
            zoneInfo.customData
    )

    /**
     * Keeps only id, name and customData. correspondingNotificationId and zoneId are dropped.
     */
    fun toNotificationZoneInfo() = NotificationZoneInfo(id, name, customData)
}
