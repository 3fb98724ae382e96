/*
 * Converts TriggerEvent.FenceExitedEvent to and from JSON, reading nine named fields and building
 * the event through a cached reflective constructor. fromJson collects values into nullable
 * locals, skips unrecognised keys and rejects explicit nulls. After the object closes, it requires
 * the seven fields that have no mask bit. It builds a bitmask so that an absent eventTime or
 * localEventTime takes the class's declared default. toJson writes every field back in the order
 * of the options list.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

class TriggerEvent_FenceExitedEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.FenceExitedEvent>() {
    /**
     * Each name's index here is the number handled by the matching when branch, so adding or
     * reordering names means renumbering those branches and the mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fenceId", "fenceName", "distance", "distanceRequired", "dwellTime", "locations", "applicationState", "eventTime", "localEventTime")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "fenceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "fenceName")

    /**
     * In Kotlin, Double::class.java is the primitive double class, and the same adapter serves
     * both distance and distanceRequired.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "distance")

    /**
     * Long::class.java is likewise the primitive long class, which matches the constructor's
     * dwellTime parameter type.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "dwellTime")

    private val listOfRealLocationDetailsAdapter: JsonAdapter<List<RealLocationDetails>> = moshi.adapter(Types.newParameterizedType(List::class.java, RealLocationDetails::class.java), emptySet(), "locations")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(), "eventTime")

    @Volatile
    private var constructorRef: Constructor<TriggerEvent.FenceExitedEvent>? = null

    override fun toString(): kotlin.String {
        // 51 is the exact length: 21 characters for the prefix, 29 for the type name and 1 for the
        // parenthesis.
        return buildString(51) {
            append("GeneratedJsonAdapter(").append("TriggerEvent.FenceExitedEvent").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.FenceExitedEvent {
        var fenceId: UUID? = null
        var fenceName: String? = null
        var distance: Double? = null
        var distanceRequired: Double? = null
        var dwellTime: Long? = null
        var locations: List<RealLocationDetails>? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        // Starts as all ones; only bits 7 and 8 matter to the constructor, and they are cleared
        // when eventTime and localEventTime are read.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Any name outside options gives -1, and both the name and its value are skipped, so
            // extra keys in the input do no harm.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    fenceId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceId", "fenceId", reader)
                }
                1 -> {
                    fenceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceName", "fenceName", reader)
                }
                2 -> {
                    // A JSON null for distance throws JsonDataException through unexpectedNull,
                    // rather than leaving the local null.
                    distance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("distance", "distance", reader)
                }
                3 -> {
                    distanceRequired = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("distanceRequired", "distanceRequired", reader)
                }
                4 -> {
                    dwellTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dwellTime", "dwellTime", reader)
                }
                5 -> {
                    locations = listOfRealLocationDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locations", "locations", reader)
                }
                6 -> {
                    applicationState = appStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationState", "applicationState", reader)
                }
                7 -> {
                    eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    // Clears bit 7 (0x80), eventTime's parameter position; with eventTime alone
                    // present, mask becomes 0xffffff7f, and bit 8 (0x100) stays set, so
                    // localEventTime uses its default.
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    // Clears bit 8 (0x100); when both timestamps are present, mask is 0xfffffe7f,
                    // and the constructor uses both values as given.
                    mask = mask and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // The parameter list must match the class's constructor with defaults exactly: nine field
        // types, the Int mask and the marker class, or getDeclaredConstructor throws
        // NoSuchMethodException.
        val localConstructor: Constructor<TriggerEvent.FenceExitedEvent> = this.constructorRef ?:
                TriggerEvent.FenceExitedEvent::class.java.getDeclaredConstructor(UUID::class.java,
                String::class.java,
                Double::class.java,
                Double::class.java,
                Long::class.java,
                List::class.java,
                AppState::class.java,
                Instant::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Missing required fields are reported in parameter order, so the first absent one, such
        // as fenceId, is the one named in the exception.
        return localConstructor.newInstance(
                fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
                fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
                distance ?: throw Util.missingProperty("distance", "distance", reader),
                distanceRequired ?: throw Util.missingProperty("distanceRequired", "distanceRequired", reader),
                dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
                locations ?: throw Util.missingProperty("locations", "locations", reader),
                applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
                eventTime,
                localEventTime,
                mask,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: TriggerEvent.FenceExitedEvent?) {
        // Writing a null event is refused with NullPointerException rather than emitting a JSON
        // null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The object is written field by field in the order of options, reusing the shared double
        // and string adapters for the paired fields.
        writer.beginObject()
        writer.name("fenceId")
        uUIDAdapter.toJson(writer, value.fenceId)
        writer.name("fenceName")
        stringAdapter.toJson(writer, value.fenceName)
        writer.name("distance")
        doubleAdapter.toJson(writer, value.distance)
        writer.name("distanceRequired")
        doubleAdapter.toJson(writer, value.distanceRequired)
        writer.name("dwellTime")
        longAdapter.toJson(writer, value.dwellTime)
        writer.name("locations")
        listOfRealLocationDetailsAdapter.toJson(writer, value.locations)
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value.applicationState)
        writer.name("eventTime")
        instantAdapter.toJson(writer, value.eventTime)
        writer.name("localEventTime")
        stringAdapter.toJson(writer, value.localEventTime)
        writer.endObject()
    }
}
