/*
 * Converts a TriggerEvent.GeoTriggerStopEvent to and from a JSON object with the keys
 * applicationState, eventTime and localEventTime. fromJson reads the known keys through nested
 * adapters from Moshi and skips unknown ones. It then calls a reflected constructor and passes an
 * int mask that marks which of eventTime and localEventTime should fall back to their defaults.
 * applicationState must be present, and no key may hold JSON null.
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

class TriggerEvent_GeoTriggerStopEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.GeoTriggerStopEvent>() {
    /**
     * selectName returns each key's position in this list, or -1 for any other key, and fromJson
     * branches on that number.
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
    private var constructorRef: Constructor<TriggerEvent.GeoTriggerStopEvent>? = null

    override fun toString(): String {
        // Capacity 54 equals the result length: a prefix of 21 characters, a type name of 32 and a
        // closing parenthesis of 1.
        return buildString(54) { append("GeneratedJsonAdapter(").append("TriggerEvent.GeoTriggerStopEvent").append(')') }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.GeoTriggerStopEvent {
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
                        // Rejecting null here means applicationState is never null once set. Its
                        // mask bit stays untouched because this parameter has no default.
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

                    // Bit 1 (value 2) is cleared, so -1 becomes -3 and the constructor uses the
                    // eventTime that was read.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null)
                        throw Util.unexpectedNull("localEventTime",
                                "localEventTime",
                                reader)

                    // Bit 2 (value 4) is cleared. With both optional keys present, mask0 ends at
                    // -7 and neither default applies.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping only the name would leave the reader positioned on the value rather
                    // than on the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<TriggerEvent.GeoTriggerStopEvent> = this.constructorRef
                ?: TriggerEvent.GeoTriggerStopEvent::class.java.getDeclaredConstructor(AppState::class.java,
                        Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // If a key is repeated, the last value wins. An absent applicationState is reported only
        // after the whole object has been consumed.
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

    override fun toJson(writer: JsonWriter, value: TriggerEvent.GeoTriggerStopEvent?) {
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
