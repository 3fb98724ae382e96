/*
 * Runs as a WorkManager job that builds the GlobalConfig service from the stored config URL. It
 * hands that service, the stored API key, the preferences and a new PointSdk to
 * GlobalConfigRefresher.refresh on the IO dispatcher.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.PointSdk
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.net.engine.ContextLogger
import au.com.melmeren.point.net.engine.EngineLog
import au.com.melmeren.point.net.engine.SdkPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker that refreshes GlobalConfig endpoints in the background.
 */
class GlobalConfigRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val logger = ContextLogger(applicationContext)
        EngineLog.log(logger, "Refreshing GlobalConfig endpoints")

        val prefs = SdkPreferences.getInstance(applicationContext)
        // If the stored URL is not a valid HTTP(S) URL, Retrofit's baseUrl throws
        // IllegalArgumentException before any request is made.
        val configService = ApiClientFactory.createConfigService(prefs.getGlobalConfigUrl())
        val pointSdk = PointSdk(applicationContext)

        withContext(Dispatchers.IO) {
            GlobalConfigRefresher.refresh(prefs.getApiKey(), configService, prefs, pointSdk, logger)
        }

        // Success is reported whenever refresh returns without throwing; nothing here inspects
        // what it did.
        return Result.success()
    }

    companion object
}
