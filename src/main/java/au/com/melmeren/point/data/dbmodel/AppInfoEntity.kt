package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.AppInfo

@Entity(tableName = "app_info")
data class AppInfoEntity(
    val correspondingNotificationId: Long,
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String
) {
    // Kept out of equals/hashCode/toString
    @PrimaryKey(autoGenerate = true)
    var appInfoId: Long = 0

    /**
     * Copies every AppInfo field and links the row to its notification. appInfoId stays 0 until
     * it is set later.
     */
    internal constructor(correspondingNotificationId: Long, appInfo: AppInfo) : this(
        correspondingNotificationId,
        appInfo.customerApplicationId,
        appInfo.appBuildVersion,
        appInfo.customEventMetaData,
        appInfo.minSdkVersion,
        appInfo.compileSdkVersion,
        appInfo.targetSdkVersion,
        appInfo.sdkVersion
    )

    /**
     * Only the app fields go back into AppInfo; correspondingNotificationId and appInfoId are left
     * out.
     */
    internal fun toAppInfo() = AppInfo(
        customerApplicationId,
        appBuildVersion,
        customEventMetaData,
        minSdkVersion,
        compileSdkVersion,
        targetSdkVersion,
        sdkVersion
    )
}
