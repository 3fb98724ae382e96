package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.NotificationType
import java.util.UUID
import org.threeten.bp.Instant

/**
 * One stored lifecycle notification. Its app and device info and its lifecycle event point back to
 * it through correspondingNotificationId.
 */
@Entity(tableName = "lifecycle_notification_event_entity")
data class LifecycleNotificationEventEntity(@ColumnInfo(name = "notificationType")
                                            val notificationType: NotificationType,
                                            @ColumnInfo(name = "installRef")
                                            val installRef: UUID,
                                            @ColumnInfo(name = "projectId")
                                            val projectId: UUID,
                                            @ColumnInfo(name = "retryCount")
                                            val retryCount: Int,
                                            @ColumnInfo(name = "submissionTime")
                                            val submissionTime: Instant,
                                            @ColumnInfo(name = "lifecycleId")
                                            val lifecycleId: UUID
){
    // Starts at 0 so Room assigns the key on insert. It sits outside the constructor, so it plays
    // no part in equals, hashCode or copy.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "notificationId")
    var notificationId: Long = 0

    // The model's notificationId is stored as lifecycleId. App info, device info and trigger events are not
    // kept in this row.
    internal constructor(notificationEvent: LifecycleNotification) : this(notificationType = notificationEvent.notificationType,
        installRef = notificationEvent.installRef,
        projectId = notificationEvent.projectId,
        retryCount = notificationEvent.retryCount,
        submissionTime = notificationEvent.submissionTime,
        lifecycleId = notificationEvent.notificationId)
}
