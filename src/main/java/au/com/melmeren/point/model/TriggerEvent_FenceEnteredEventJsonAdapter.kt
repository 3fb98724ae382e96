/*
 * Turns a JSON object into a TriggerEvent.FenceEnteredEvent and writes one back out, using Moshi's
 * streaming JsonReader and JsonWriter. fromJson reads the fields in any order into local variables
 * and skips unknown keys. It then builds the event through a constructor found by reflection,
 * which is looked up once and cached. The bitmask passed to that constructor tells Kotlin whether
 * eventTime and localEventTime were read or should take their declared defaults. toJson writes all
 * six keys in a fixed order.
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

class TriggerEvent_FenceEnteredEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.FenceEnteredEvent>() {
    /**
     * selectName returns the position of a matched name in this list, or -1 for any other name, so
     * the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fenceId", "fenceName", "locations", "applicationState", "eventTime", "localEventTime")

    /**
     * The third argument only labels this lookup in Moshi's error message if no adapter exists for
     * the type.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "fenceId")

    /**
     * Shared by fenceName and localEventTime, because both are plain strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "fenceName")

    private val listOfRealLocationDetailsAdapter: JsonAdapter<List<RealLocationDetails>> = moshi.adapter(Types.newParameterizedType(List::class.java, RealLocationDetails::class.java), emptySet(), "locations")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(), "eventTime")

    @Volatile
    private var constructorRef: Constructor<TriggerEvent.FenceEnteredEvent>? = null

    override fun toString(): kotlin.String {
        // 52 is the exact length: 21 characters of prefix, 30 of the type name and 1 for the
        // closing parenthesis.
        return buildString(52) {
            append("GeneratedJsonAdapter(").append("TriggerEvent.FenceEnteredEvent").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.FenceEnteredEvent {
        var fenceId: UUID? = null
        var fenceName: String? = null
        var locations: List<RealLocationDetails>? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        // Every bit starts set, meaning "use the default" for that constructor parameter; reading
        // a defaultable field clears its bit.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null fails here at once, while an absent key is only
                    // reported after the whole object is read.
                    fenceId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceId", "fenceId", reader)
                }
                1 -> {
                    fenceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceName", "fenceName", reader)
                }
                2 -> locations = listOfRealLocationDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locations", "locations", reader)
                3 -> {
                    applicationState = appStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationState", "applicationState", reader)
                }
                4 -> {
                    eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    // Clears bit 4 (0x10), matching eventTime's parameter position; if only
                    // eventTime is present, mask ends as 0xffffffef, so bit 5 still asks for
                    // localEventTime's default.
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // This constructor takes the six fields plus an Int mask and a marker, and applies a
        // declared default to each parameter whose mask bit is set.
        val localConstructor = this.constructorRef ?:
                TriggerEvent.FenceEnteredEvent::class.java.getDeclaredConstructor(UUID::class.java,
                String::class.java,
                List::class.java,
                AppState::class.java,
                Instant::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The four fields without mask bits must be present, or missingProperty throws; eventTime
        // and localEventTime may still be null here, because their set bits replace that null with
        // the default.
        return localConstructor.newInstance(
                fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
                fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
                locations ?: throw Util.missingProperty("locations", "locations", reader),
                applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
                eventTime,
                localEventTime,
                mask,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: TriggerEvent.FenceEnteredEvent?) {
        // This adapter does not accept a null event; callers that need nulls use nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, and eventTime and localEventTime are
        // written even when their values came from defaults.
        writer.beginObject()
        writer.name("fenceId")
        uUIDAdapter.toJson(writer, value.fenceId)
        writer.name("fenceName")
        stringAdapter.toJson(writer, value.fenceName)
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
