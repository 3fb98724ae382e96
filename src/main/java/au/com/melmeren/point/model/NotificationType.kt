package au.com.melmeren.point.model

/**
 * The kind of an [EventNotification]: a zone entry or exit, a tempo update or a lifecycle event.
 */
enum class NotificationType {
    ENTRY,
    EXIT,
    TEMPO,
    LIFECYCLE
}
