package au.com.melmeren.point.background

import android.text.format.DateUtils
import androidx.work.ListenableWorker.Result
import au.com.melmeren.point.api.ApiClient
import au.com.melmeren.point.data.EventsPersistence
import au.com.melmeren.point.data.postNotification
import au.com.melmeren.point.data.Outcome
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.Logger
import org.threeten.bp.Instant

/**
 * Method to retry all pending notifications
 *
 * Notifications whose latest Trigger Event is older than a week are removed.
 * Every other notification is sent again with an increased retry count. If it was sent, or failed
 * in a way that should not be retried, it is removed from the persistence layer; otherwise the
 * updated copy is saved and a retry is requested.
 *
 * @return a ListenableWorker.Result dependent on multiple statuses
 */
suspend fun retryPendingNotifications(
    repository: EventsPersistence,
    apiClient: ApiClient,
    logger: Logger
): Result {
    // Cache current instance for calculation
    val currentInstant = Instant.now().toEpochMilli()
    // Loop through pending notifications
    val allPendingEvents = repository.getPendingNotifications() + repository.getScheduledNotifications()
    for (notification in allPendingEvents) {
        // The newest trigger event sets the age. A notification without trigger events throws
        // here.
        val instant = notification.triggerEvents.map { it.eventTime.toEpochMilli() }.maxOrNull()
            ?: error("Notification must contain at least one TriggerEvent")
        val timeDelta = currentInstant - instant
        // If older than a week delete it
        if (timeDelta > DateUtils.WEEK_IN_MILLIS) {
            repository.remove(notification)
            continue
        } else {
            // Copy with new retry count and time
            val retryNotification =
                if (notification is TriggerEventNotification) notification.copy(
                    submissionTime = Instant.now(),
                    retryCount = notification.retryCount + 1
                )
                else if (notification is LifecycleNotification) notification.copy(
                    submissionTime = Instant.now(),
                    retryCount = notification.retryCount + 1
                )
                else throw IllegalArgumentException("Invalid notification type")

            val postNotification =
                postNotification(retryNotification, apiClient, logger)
            // If we need to retry again, update repository
            if (shouldRetry(postNotification)) {
                // The saved copy carries the incremented retry count and new timestamp.
                repository.save(retryNotification)
                // Returns at the first notification that needs another retry, so later
                // notifications are left for the next run.
                return Result.retry()
            } else {
                // Remove pending event
                repository.remove(notification)
            }
        }
    }
    // Reached only when every notification was removed, either as expired or as finished.
    return Result.success()
}

/**
 * Failure codes, for example: "404" gives false, "429" gives true and "500" gives true. Ready is
 * treated as done, and Idle is always retried.
 */
fun shouldRetry(result: Outcome): Boolean {
    return when (result) {
        is Outcome.Ready -> false
        is Outcome.Idle -> true
        is Outcome.Failure -> {
            // Client errors are not retried, except for 429 (too many requests)
            !(result.code.startsWith("4") && !result.code.endsWith("29"))
        }
    }
}
