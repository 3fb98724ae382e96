package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.net.engine.ContextLogger
import au.com.melmeren.point.net.engine.RemoteConfigManager
import au.com.melmeren.point.net.engine.RemoteConfigResult
import au.com.melmeren.point.net.engine.SdkPreferences
import au.com.melmeren.point.net.engine.fetchRemoteConfig
import java.util.UUID

/**
 * Scheduled by RemoteConfigManager for when the stored RemoteConfig is due: fetches it again from
 * the remote config URL and stores it, which schedules the next run. A failed fetch keeps the
 * stored config and is retried with the backoff of the request.
 */
class RemoteConfigWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = SdkPreferences.getInstance(applicationContext)
        val logger = ContextLogger(applicationContext)
        // Without the URL and project id of an initialised SDK there is nothing to fetch.
        val configUrl = prefs.getConfigUrl() ?: return Result.failure()
        val apiKey = prefs.getApiKey() ?: return Result.failure()

        return when (val result = fetchRemoteConfig(configUrl, UUID.fromString(apiKey))) {
            is RemoteConfigResult.Success -> {
                RemoteConfigManager.scheduleUpdate(result.remoteConfig, applicationContext)
                Result.success()
            }
            is RemoteConfigResult.Error -> {
                logger.log("RemoteConfig update failed: ${result.configError.reason}")
                Result.retry()
            }
        }
    }
}
