package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.TriggerEventNotification
import java.util.UUID
import org.threeten.bp.Instant

/**
 * A notification has two parents. Deleting its installation, or the trigger whose trigger_id
 * matches trigger_chain_id, deletes it.
 */
@Entity(tableName = "notification",
    foreignKeys = [
        ForeignKey(entity = InstallationEntity::class,
            parentColumns = arrayOf("install_ref"),
            childColumns = arrayOf("install_ref"),
            onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = TriggerEntity::class,
            parentColumns = arrayOf("trigger_id"),
            childColumns = arrayOf("trigger_chain_id"),
            onDelete = ForeignKey.CASCADE)
    ],
    indices = [
        Index("install_ref", name = "index_notification_install_ref")
    ])
/**
 * triggerChainId joins on TriggerEntity.trigger_id, a UUID, and not on the Long system_id that
 * location_details uses.
 */
data class NotificationEventEntity(@ColumnInfo(name = "trigger_chain_id")
                                   val triggerChainId: UUID,
                                   @ColumnInfo(name = "notification_type")
                                   val notificationType: NotificationType,
                                   @ColumnInfo(name = "install_ref")
                                   val installRef: UUID,
                                   @ColumnInfo(name = "project_id")
                                   val projectId: UUID,
                                   @ColumnInfo(name = "retry_count")
                                   val retryCount: Int,
                                   @ColumnInfo(name = "submission_time")
                                   val submissionTime: Instant) {

    // Starts at 0 so Room generates the key on insert. Being outside the constructor keeps it out
    // of equals, hashCode and copy.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "row_id")
    var rowId: Long = 0

    // Only the identifying fields of the notification are stored here. Its other contents are not
    // kept in this row.
    constructor(notificationEvent: TriggerEventNotification) : this(triggerChainId = notificationEvent.triggerChainId,
        notificationType = notificationEvent.notificationType,
        installRef = notificationEvent.installRef,
        projectId = notificationEvent.projectId,
        retryCount = notificationEvent.retryCount,
        submissionTime = notificationEvent.submissionTime)
}
