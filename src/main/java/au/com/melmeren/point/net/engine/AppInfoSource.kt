package au.com.melmeren.point.net.engine

import au.com.melmeren.point.model.DeviceInfo

/**
 * Supplies the app, device and app-state details that go into each notification.
 */
internal interface AppInfoSource {
    fun getAppInfo(): AppInfo

    fun getDeviceInfo(): DeviceInfo

    suspend fun fetchAppState(): AppState
}
