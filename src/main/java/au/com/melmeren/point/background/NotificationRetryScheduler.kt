/*
 * A contract for queuing a notification retry, implemented with WorkManager by
 * WorkNotificationRetryScheduler.
 */
package au.com.melmeren.point.background

interface NotificationRetryScheduler {
    fun enqueue()
}
