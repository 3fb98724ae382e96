package au.com.melmeren.point.net.engine

/**
 * Stores the service URLs returned by the global config.
 */
interface UrlSettings {
    fun setPointUrl(pointUrl: String)

    fun setNotificationUrl(notificationUrl: String)

    fun setRemoteConfigUrl(remoteConfigUrl: String)
}
