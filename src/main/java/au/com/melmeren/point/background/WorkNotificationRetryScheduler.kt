/*
 * Queues a network-constrained NotificationRetryWorker through WorkManager as unique work, with
 * exponential backoff starting at one minute. The same request object is reused on every enqueue.
 * REPLACE cancels any pending retry under the shared name before queuing the new one, and cancel
 * removes the work under that name.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import au.com.melmeren.point.PointUtils.createNetworkConstraints
import java.util.concurrent.TimeUnit

internal class WorkNotificationRetryScheduler(
    private val context: Context,
): NotificationRetryScheduler {

    private val retryRequest = OneTimeWorkRequestBuilder<NotificationRetryWorker>()
        .setConstraints(createNetworkConstraints())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
        .build()

    override fun enqueue() {
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "NOTIFICATION_RETRY_WORK", ExistingWorkPolicy.REPLACE,
                retryRequest
            )
    }

    fun cancel() {
        WorkManager.getInstance(context)
            .cancelUniqueWork("NOTIFICATION_RETRY_WORK")
    }
}
