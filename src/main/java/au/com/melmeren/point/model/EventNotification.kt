package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import java.util.UUID
import org.threeten.bp.Instant

/**
 * A notification posted to the notification service: what every lifecycle, trigger and tempo
 * notification carries.
 */
interface EventNotification {
    val notificationType: NotificationType
    val appInfo: AppInfo
    val triggerEvents: List<TriggerEvent>
    val installRef: UUID
    val deviceInfo: DeviceInfo
    val projectId: UUID
    val submissionTime: Instant
}
