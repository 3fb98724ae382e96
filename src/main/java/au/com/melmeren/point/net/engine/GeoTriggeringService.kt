/*
 * Gives callers a builder-based entry point to start and stop geo triggering. The work itself is
 * handed to ServiceManagerWorker, and the running state is read from ServiceController. A
 * GeoTriggerBuilder collects an optional foreground notification and its id. Its start method then
 * either reports an error through the listener or creates the private service object that forwards
 * the request.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context
import au.com.melmeren.point.BDGeoTriggerError

/**
 * GeoTriggering service to listen and trigger on fences
 *
 */
@Suppress("unused")
class GeoTriggeringService private constructor(builder : GeoTriggerBuilder) {

    private val notificationId: Int? = builder.notificationId
    private val foregroundNotification : Notification? = builder.notification

    private fun start(context: Context,
                      geoTriggeringStatusListener: GeoTriggeringStatusListener) {
        // When no id was set on the builder, 10001 is used as the notification id.
        ServiceManagerWorker.getInstance(context)
            .startGeoTriggering(notificationId ?: 10001, foregroundNotification,
                true, geoTriggeringStatusListener)
    }

    class GeoTriggerBuilder {
        /**
         * Setters are private, so values are set only through the fluent methods below, each of
         * which returns the builder for chaining.
         */
        var notification: Notification? = null
            private set
        var notificationId : Int? = null
            private set

        fun notification(notification: Notification) = apply { this.notification = notification }
        fun notificationId(id : Int) = apply { this.notificationId = id }

        fun start(context: Context,
                  geoTriggeringStatusListener: GeoTriggeringStatusListener) {
            // If geo triggering is already running, the listener gets a BDGeoTriggerError and
            // ServiceManagerWorker is not called.
            if (isRunning()) {
                geoTriggeringStatusListener.onGeoTriggeringResult(
                    BDGeoTriggerError("GeoTriggering already running"))
            } else {
                GeoTriggeringService(this).start(context,
                    geoTriggeringStatusListener)
            }
        }
    }

    companion object {

        @JvmStatic
        fun builder() = GeoTriggerBuilder()

        @JvmStatic
        fun foregroundNotificationId(context: Context): Int {
            return ServiceManagerWorker.getInstance(context).foregroundId
        }

        @JvmStatic
        fun isRunning() : Boolean {
            return ServiceController.running
        }

        /**
         * Stops GeoTriggering.
         *
         * @param context current application context
         */
        @JvmStatic fun stop(context: Context,
                            geoTriggeringStatusListener: GeoTriggeringStatusListener) {
            ServiceManagerWorker.getInstance(context)
                .stopGeoTriggering(geoTriggeringStatusListener)
        }
    }
}
