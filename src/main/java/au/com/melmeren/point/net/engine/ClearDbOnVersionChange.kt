/*
 * Clears the notifications database whenever the stored SDK version differs from the version
 * string hard-coded here, then records that version so the clear runs once per change.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb

/**
 * Clears the db if there has been a version change
 */
internal class ClearDbOnVersionChange(
    private val context: Context,
    private val db: RainbowNotificationsDb,
) {
    fun clearDb() {
        val preferences = SdkPreferences.getInstance(context)
        if (preferences.getSdkVersion() != "15.4.2") {
            try {
                db.clearAllData()
                // Written only after the clear succeeds, so a failed clear is tried again on the
                // next call.
                preferences.setSdkVersion("15.4.2")
            } catch (e: Exception) {
                SdkLogger.log(
                    "Error clearing db: $e",
                    context,
                    true,
                    true,
                )
            }
        }
    }
}
