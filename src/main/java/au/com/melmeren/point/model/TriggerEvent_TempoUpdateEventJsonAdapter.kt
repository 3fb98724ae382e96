/*
 * Converts TriggerEvent.TempoUpdateEvent to and from a JSON object whose keys are destinationId,
 * locations, applicationState, eventTime and localEventTime. Parsing accepts keys in any order and
 * fails on an explicit null for any of them. It tracks with a bit mask whether the two defaultable
 * time fields were supplied, then calls the class's defaults-aware constructor, which is resolved
 * by reflection once and kept in a volatile field. Serialising writes every key in a fixed order,
 * with each value passed to its own adapter.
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

class TriggerEvent_TempoUpdateEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.TempoUpdateEvent>() {
    /**
     * The positions in this list are the indices the when in fromJson matches on, so the two must
     * stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("destinationId", "locations", "applicationState", "eventTime", "localEventTime")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "destinationId")

    /**
     * Built for the parameterized type List<RealLocationDetails>, so each element is converted by
     * whatever adapter Moshi supplies for RealLocationDetails.
     */
    private val listOfRealLocationDetailsAdapter: JsonAdapter<List<RealLocationDetails>> = moshi.adapter<List<RealLocationDetails>>(Types.newParameterizedType(List::class.java, RealLocationDetails::class.java), emptySet(), "locations")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter<AppState>(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<org.threeten.bp.Instant> = moshi.adapter<org.threeten.bp.Instant>(org.threeten.bp.Instant::class.java, emptySet(), "eventTime")

    /**
     * Cached after the first parse; if two threads race, the reflective lookup is only repeated.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEvent.TempoUpdateEvent>? = null

    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("TriggerEvent.TempoUpdateEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.TempoUpdateEvent {
        reader.beginObject()
        var destinationId: String? = null
        var locations: List<RealLocationDetails>? = null
        var applicationState: AppState? = null
        var eventTime: org.threeten.bp.Instant? = null
        var localEventTime: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> destinationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("destinationId", "destinationId", reader)
                // An explicit null list is rejected here; an empty JSON array is accepted as an
                // empty list.
                1 -> locations = listOfRealLocationDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locations", "locations", reader)
                2 -> applicationState = appStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationState", "applicationState", reader)
                3 -> {
                    eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    // The Int value -9 clears bit 3, marking eventTime, the fourth constructor
                    // parameter, as supplied. For example, if only eventTime is present, the mask
                    // ends as -9, and bit 4 leaves localEventTime to its default.
                    mask0 = mask0 and 4294967287L.toInt()
                }
                4 -> {
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    // The Int value -17 clears bit 4, for localEventTime.
                    mask0 = mask0 and 4294967279L.toInt()
                }
                -1 -> {
                    // selectName does not consume an unmatched name, so both skipName and
                    // skipValue are needed before the next hasNext.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var localConstructor = this.constructorRef
        if (localConstructor == null) {
            // List::class.java stands for the locations parameter because generic arguments are
            // erased in the constructor signature. The Int slot carries the mask, and the marker
            // type picks the defaults-aware overload.
            localConstructor = TriggerEvent.TempoUpdateEvent::class.java.getDeclaredConstructor(String::class.java, List::class.java, AppState::class.java, org.threeten.bp.Instant::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // destinationId, locations and applicationState have no defaults, so a missing key throws
        // here. The two time fields pass through as null when absent, and their set bits make the
        // constructor use its defaults.
        return localConstructor.newInstance(
            destinationId ?: throw Util.missingProperty("destinationId", "destinationId", reader),
            locations ?: throw Util.missingProperty("locations", "locations", reader),
            applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
            eventTime,
            localEventTime,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: TriggerEvent.TempoUpdateEvent?) {
        // A null value cannot be written directly; callers must use the nullSafe() wrapper to emit
        // null.
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("destinationId")
        stringAdapter.toJson(writer, value.destinationId)
        writer.name("locations")
        // Delegates the whole array, so element order follows the list.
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
