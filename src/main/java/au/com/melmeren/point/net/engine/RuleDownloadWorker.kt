/*
 * Downloads rules as a WorkManager coroutine job on the IO dispatcher. It reads the last location,
 * API key and endpoint from SdkPreferences, builds a rules request describing the device, and
 * posts it as JSON. The response body goes to the engine's rules controller. Failures are reported
 * to PointEngine and the job asks for a retry, while cancellation ends the job as a success.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.os.Build
import android.os.PowerManager

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody

import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.web.api.model.authentication.credentials.Credentials
import au.com.melmeren.web.api.model.rules.RuleDetails
import au.com.melmeren.web.api.model.rules.RulesRequest

/**
 * [CoroutineWorker] that handles the download of [Rule]s using WorkManager API.
 */
class RuleDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Builds and sends the rule request
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO){
        // This is fetched before the try so that the generic catch block can report failures
        // through it.
        val proximityEngine = PointEngine.getInstance(applicationContext)
        try {
            val preferences = SdkPreferences.getInstance(applicationContext)
            val currentLocation = preferences.getLastLocation()
            val container = buildRequestContainer(applicationContext, currentLocation)
            // A missing endpoint throws here, and the generic catch turns that into a failure
            // report and a retry.
            val url = preferences.getPointUrl() ?: throw IllegalStateException("Endpoint url missing")

            val json = JsonModelReader().requestToJson(container.request).toString()

            val request = Request.Builder().url(url).post(
                RequestBody.create("application/json".toMediaTypeOrNull(), json)).build()

            // use closes the response, and with it the body, on every path, including the early
            // returns inside the block.
            ApiClientFactory.getClient().newCall(request).execute().use {
                SdkLogger.log("RulesDownload response: $it", applicationContext, true, true)

                // A non-successful HTTP status is reported with the response message and retried,
                // and no rules are stored.
                if (!it.isSuccessful) {
                    proximityEngine.onRuleUpdatedFailure(it.message)
                    return@withContext Result.retry()
                }

                // A null body triggers a retry without notifying the engine of a failure.
                val body = it.body?.string() ?: return@withContext Result.retry()
                proximityEngine.rulesController.downloadRules(body)
            }

            Result.success()
        } catch (e: CancellationException) {
            // Cancellation is logged and returned as success, so WorkManager does not schedule
            // another attempt for it.
            SdkLogger.log("RuleDownload cancelled", applicationContext, true, true)
            Result.success()
        } catch (e: Exception) {
            SdkLogger.log("Exception while downloading rules ${e.message}",
                    applicationContext, true, true)
            proximityEngine.onRuleUpdatedFailure(e.message)
            Result.retry()
        }
    }

    /**
     * Fills the request's credentials and library version, then packs device state into
     * RuleDetails: the screen-interactive flag as title, battery level as name, manufacturer_model
     * as message, location type, OS release as data, and speed as distance. It also sets the last
     * location and maximum page number, and wraps everything in a PendingRequest.
     */
    private fun buildRequestContainer(context: Context,
                                      currentLocation: LocationUpdate): PendingRequest {

        val preferences = SdkPreferences.getInstance(context)
        val container =  RulesRequest()
        val credentials = Credentials()
        credentials.apiKey = preferences.getApiKey()
        credentials.platform = "Android"
        container.credentials  = credentials
        container.version  = PointUtils.LIBRARY_VERSION

        val details = RuleDetails()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20 (KITKAT_WATCH), so older devices fall back to the
        // deprecated isScreenOn.
        val isScreenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive
        } else {
            powerManager.isScreenOn
        }
        // The first component is treated as metres per second. A null or NaN value sends 0,
        // otherwise the value is scaled by 3.6, so 10 m/s is sent as 36 km/h.
        val speedAccuracy = LocationHistory.getInstance().computeSpeed()
        val id = ServiceManager.getInstance(context).installRef

        details.id = id
        details.title = isScreenOn.toString()
        details.name = PointUtils.getBatteryLevel(context).toString()
        details.message = "${Build.MANUFACTURER}_${Build.MODEL}"
        details.type = currentLocation.type
        details.data = Build.VERSION.RELEASE.toString()
        // m/s to km/h
        details.distance = if (speedAccuracy?.first==null || speedAccuracy.first.isNaN()) 0f  else speedAccuracy.first * 3.6f

        container.setRuleDetails(details)
        container.setDevice(currentLocation.point)
        container.setMaxFences(preferences.getMaximumPageNumber())

        return PendingRequest(container, 2)
    }
}
