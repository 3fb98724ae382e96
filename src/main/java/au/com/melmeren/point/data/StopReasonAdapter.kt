package au.com.melmeren.point.data

import au.com.melmeren.point.model.TriggerEvent.TempoStopEvent.StopReason
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * A stop reason is written as the string it carries, for example STOPPED_BY_APP as
 * "stoppedByCustomerApp", and read back from that string.
 */
internal object StopReasonAdapter {
    @FromJson
    fun fromJson(value: String): StopReason {
        return StopReason.values().firstOrNull { it.reason == value }
            ?: throw IllegalArgumentException("Unknown stop reason: $value")
    }

    @ToJson
    fun toJson(stopReason: StopReason): String {
        return stopReason.reason
    }
}
