/*
 * Listens for service broadcasts and passes any BDError carried in the serviceError extra to a
 * subclass through onBluedotServiceError.
 */
package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class BluedotServiceReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_BLUEDOT_SERVICE: String = "io.bluedot.point.SERVICE"
        const val EXTRA_SERVICE_ERROR: String = "serviceError"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_BLUEDOT_SERVICE) {
            return
        }

        // Broadcasts without this extra are ignored, so subclasses only ever receive non-null
        // errors.
        val error = intent.getParcelableExtra<BDError>(EXTRA_SERVICE_ERROR)
        error?.let {
            onBluedotServiceError(error, context)
        }
    }

    abstract fun onBluedotServiceError(error: BDError, context: Context)
}
