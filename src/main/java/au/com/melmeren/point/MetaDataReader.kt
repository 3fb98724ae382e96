package au.com.melmeren.point

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the `<meta-data>` values that the app declares in its manifest's `<application>`.
 */
object MetaDataReader {

    /**
     * The string value for [key], or null when the app declares no such value.
     */
    @JvmStatic
    fun getValue(key: String, context: Context): String? {
        val applicationInfo = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return applicationInfo.metaData?.get(key)?.toString()
    }
}
