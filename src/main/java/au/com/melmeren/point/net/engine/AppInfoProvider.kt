/*
 * Answers AppInfoSource requests by building each value on demand from the held Context, with
 * nothing cached.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.model.DeviceInfo

internal class AppInfoProvider(private val context: Context) : AppInfoSource {
    override fun getAppInfo(): AppInfo = AppInfo.create(context)
    override fun getDeviceInfo(): DeviceInfo = DeviceInfo()
    override suspend fun fetchAppState(): AppState = AppState.loadBasic(context)

    /**
     * Calls AppState.load instead of the loadBasic call used by fetchAppState.
     */
    suspend fun fetchAppStateAlt(): AppState {
        return AppState.load(context)
    }
}
