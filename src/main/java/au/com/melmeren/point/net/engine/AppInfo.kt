/*
 * Collects the host app's identity, version and SDK levels from the Android package manager into a
 * serializable value. The companion create builds it from a Context, and Moshi generates the JSON
 * adapter for it.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.os.Build
import com.squareup.moshi.JsonClass

/**This data class holds useful app information*/
@JsonClass(generateAdapter = true)
data class AppInfo(
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String = "15.4.2"
){
    companion object {
        fun create(context:Context): AppInfo{


            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can be null, so it falls back to "unknown".
            val appBuildVersion = packageInfo.versionName ?: "unknown"
            // Null metadata becomes an empty map because customEventMetaData is non-null.
            val metaData = ServiceManagerWorker.getInstance(context).metaData ?: emptyMap()
            val applicationInfo = context.applicationInfo
            // ApplicationInfo.minSdkVersion exists from API 24 and compileSdkVersion from API 31,
            // so on older devices these stay null.
            val minSdkVersion =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) applicationInfo.minSdkVersion.toString() else null
            val compileSdkVersion =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) applicationInfo.compileSdkVersion.toString() else null
            val targetSdkVersion =
                applicationInfo.targetSdkVersion.toString()

            return AppInfo(
                customerApplicationId = context.packageName,
                appBuildVersion = appBuildVersion,
                customEventMetaData = metaData,
                minSdkVersion = minSdkVersion,
                compileSdkVersion = compileSdkVersion,
                targetSdkVersion = targetSdkVersion
            )
        }
    }

}
