/*
 * Builds a lifecycle notification holding one trigger event plus app and device info, then passes
 * it to sendNotification with a notification API client, the app-state DAO, a retry scheduler and
 * a logger. createTriggerEvent maps the four lifecycle types to event objects and throws on any
 * other type.
 */
@file:JvmName("LifecycleNotifier")

package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.background.WorkNotificationRetryScheduler
import au.com.melmeren.point.data.sendNotification
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID

private suspend fun createTriggerEvent(context: Context, type: TriggerEvent.Type): TriggerEvent {
    val appStateAlt = AppInfoProvider(context).fetchAppStateAlt()
    return when (type) {
        TriggerEvent.Type.SDK_INIT -> TriggerEvent.SdkInitEvent(appStateAlt)
        TriggerEvent.Type.SDK_RESET -> TriggerEvent.SdkResetEvent(appStateAlt)
        TriggerEvent.Type.GEO_TRIGGER_START -> TriggerEvent.GeoTriggerStartEvent(appStateAlt)
        TriggerEvent.Type.GEO_TRIGGER_STOP -> TriggerEvent.GeoTriggerStopEvent(appStateAlt)
        else -> throw IllegalStateException("Invalid Lifecycle Event type")
    }
}

suspend fun sendLifecycleNotification(
    context: Context,
    type: TriggerEvent.Type,
    installRef: String,
    projectId: UUID,
    notificationUrl: String,
    procedure: Procedure?
) {
    val appInfoProvider = AppInfoProvider(context)
    // This runs before the notification and the network and database objects are created, so an
    // unsupported type fails early with nothing built.
    val triggerEvent = createTriggerEvent(context, type)
    // retryCount starts at 0 for a fresh send, and UUID.fromString throws IllegalArgumentException
    // if installRef is not a valid UUID string.
    val notification = LifecycleNotification(
            appInfo = appInfoProvider.getAppInfo(),
            triggerEvents = listOf(triggerEvent),
            installRef = UUID.fromString(installRef),
            deviceInfo = appInfoProvider.getDeviceInfo(),
            projectId = projectId,
            retryCount = 0
        )

    val apiClient = ApiClientFactory.createNotificationService(notificationUrl)
    val logger = ContextLogger(context)
    val dao = RainbowNotificationsDb.getDatabase(context).appStateDao()
    val retryScheduler = WorkNotificationRetryScheduler(context)
    // The last argument is false only for SDK_RESET and true for the other three lifecycle types.
    sendNotification(notification,
        dao,
        apiClient,
        retryScheduler,
        logger,
        procedure,
        type != TriggerEvent.Type.SDK_RESET)
}
