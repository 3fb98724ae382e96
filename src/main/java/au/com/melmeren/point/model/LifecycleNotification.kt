/*
 * Models a lifecycle event notification for EventNotification, carrying app, device, install and
 * project identity, trigger events and a retry count.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

@JsonClass(generateAdapter = true)
data class LifecycleNotification(
        override val notificationType: NotificationType = NotificationType.LIFECYCLE,
        override val appInfo: AppInfo,
        override val triggerEvents: List<TriggerEvent>,
        override val installRef: UUID,
        override val deviceInfo: DeviceInfo,
        override val projectId: UUID,
        override val submissionTime: Instant = Instant.now(),
        val retryCount: Int,
        @Transient val notificationId: UUID = UUID.randomUUID()) : EventNotification
