/*
 * Converts TriggerEvent.TempoStopEvent to and from a JSON object with five keys. destinationId,
 * stopReason and applicationState are required; eventTime and localEventTime may fall back to
 * constructor defaults. fromJson reads the keys in any order, clears one mask bit per defaultable
 * key it finds, and then calls the class's defaults-aware constructor, which is found by
 * reflection once and cached. toJson writes all five keys in the declared order through the same
 * per-type adapters.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TriggerEvent_TempoStopEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.TempoStopEvent>() {
    /**
     * Each index returned by selectName matches a when branch in fromJson, so this list and those
     * branches must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("destinationId", "stopReason", "applicationState", "eventTime", "localEventTime")

    /**
     * One String adapter serves both destinationId and localEventTime.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "destinationId")

    private val stopReasonAdapter: JsonAdapter<TriggerEvent.TempoStopEvent.StopReason> = moshi.adapter<TriggerEvent.TempoStopEvent.StopReason>(TriggerEvent.TempoStopEvent.StopReason::class.java, emptySet(), "stopReason")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter<AppState>(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<org.threeten.bp.Instant> = moshi.adapter<org.threeten.bp.Instant>(org.threeten.bp.Instant::class.java, emptySet(), "eventTime")

    @Volatile
    private var constructorRef: Constructor<TriggerEvent.TempoStopEvent>? = null

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("TriggerEvent.TempoStopEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.TempoStopEvent {
        reader.beginObject()
        var destinationId: String? = null
        var stopReason: TriggerEvent.TempoStopEvent.StopReason? = null
        var applicationState: AppState? = null
        var eventTime: org.threeten.bp.Instant? = null
        var localEventTime: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present but null value fails immediately, naming the property and the reader
                // path.
                0 -> destinationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("destinationId", "destinationId", reader)
                1 -> stopReason = stopReasonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stopReason", "stopReason", reader)
                2 -> applicationState = appStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationState", "applicationState", reader)
                3 -> {
                    eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    // -9 as an Int clears only bit 3, for eventTime, the fourth parameter. With
                    // both eventTime and localEventTime present, the mask ends as -1 and -9 and
                    // -17 = -25.
                    mask0 = mask0 and 4294967287L.toInt()
                }
                4 -> {
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    // -17 clears only bit 4, for localEventTime, the fifth parameter.
                    mask0 = mask0 and 4294967279L.toInt()
                }
                -1 -> {
                    // Unknown keys are skipped as a name and then a value, so extra fields in the
                    // input are ignored rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var localConstructor = this.constructorRef
        if (localConstructor == null) {
            // The parameter types must match the synthetic defaults constructor exactly: the five
            // properties, the Int mask and the marker type. Any mismatch makes
            // getDeclaredConstructor throw NoSuchMethodException.
            localConstructor = TriggerEvent.TempoStopEvent::class.java.getDeclaredConstructor(String::class.java, TriggerEvent.TempoStopEvent.StopReason::class.java, AppState::class.java, org.threeten.bp.Instant::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // Required properties absent from the JSON fail here. eventTime and localEventTime may be
        // passed as null because their mask bits are still set, so the constructor uses its
        // defaults. The trailing null fills the marker slot.
        return localConstructor.newInstance(
            destinationId ?: throw Util.missingProperty("destinationId", "destinationId", reader),
            stopReason ?: throw Util.missingProperty("stopReason", "stopReason", reader),
            applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
            eventTime,
            localEventTime,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: TriggerEvent.TempoStopEvent?) {
        // A null top-level value is refused; to write null, the adapter must be wrapped with
        // nullSafe().
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("destinationId")
        stringAdapter.toJson(writer, value.destinationId)
        writer.name("stopReason")
        stopReasonAdapter.toJson(writer, value.stopReason)
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value.applicationState)
        writer.name("eventTime")
        instantAdapter.toJson(writer, value.eventTime)
        writer.name("localEventTime")
        stringAdapter.toJson(writer, value.localEventTime)
        writer.endObject()
    }
}
