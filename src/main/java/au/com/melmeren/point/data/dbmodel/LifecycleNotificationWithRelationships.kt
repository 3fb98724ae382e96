/*
 * Wraps a stored lifecycle notification row together with its app info, device info and lifecycle
 * event, and turns them back into the LifecycleNotification model. The conversion first picks a
 * trigger event class from the stored event type and builds it from the event's app state and
 * times. It then copies the row's type, install ref, project id, submission time, retry count and
 * lifecycle id into the model.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Entity
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent

@Entity
data class LifecycleNotificationWithRelationships(@Embedded
                                                  val notificationEventEntity: LifecycleNotificationEventEntity,

                                                  @Embedded
                                                  val appInfo: AppInfoEntity,

                                                  @Embedded
                                                  val deviceInfo: DeviceInfoEntity,

                                                  @Embedded
                                                  val lifecycleEvent: LifecycleEventWithRelationships) {

    /**
     * Only the four lifecycle types below are accepted; any other stored event type makes this
     * throw IllegalStateException instead of returning a notification.
     */
    internal fun toLifecycleNotification() : LifecycleNotification {
        // Every branch passes the same three values in the same order: app state, event time and
        // local event time. For example, a row whose eventType is GEO_TRIGGER_STOP becomes a
        // GeoTriggerStopEvent.
        val triggerEvent: TriggerEvent = when (lifecycleEvent.lifecycleEventEntity.eventType) {
            TriggerEvent.Type.SDK_INIT -> TriggerEvent.SdkInitEvent(
                lifecycleEvent.appState.toAppState(),
                lifecycleEvent.lifecycleEventEntity.eventTime,
                lifecycleEvent.lifecycleEventEntity.localEventTime
            )
            TriggerEvent.Type.SDK_RESET -> TriggerEvent.SdkResetEvent(
                lifecycleEvent.appState.toAppState(),
                lifecycleEvent.lifecycleEventEntity.eventTime,
                lifecycleEvent.lifecycleEventEntity.localEventTime
            )
            TriggerEvent.Type.GEO_TRIGGER_START -> TriggerEvent.GeoTriggerStartEvent(
                lifecycleEvent.appState.toAppState(),
                lifecycleEvent.lifecycleEventEntity.eventTime,
                lifecycleEvent.lifecycleEventEntity.localEventTime
            )
            TriggerEvent.Type.GEO_TRIGGER_STOP -> TriggerEvent.GeoTriggerStopEvent(
                lifecycleEvent.appState.toAppState(),
                lifecycleEvent.lifecycleEventEntity.eventTime,
                lifecycleEvent.lifecycleEventEntity.localEventTime
            )
            else -> throw IllegalStateException(
                "${lifecycleEvent.lifecycleEventEntity.eventType} is not a valid Lifecycle event type"
            )
        }
        // The rebuilt notification always holds exactly one trigger event, taken from
        // lifecycleEvent. The row key is not carried over, so the model cannot point back to its row.
        return LifecycleNotification(
            notificationType = notificationEventEntity.notificationType,
            appInfo = appInfo.toAppInfo(),
            triggerEvents = listOf(triggerEvent),
            installRef = notificationEventEntity.installRef,
            deviceInfo = deviceInfo.toDeviceInfo(),
            projectId = notificationEventEntity.projectId,
            submissionTime = notificationEventEntity.submissionTime,
            retryCount = notificationEventEntity.retryCount,
            notificationId = notificationEventEntity.lifecycleId
        )
    }
}
