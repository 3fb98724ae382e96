package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context

import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.model.TriggerEvent

import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so instances come only from TempoBuilder.start.
 */
class TempoService private constructor(builder: TempoBuilder) {

    private val destinationId: String?
    private val foregroundNotification: Notification?
    private val notificationId: Int?

    init {
        this@TempoService.foregroundNotification = builder.notification
        this@TempoService.destinationId = builder.destinationId
        this@TempoService.notificationId = builder.notificationId

    }

    /**
     * The notification is checked before the destination. The first missing one is reported to the
     * listener, and nothing is started.
     */
    private fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {
        if (foregroundNotification == null) {
            tempoStatusListener.onTempoResult(BDTempoError("Foreground Notification is required to start Tempo"))
            return
        }

        if (destinationId == null) {
            tempoStatusListener.onTempoResult(BDTempoError("DestinationId is required to start Tempo"))
            return
        }

        // When no id was set, 10001 is passed as the notification id.
        ServiceManagerWorker.getInstance(context).startTempo(
                destinationId,
                notificationId ?: 10001,
                foregroundNotification,
                tempoStatusListener
        )

    }

    class TempoBuilder {
        /**
         * The notification to use when the service goes on foreground
         */
        var notification: Notification? = null
            /**
             * The setters are private, so values change only through the fluent methods. Each
             * method returns the same builder for chaining.
             */
            private set
        /**
         * A custom notificationId that can be used by the foreground service
         */
        var notificationId: Int? = null
            private set
        /**
         * The destinationId
         */
        var destinationId: String? = null
            private set

        /**
         * The destinationId
         */
        fun destinationId(destinationId: String): TempoBuilder {
            this.destinationId = destinationId
            return this
        }

        /**
         * The notification to use when the service goes on foreground
         */
        fun notification(notification: Notification): TempoBuilder {
            this.notification = notification
            return this
        }

        /**
         * A custom notificationId that can be used by the foreground service
         */
        fun notificationId(id: Int): TempoBuilder {
            this.notificationId = id
            return this
        }


        /**
         * Each call builds a new TempoService from the builder's current values and checks them
         * again.
         */
        fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {
            TempoService(this).start(context, tempoStatusListener)
        }

    }

    companion object {

        @JvmStatic
        fun builder(): TempoBuilder {
            return TempoBuilder()
        }

        /**
         * @param context the context
         * @return true if it is tracking in tempo mode
         */
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            return ServiceManagerWorker.getInstance(context).isTempoActive
        }

        /**
         * Stops the tempo mode
         */
        @JvmStatic
        fun stop(context: Context): BDError? {
            // The stop is recorded as STOPPED_BY_APP.
            return ServiceManagerWorker.getInstance(context).stopTempoTracking(TriggerEvent.TempoStopEvent.StopReason.STOPPED_BY_APP)
        }


        /**
         * @param context the context
         * @return the id of the foreground notification
         */
        @JvmStatic
        fun foregroundNotificationId(context: Context): Int {
            // TempoTrackingService passes this same id to startForeground.
            return ServiceManagerWorker.getInstance(context).tempoNotificationId
        }
    }

}
