/*
 * Runs as a WorkManager job on the IO dispatcher. It builds a notification client from the stored
 * notification URL and gets the app-state DAO from the notifications database, then passes both to
 * retryPendingNotifications.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.ContextLogger
import au.com.melmeren.point.net.engine.SdkPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationRetryWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Without a stored notification URL there is nothing to send to.
        val notificationUrl = SdkPreferences.getInstance(applicationContext).getNotificationUrl()
            ?: return@withContext Result.failure()

        val api = ApiClientFactory.createNotificationService(notificationUrl)
        val dao = RainbowNotificationsDb.getDatabase(applicationContext).appStateDao()
        val logger = ContextLogger(applicationContext)
        // As the last expression of the withContext block, whatever retryPendingNotifications
        // returns becomes the Result of doWork.
        retryPendingNotifications(dao, api, logger)
    }
}
