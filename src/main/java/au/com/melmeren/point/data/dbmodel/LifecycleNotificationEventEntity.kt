package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.NotificationType
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Rows are deleted together with their installation row (CASCADE). Indexing install_ref lets that
 * cascade and lookups by installation avoid scanning the table.
 */
@Entity(tableName = "lifecycle_notification",
    foreignKeys = [
        ForeignKey(entity = InstallationEntity::class,
            parentColumns = arrayOf("install_ref"),
            childColumns = arrayOf("install_ref"),
            onDelete = ForeignKey.CASCADE)
    ],
    indices = [
        Index("install_ref", name = "index_lifecycle_notification_install_ref")
    ])
data class LifecycleNotificationEventEntity(@ColumnInfo(name = "notification_type")
                                            val notificationType: NotificationType,
                                            @ColumnInfo(name = "install_ref")
                                            val installRef: UUID,
                                            @ColumnInfo(name = "project_id")
                                            val projectId: UUID,
                                            @ColumnInfo(name = "retry_count")
                                            val retryCount: Int,
                                            @ColumnInfo(name = "submission_time")
                                            val submissionTime: Instant,
                                            @ColumnInfo(name = "lifecycle_id")
                                            val lifecycleId: UUID
){
    // Starts at 0 so Room assigns the key on insert. It sits outside the constructor, so it plays
    // no part in equals, hashCode or copy.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "row_id")
    var rowId: Long = 0

    // notificationId is stored as lifecycle_id. App info, device info and trigger events are not
    // kept in this row.
    constructor(notificationEvent: LifecycleNotification) : this(notificationType = notificationEvent.notificationType,
        installRef = notificationEvent.installRef,
        projectId = notificationEvent.projectId,
        retryCount = notificationEvent.retryCount,
        submissionTime = notificationEvent.submissionTime,
        lifecycleId = notificationEvent.notificationId)
}
