package au.com.melmeren.point.data

import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.ApiClient
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.background.shouldRetry
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.Logger
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

/**
 *  Sends the network call to pass event to api.
 *
 *  Returns Outcome to if the network calls is successful [Outcome.Ready]
 *  or not using [Outcome.Failure]. Exception is handled by returning [Outcome.Idle]
 */
suspend fun postNotification(
    notification: EventNotification,
    apiClient: ApiClient,
    logger: Logger
): Outcome {
    // Every exception except cancellation becomes Idle, including the IllegalArgumentException thrown below for an
    // unsupported type.
    return try {
        logger.log("Sending notification: $notification")
        val response: Response<*> = when (notification) {
            is LifecycleNotification -> {
                apiClient.postLifecycleNotification(notification)
            }

            is TriggerEventNotification -> {
                apiClient.postTriggerEventNotification(notification)
            }

            is TempoEventNotification -> {
                apiClient.postTempoEventNotification(notification)
            }

            else -> {
                throw IllegalArgumentException("Notification type is Invalid for POST ${notification.notificationType}")
            }
        }
        val code = response.code().toString()
        logger.log("Notification Response: $code SubmissionTime: ${notification.submissionTime}")
        when {
            // Non-2xx responses become Failure carrying the status code as text, for example
            // "503".
            response.isSuccessful -> {
                Outcome.Ready
            }

            else -> {
                Outcome.Failure(code)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.log("Notification network error: $e")
        Outcome.Idle
    }
}

/**
 *  Sends the event to the api server. When [persist] is set, the event is saved locally first,
 *  then deleted unless the outcome asks for a retry, in which case a retry is scheduled.
 *
 *  Invokes [procedure] afterwards, if given.
 */
internal suspend fun sendNotification(
    notification: EventNotification,
    eventsPersistence: EventsPersistence,
    apiClient: ApiClient,
    retryScheduler: NotificationRetryScheduler,
    logger: Logger,
    procedure: Procedure? = null,
    persist: Boolean = true
) {
    if (persist) {
        // Saved before posting, so the event is still stored if the post needs a retry.
        eventsPersistence.save(notification)
        val outCome: Outcome = postNotification(
            notification = notification,
            apiClient = apiClient,
            logger = logger,
        )
        when {
            // Deleted only when the outcome needs no retry; otherwise it stays stored and a retry
            // is enqueued.
            !shouldRetry(outCome) -> {
                eventsPersistence.delete(notification)
            }

            else -> {
                retryScheduler.enqueue()
            }
        }
    } else {
        // The outcome is ignored here: nothing is stored and no retry is scheduled.
        postNotification(
            notification = notification,
            apiClient = apiClient,
            logger = logger,
        )
    }
    // Runs whatever the outcome, after any delete or enqueue.
    procedure?.invoke()
}
