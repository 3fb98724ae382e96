/*
 * Converts a TriggerEvent.GeoTriggerStartEvent to and from a JSON object with the keys
 * applicationState, eventTime and localEventTime. fromJson reads the known keys through nested
 * adapters from Moshi and skips all others. It then builds the event through a reflected
 * constructor whose int mask says which of eventTime and localEventTime keep their own defaults.
 * Only applicationState is required, and a JSON null is rejected for every key.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

class TriggerEvent_GeoTriggerStartEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.GeoTriggerStartEvent>() {
    /**
     * Key order sets the indices 0, 1 and 2 that selectName returns, and the when branches in
     * fromJson match on those indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("applicationState",
            "eventTime",
            "localEventTime")

    private val appStateAdapter: JsonAdapter<AppState> =
            moshi.adapter<AppState>(AppState::class.java, setOf(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter<Instant>(Instant::class.java, setOf(), "eventTime")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, setOf(), "localEventTime")

    @Volatile
    private var constructorRef: Constructor<TriggerEvent.GeoTriggerStartEvent>? = null

    override fun toString(): String {
        // Capacity 55 is the exact length of the result: 21 characters of prefix, 33 for the type
        // name and 1 for the closing parenthesis.
        return buildString(55) { append("GeneratedJsonAdapter(").append("TriggerEvent.GeoTriggerStartEvent").append(')') }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.GeoTriggerStartEvent {
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        // Bits cleared here mark the defaulted parameters that were present in the JSON
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    applicationState = appStateAdapter.fromJson(reader)
                    if (applicationState == null)
                        // No mask bit is cleared for applicationState, because its constructor
                        // parameter has no default.
                        throw Util.unexpectedNull("applicationState",
                                "applicationState",
                                reader)
                }
                1 -> {
                    eventTime = instantAdapter.fromJson(reader)
                    if (eventTime == null)
                        throw Util.unexpectedNull("eventTime",
                                "eventTime",
                                reader)

                    // This clears bit 1 (value 2). If this is the only optional key seen, mask0
                    // goes from -1 to -3, so eventTime is used as read and localEventTime still
                    // takes its default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null)
                        throw Util.unexpectedNull("localEventTime",
                                "localEventTime",
                                reader)

                    // This clears bit 2 (value 4). If both optional keys are present, mask0 ends
                    // at -7 and no default is used. An absent key keeps its bit set, so the null
                    // passed for it is ignored.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The parameters looked up are the three fields, the int mask and a marker slot, which is
        // always passed as null.
        val localConstructor: Constructor<TriggerEvent.GeoTriggerStartEvent> = this.constructorRef
                ?: TriggerEvent.GeoTriggerStartEvent::class.java.getDeclaredConstructor(AppState::class.java,
                        Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // A repeated key overwrites the earlier value. A missing applicationState fails only here,
        // after the whole object has been read.
        return localConstructor.newInstance(
                applicationState ?: throw Util.missingProperty("applicationState",
                        "applicationState",
                        reader),
                eventTime,
                localEventTime,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: TriggerEvent.GeoTriggerStartEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value.applicationState)

        writer.name("eventTime")
        instantAdapter.toJson(writer, value.eventTime)

        writer.name("localEventTime")
        stringAdapter.toJson(writer, value.localEventTime)

        writer.endObject()
    }
}
