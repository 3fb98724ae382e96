/*
 * Wipes disabled and MRT zones, notification data, the remote config and SDK preferences in that
 * order. It then tells the receiver on the main thread, passing null.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets all stored SDK data and then notifies the receiver on the main thread.
 */
internal class ResetAllAndNotify(
    private val context: Context,
    private val receiver: ResetResultReceiver,
) {

    suspend fun resetAll() {
        ZoneDatabase.getInstance(context).clearDisabledZones()
        ZoneDatabase.getInstance(context).clearMrtZones()
        RainbowNotificationsDb.getDatabase(context).clearAllData()
        RemoteConfigManager.clearConfig(context)
        SdkPreferences.getInstance(context).clearPreferences()

        // If any clear step throws, this notification is skipped, so the receiver is told only
        // after every step returns.
        withContext(Dispatchers.Main) {
            receiver.onResetFinished(null)
        }
    }
}
