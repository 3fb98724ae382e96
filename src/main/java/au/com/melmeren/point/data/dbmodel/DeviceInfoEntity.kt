/*
 * Stores a DeviceInfo in device_info tied to a notification, and converts it back without either
 * id.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.DeviceInfo

@Entity(tableName = "device_info")
data class DeviceInfoEntity(

    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,

    val os: String,

    val osVersion: String,

    val deviceType: String
) {

    constructor(correspondingNotificationId: Long, deviceInfo: DeviceInfo) : this(
        correspondingNotificationId,
        deviceInfo.os,
        deviceInfo.osVersion,
        deviceInfo.deviceType
    )

    /**
     * Declared outside the constructor so Room assigns it on insert; the 0 default marks a row not
     * yet inserted.
     */
    @PrimaryKey(autoGenerate = true)
    var deviceInfoId: Long = 0

    fun toDeviceInfo(): DeviceInfo =
        DeviceInfo(
            os = os,
            osVersion = osVersion,
            deviceType = deviceType
        )
}
