/*
 * Runs as a WorkManager job that switches geo triggering on or off through ServiceController. The
 * choice comes from the "stopGeoTriggering" input flag, which defaults to false.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class GeoTriggeringWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        SdkLogger.log("Starting GeoTriggering work: " + inputData, applicationContext, true, true)
        val stopGeoTriggering = inputData.getBoolean("stopGeoTriggering", false)
        if (stopGeoTriggering) {
            // Stopping pauses the controller only if it is running; either way the work reports
            // success.
            return if (ServiceController.running) {
                SdkLogger.log("Shutting down GeoTriggering", applicationContext, true, true)
                ServiceController.getInstance(applicationContext).pause()
                Result.success()
            } else {
                Result.success()
            }
        }
        if (ServiceController.running) {
            // Already registered
            SdkLogger.log("GeoTriggering already active", applicationContext, true, true)
        } else {
            SdkLogger.log("Starting GeoTriggering", applicationContext, true, true)
            // Starting resumes the controller and marks it enabled. When it is already running
            // nothing changes, and the job still succeeds.
            ServiceController.getInstance(applicationContext).resume()
            ServiceController.enabled = true
        }
        return Result.success()
    }
}
