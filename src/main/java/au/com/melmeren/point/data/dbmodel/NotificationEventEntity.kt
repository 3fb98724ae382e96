/*
 * Holds one trigger notification as a Room row and builds that row from a
 * TriggerEventNotification. The secondary constructor copies the chain id, type, install ref,
 * project id, retry count and submission time, while the row key is left to Room.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.TriggerEventNotification
import java.util.UUID
import org.threeten.bp.Instant

/**
 * One stored trigger notification. Its zone, app and device info and its events point back to it
 * through correspondingNotificationId.
 */
@Entity(tableName = "notification_event_entity")
/**
 * triggerChainId is stored as text and, with notificationType, identifies the notification.
 */
data class NotificationEventEntity(@ColumnInfo(name = "triggerChainId")
                                   val triggerChainId: UUID,
                                   @ColumnInfo(name = "notificationType")
                                   val notificationType: NotificationType,
                                   @ColumnInfo(name = "installRef")
                                   val installRef: UUID,
                                   @ColumnInfo(name = "projectId")
                                   val projectId: UUID,
                                   @ColumnInfo(name = "retryCount")
                                   val retryCount: Int,
                                   @ColumnInfo(name = "submissionTime")
                                   val submissionTime: Instant) {

    /**
     * Room assigns this key on insert. With autoGenerate, the default 0 counts as unset, so the
     * value stays 0 on objects that are built but not yet saved.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "notificationId")
    var notificationId: Long = 0

    /**
     * No key is taken from the model, so each insert of an entity built here gets a fresh
     * notificationId, even when two entities come from the same notification.
     */
    constructor(notificationEvent: TriggerEventNotification) : this(triggerChainId = notificationEvent.triggerChainId,
        notificationType = notificationEvent.notificationType,
        installRef = notificationEvent.installRef,
        projectId = notificationEvent.projectId,
        retryCount = notificationEvent.retryCount,
        submissionTime = notificationEvent.submissionTime)
}
