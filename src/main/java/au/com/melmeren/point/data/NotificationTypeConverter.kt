/*
 * Stores a notification type as its constant name and reads it back.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.model.NotificationType

internal class NotificationTypeConverter {
    /**
     * valueOf throws IllegalArgumentException for any unknown name.
     */
    fun toNotificationType(value: String): NotificationType = NotificationType.valueOf(value)

    fun toDatabaseValue(notificationType: NotificationType): String = notificationType.name
}
