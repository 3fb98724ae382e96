/*
 * Defines a closed set of trigger events, each a data class that fixes its own Type constant and
 * carries the app state, an Instant and a local time string. Moshi generates a JSON adapter for
 * each subclass. Each constructor defaults eventTime to Instant.now() and derives localEventTime
 * from that instant, so a caller can usually pass just the payload and the state. The four SDK and
 * geo-trigger lifecycle events carry only this common data, while the fence, beacon and tempo
 * events add their own fields.
 */
package au.com.melmeren.point.model

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Being sealed, every subclass sits in this class, so a when over TriggerEvent can be exhaustive.
 * eventType is not open: each subclass sets it by passing a fixed constant to this constructor.
 * The three open properties are overridden by constructor properties that pass the same values up,
 * so the base and the subclass always agree.
 */
sealed class TriggerEvent(
    val eventType: Type,
    open val applicationState: AppState,
    open val eventTime: Instant,
    open val localEventTime: String
) {

    /**
     * Each constant is used by exactly one subclass below, and jsonName holds a camel-case form
     * that differs from name(); for example, FENCE_ENTERED pairs with "fenceEntered".
     */
    enum class Type(val jsonName: String) {
        FENCE_ENTERED("fenceEntered"),
        FENCE_EXITED("fenceExited"),
        BEACON_DETECTED("beaconDetected"),
        BEACON_LOST("beaconLost"),
        TEMPO_UPDATE("tempoUpdate"),
        TEMPO_STOP("tempoStop"),
        SDK_INIT("sdkInit"),
        SDK_RESET("sdkReset"),
        GEO_TRIGGER_START("geoTriggerStart"),
        GEO_TRIGGER_STOP("geoTriggerStop")
    }

    /**
     * Kotlin evaluates default arguments left to right, so localEventTime is built from whatever
     * eventTime ends up being. SdkInitEvent(state) stamps now, while passing an explicit eventTime
     * alone recomputes the local string from that instant. With Moshi codegen, a field missing
     * from the JSON falls back to these same defaults.
     */
    @JsonClass(generateAdapter = true)
    data class SdkInitEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.SDK_INIT,
        applicationState,
        eventTime,
        localEventTime
    )

    @JsonClass(generateAdapter = true)
    data class SdkResetEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.SDK_RESET,
        applicationState,
        eventTime,
        localEventTime
    )

    @JsonClass(generateAdapter = true)
    data class GeoTriggerStartEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.GEO_TRIGGER_START,
        applicationState,
        eventTime,
        localEventTime
    )

    @JsonClass(generateAdapter = true)
    data class GeoTriggerStopEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.GEO_TRIGGER_STOP,
        applicationState,
        eventTime,
        localEventTime
    )

    /**
     * Fence events identify the fence by both UUID and name and attach the location samples given
     * by the caller.
     */
    @JsonClass(generateAdapter = true)
    data class FenceEnteredEvent(
        val fenceId: UUID,
        val fenceName: String,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.FENCE_ENTERED,
        applicationState,
        eventTime,
        localEventTime
    )

    /**
     * Of all the events, only this one and BeaconLostEvent carry dwellTime. This one also records
     * distance next to distanceRequired, so both values are available together.
     */
    @JsonClass(generateAdapter = true)
    data class FenceExitedEvent(
        val fenceId: UUID,
        val fenceName: String,
        val distance: Double,
        val distanceRequired: Double,
        val dwellTime: Long,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.FENCE_EXITED,
        applicationState,
        eventTime,
        localEventTime
    )

    /**
     * proximity comes from the application model's Proximity type, not from this package.
     */
    @JsonClass(generateAdapter = true)
    data class BeaconDetectedEvent(
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.BEACON_DETECTED,
        applicationState,
        eventTime,
        localEventTime
    )

    @JsonClass(generateAdapter = true)
    data class BeaconLostEvent(
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val dwellTime: Long,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.BEACON_LOST,
        applicationState,
        eventTime,
        localEventTime
    )

    /**
     * Tempo events key the destination by a String rather than the UUIDs used for fences and
     * beacons.
     */
    @JsonClass(generateAdapter = true)
    data class TempoUpdateEvent(
        val destinationId: String,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.TEMPO_UPDATE,
        applicationState,
        eventTime,
        localEventTime
    )

    /**
     * This is the only event outside the four lifecycle events that carries no locations list. The
     * stopReason field records why tracking ended.
     */
    @JsonClass(generateAdapter = true)
    data class TempoStopEvent(
        val destinationId: String,
        val stopReason: StopReason,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(
        Type.TEMPO_STOP,
        applicationState,
        eventTime,
        localEventTime
    ) {

        // The reason strings do not always follow the constant names; STOPPED_BY_APP maps to
        // "stoppedByCustomerApp". Code that needs the string must read reason instead of deriving
        // it from name().
        enum class StopReason(val reason: String) {
            INVALID_DESTINATION_ID("invalidDestinationId"),
            STOPPED_BY_APP("stoppedByCustomerApp"),
            EXPIRED("expired"),
            SDK_LOGOUT("sdkLogout")
        }
    }
}
