package au.com.melmeren.point.net.engine

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.PointUtils

class TempoTrackingService: Service() {

    /**
     * Starts the service as a foreground service
     * @param intent: carries the Notification object that is displayed in a status bar while this service runs("Notification")
     *
     * @return START_REDELIVER_INTENT: Keeps the service alive in the event of a system kill
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        SdkLogger.log("TempoTrackingService: onStart ", this, true, true)
        // The notification is read from the "Notification" extra. Without it, an error is
        // broadcast and the service stops itself.
        val notification: Notification? = intent.getParcelableExtra("Notification")
        notification?.let {
            // The id comes from ServiceManagerWorker, so it matches foregroundNotificationId.
            startForeground(ServiceManagerWorker.getInstance(this).tempoNotificationId, notification)
        } ?: run {
            PointUtils.broadcastError(BDTempoError("No notification for Tempo service"), this)
            stopSelf()
        }
        // After a system kill, the service is restarted with the last intent, so the notification
        // is available again.
        return START_REDELIVER_INTENT
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        SdkLogger.log("TempoTrackingService: onTaskRemoved ", this, true, true)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
