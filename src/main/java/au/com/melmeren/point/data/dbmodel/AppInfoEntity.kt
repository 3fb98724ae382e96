package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.AppInfo

internal data class AppInfoEntity(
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
    var rowId: Long = 0

    /**
     * Copies every AppInfo field and links the row to its notification. rowId stays 0 until it is
     * set later.
     */
    constructor(correspondingNotificationId: Long, appInfo: AppInfo) : this(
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
     * Only the app fields go back into AppInfo; correspondingNotificationId and rowId are left
     * out.
     */
    fun toAppInfo() = AppInfo(
        customerApplicationId,
        appBuildVersion,
        customEventMetaData,
        minSdkVersion,
        compileSdkVersion,
        targetSdkVersion,
        sdkVersion
    )
}
