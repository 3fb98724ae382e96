/*
 * Requests high-accuracy fused location updates on a dedicated HandlerThread and tears that thread
 * down along with the tempo tracking service. requestLocationUpdates creates and stores the
 * thread, and removeLocationUpdates quits and clears it. Errors are broadcast through PointUtils,
 * not thrown to the caller.
 */
package au.com.melmeren.point.net.engine

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.HandlerThread
import androidx.core.app.ActivityCompat
import au.com.melmeren.point.LocationPermissionNotGrantedError
import au.com.melmeren.point.LocationServiceNotEnabledError
import au.com.melmeren.point.PointUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

class TempoLocationTracker(private val appContext: Context) : LocationUpdateRequester {

    private val locationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(appContext)

    private var locationThread: HandlerThread? = null

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(callback: LocationCallback, intervalSecs: Long) {
        try {
            SdkLogger.log("TempoTracker startTracking every: $intervalSecs secs", appContext, true, true)

            // Only fine location is checked. Holding just coarse permission still ends here, with
            // an error broadcast and no request made.
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                PointUtils.broadcastError(
                    error = LocationPermissionNotGrantedError(), context = appContext
                )
                return
            }

            val handlerThread = HandlerThread("Tempo location thread")
            handlerThread.start()
            locationThread = handlerThread

            // Seconds become milliseconds. The fastest interval divides by 2 as integers first, so
            // intervalSecs 5 gives 5000 ms and 2000 ms, and intervalSecs 1 gives a fastest
            // interval of 0.
            val locationRequest: LocationRequest = LocationRequest.create()
                .setInterval(intervalSecs * 1000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(intervalSecs / 2 * 1000L)

            // Callbacks are delivered on the new thread's looper, not the main thread.
            locationClient.requestLocationUpdates(locationRequest, callback, handlerThread.looper)
        } catch (exception: Exception) {
            PointUtils.broadcastError(
                error = LocationServiceNotEnabledError("Location provider error", true), context = appContext
            )
        }
    }

    /**
     * Stops the location updates for [callback] and the tempo tracking service.
     */
    override fun removeLocationUpdates(callback: LocationCallback) {
        locationClient.removeLocationUpdates(callback)
        // quitSafely lets messages already due on the looper be handled before the thread stops.
        locationThread?.quitSafely()
        locationThread = null
        // Clears the worker's reference to the tempo service before stopping the service and
        // refreshing the foreground notification.
        ServiceManagerWorker.getInstance(appContext).setTempoService(null)
        appContext.stopService(
            Intent(
                appContext, TempoTrackingService::class.java
            )
        )
        ServiceManagerWorker.getInstance(appContext).updateForegroundNotification()
    }
}
