/*
 * Runs as a background job that posts a crash report to a server. doWork builds a
 * DeviceDataLogRequest through buildLogRequest, serializes it to JSON with JsonModelReader, and
 * POSTs it to the URL passed in the work input under "endpoint". The stack trace and debug log
 * also come from the work input. The rest of the entry is read from the device, SdkPreferences and
 * shared singletons at the moment the job runs. IO errors ask WorkManager to retry, and any other
 * error ends the work as failed.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry
import au.com.melmeren.model.geo.Location
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.api.ApiClientFactory
import au.com.melmeren.web.api.model.authentication.credentials.Credentials
import au.com.melmeren.web.api.model.log.DeviceDataLogRequest
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody

class DataLogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Everything, including the blocking execute call, runs on the IO dispatcher, so the network
     * and system-service calls stay off the worker's default context.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            SdkLogger.log("Sending crash log", applicationContext, true, true)
            val logRequest = buildLogRequest()
            val jsonRequest = JsonModelReader().requestToJson(logRequest).toString()

            // A missing endpoint throws here and lands in the Throwable branch, so the work fails
            // rather than retrying.
            val endpointUrl = inputData.getString("endpoint")
                ?: throw IllegalStateException("Endpoint url missing")

            val httpRequest = Request.Builder()
                .url(endpointUrl)
                .post(RequestBody.create("application/json".toMediaTypeOrNull(), jsonRequest))
                .build()

            val response = ApiClientFactory.getClient()
                .newCall(httpRequest)
                .execute()
            // use closes the response after logging, even though the return happens inside it, and
            // any response that arrives, whatever its HTTP status, yields success.
            response.use {
                SdkLogger.log("Crash log sent: $it", applicationContext, true, true)
                return@withContext Result.success()
            }
        } catch (error: IOException) {
            // Network failures are retried, anything else fails the work
            SdkLogger.log("Network error while sending crash log: $error", applicationContext, true, true)
            return@withContext Result.retry()
        } catch (error: Throwable) {
            SdkLogger.log("Exception while sending crash log: $error", applicationContext, true, true)
        }
        // Reached only after the Throwable branch has logged a non-IO error.
        Result.failure()
    }

    /**
     * Fills one log entry and wraps it with credentials; the API key is read from SdkPreferences
     * twice, once for the entry and once for the credentials.
     */
    private fun buildLogRequest(): DeviceDataLogRequest {

        val entry = RemoteDeviceDataLogEntry()
        entry.exceptionTraceLog = inputData.getString("stacktrace")
        entry.debugLog = inputData.getString("debug_log")

        entry.apiKey = SdkPreferences.getInstance(applicationContext).getApiKey()
        val serviceManager = ServiceManager.getInstance(applicationContext)
        entry.installationRef = serviceManager.installRef
        entry.batteryStatus = PointUtils.getBatteryLevel(applicationContext).toString()
        entry.deviceType = Build.MANUFACTURER + "_" + Build.MODEL
        entry.osVersion = Build.VERSION.RELEASE.toString()
        entry.sdkVersion = "15.4.2"
        entry.platform = "Android"
        entry.lastUpdateTime = Date()
        entry.timeStamp = Date()

        entry.locationMethod = "N/A"

        val locationHistory = LocationHistory.getInstance()
        val speed = locationHistory.computeSpeed()
        // Speed is set only when computeSpeed returns a pair. Its first value is scaled by 3.6 and
        // kept to one decimal, so 10.0 becomes "36.0", written with the default locale's decimal
        // separator.
        speed?.let {
            val formatted = String.format("%.1f", it.first * 3.6)
            entry.speed = formatted
        }

        val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Without location permission the passive provider throws SecurityException, which is
        // treated like having no fix, so the report is still sent with a null geoLocation.
        val location = try {
            lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
        if (location != null) {
            val geoLocation = Location()
            geoLocation.accuracy = location.accuracy.toDouble()
            geoLocation.point = Point(location.latitude, location.longitude)
            geoLocation.altitude = location.altitude
            entry.geoLocation = geoLocation
        } else {
            entry.geoLocation = null
        }

        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE)
            as PowerManager
        // isInteractive is used from API level 20 upward, and older devices fall back to the
        // deprecated isScreenOn.
        entry.backLightStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive.toString()
        } else {
            @Suppress("DEPRECATION")
            powerManager.isScreenOn.toString()
        }

        val credentials = Credentials()
        credentials.appKey = SdkPreferences.getInstance(applicationContext).getApiKey()
        credentials.secret = "Android"

        val deviceLog = DeviceDataLogRequest()
        deviceLog.entry = entry
        deviceLog.credentials = credentials
        deviceLog.version = PointUtils.getLibraryVersion()

        return deviceLog
    }
}
