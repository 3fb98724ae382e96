/*
 * Converts a TriggerEvent.SdkInitEvent to and from a JSON object with the keys applicationState,
 * eventTime and localEventTime. fromJson reads the known keys through nested adapters from Moshi
 * and ignores the rest. It then builds the event through a reflected constructor that takes an int
 * mask, so an absent eventTime or localEventTime gets its constructor default. applicationState is
 * required, and JSON null is refused for all three keys.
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

class TriggerEvent_SdkInitEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.SdkInitEvent>() {
    /**
     * The indices 0, 1 and 2 returned by selectName follow this key order, and the when branches
     * in fromJson rely on it.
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
    private var constructorRef: Constructor<TriggerEvent.SdkInitEvent>? = null

    override fun toString(): String {
        // Capacity 47 is the exact length of the result: 21 characters of prefix, 25 for the type
        // name and 1 for the parenthesis.
        return buildString(47) { append("GeneratedJsonAdapter(").append("TriggerEvent.SdkInitEvent").append(')') }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.SdkInitEvent {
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
                        // applicationState clears no mask bit, because its constructor parameter
                        // has no default.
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

                    // This clears bit 1 (value 2). With only eventTime present, mask0 becomes -3,
                    // so localEventTime still takes its default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null)
                        throw Util.unexpectedNull("localEventTime",
                                "localEventTime",
                                reader)

                    // This clears bit 2 (value 4). When both optional keys appear, mask0 ends at
                    // -7. A key that never appears keeps its bit set, and the null passed for it
                    // is ignored.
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
        // The lookup matches the three fields, the int mask and a trailing marker parameter that
        // always receives null.
        val localConstructor: Constructor<TriggerEvent.SdkInitEvent> = this.constructorRef
                ?: TriggerEvent.SdkInitEvent::class.java.getDeclaredConstructor(AppState::class.java,
                        Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // A duplicate key overwrites the earlier value. A missing applicationState throws only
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

    override fun toJson(writer: JsonWriter, value: TriggerEvent.SdkInitEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        // All three keys are always written in this fixed order, including any default values.
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value.applicationState)

        writer.name("eventTime")
        instantAdapter.toJson(writer, value.eventTime)

        writer.name("localEventTime")
        stringAdapter.toJson(writer, value.localEventTime)

        writer.endObject()
    }
}
