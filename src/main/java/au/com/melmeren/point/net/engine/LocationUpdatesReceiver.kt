/*
 * Handles broadcasts from the fused location provider. For a matching action, it first makes sure
 * ServiceController is running. It then pulls the LocationResult out of the intent and hands it to
 * LocationJobService for processing.
 */
package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.LocationResult

/**
 * [BroadcastReceiver] that handles location update broadcasts.
 *
 */
class LocationUpdatesReceiver : BroadcastReceiver() {
    /**
     * Receives location updates and processes them.
     *
     * @param context context from the broadcast.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_PROCESS_UPDATES == intent.action){
                // When the controller is not running, it is resumed and marked enabled before the
                // result is handled.
                if (!ServiceController.running) {
                    ServiceController.getInstance(context.applicationContext).resume()
                    ServiceController.enabled = true
                }
                // extractResult returns null when the intent carries no location result, and such
                // broadcasts are ignored.
                val result: LocationResult? = LocationResult.extractResult(intent)
                if (result != null) {
                    LocationJobService.getInstance(context.applicationContext)
                            .processLocationResult(result)
                }
        }
    }

    companion object {

        const val ACTION_PROCESS_UPDATES: String = "au.com.melmeren.point.net.engine.PROCESS_UPDATES"
    }
}
