/*
 * Converts JSON objects to and from TriggerEvent.BeaconDetectedEvent using Moshi. fromJson walks
 * the object's keys once and passes each known key to a delegate adapter taken from the Moshi
 * instance at construction. It then builds the event through a constructor, looked up by
 * reflection, that also takes a default-parameter bitmask. toJson writes all seven properties back
 * in a fixed order. The only mutable state is the cached constructor, which every fromJson call on
 * this adapter shares.
 */
package au.com.melmeren.point.model

import au.com.melmeren.application.model.Proximity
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

class TriggerEvent_BeaconDetectedEventJsonAdapter(moshi: Moshi) :
    JsonAdapter<TriggerEvent.BeaconDetectedEvent>() {

    /**
     * The position of each name here fixes the index selectName returns, so the when branches in
     * fromJson must match this order; inserting a name shifts every later index.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("beaconId", "beaconName", "proximity", "locations",
                              "applicationState", "eventTime", "localEventTime")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter<UUID>(UUID::class.java,
        emptySet(), "beaconId")

    /**
     * Also used for localEventTime, since both are plain strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "beaconName")

    private val proximityAdapter: JsonAdapter<Proximity> =
            moshi.adapter<Proximity>(Proximity::class.java, emptySet(), "proximity")

    private val listOfRealLocationDetailsAdapter:
            JsonAdapter<List<RealLocationDetails>> =
            moshi.adapter<List<RealLocationDetails>>(
            Types.newParameterizedType(List::class.java, RealLocationDetails::class.java),
            emptySet(), "locations")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter<AppState>(AppState::class.java,
        emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter<Instant>(Instant::class.java,
        emptySet(), "eventTime")

    /**
     * Set on the first fromJson. Volatile makes the cached reference visible to other threads. If
     * two threads race, each finds the same constructor, so keeping either result is fine.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEvent.BeaconDetectedEvent>? = null

    override fun toString(): String = buildString(54) {
        append("GeneratedJsonAdapter(").append("TriggerEvent.BeaconDetectedEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.BeaconDetectedEvent {
        // All bits set means every parameter with a default takes that default. Reading eventTime
        // clears bit 5 and reading localEventTime clears bit 6, matching their constructor
        // positions. Reading both gives 0xFFFFFF9F (-97); reading neither leaves -1, so both
        // defaults apply.
        var mask: Int = -1
        var beaconId: UUID? = null
        var beaconName: String? = null
        var proximity: Proximity? = null
        var locations: List<RealLocationDetails>? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed and ignored, so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected here, while an absent key fails only after
                    // the loop. A repeated key overwrites the earlier value.
                    beaconId = uUIDAdapter.fromJson(reader)
                    if (beaconId == null) {
                        throw Util.unexpectedNull("beaconId", "beaconId", reader)
                    }
                }
                1 -> {
                    beaconName = stringAdapter.fromJson(reader)
                    if (beaconName == null) {
                        throw Util.unexpectedNull("beaconName", "beaconName", reader)
                    }
                }
                2 -> {
                    proximity = proximityAdapter.fromJson(reader)
                    if (proximity == null) {
                        throw Util.unexpectedNull("proximity", "proximity", reader)
                    }
                }
                3 -> {
                    locations = listOfRealLocationDetailsAdapter.fromJson(reader)
                    if (locations == null) {
                        throw Util.unexpectedNull("locations", "locations", reader)
                    }
                }
                4 -> {
                    applicationState = appStateAdapter.fromJson(reader)
                    if (applicationState == null) {
                        throw Util.unexpectedNull("applicationState", "applicationState",
                            reader)
                    }
                }
                5 -> {
                    eventTime = instantAdapter.fromJson(reader)
                    if (eventTime == null) {
                        throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    }
                    // The bit is cleared only after a non-null value arrives, so a cleared bit
                    // always means the constructor gets a real value instead of the default.
                    mask = mask and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null) {
                        throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    }
                    mask = mask and 0xFFFFFFBF.toInt()
                }
            }
        }
        reader.endObject()
        // Looks up the Kotlin constructor that ends in an int mask and a DefaultConstructorMarker,
        // which lets eventTime and localEventTime fall back to their declared defaults when
        // absent.
        val localConstructor: Constructor<TriggerEvent.BeaconDetectedEvent>? =
                constructorRef ?:
                TriggerEvent.BeaconDetectedEvent::class.java.getDeclaredConstructor(
                UUID::class.java, String::class.java, Proximity::class.java, List::class.java,
                                AppState::class.java, Instant::class.java, String::class.java,
                                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { constructorRef = it }
        // Missing required keys throw here, after endObject has consumed the whole object.
        // eventTime and localEventTime may still be null, but their mask bits are then set, so the
        // null passed is not used. The trailing null fills the marker parameter.
        val result = localConstructor!!.newInstance(
            beaconId ?: throw Util.missingProperty("beaconId", "beaconId", reader),
            beaconName ?: throw Util.missingProperty("beaconName", "beaconName", reader),
            proximity ?: throw Util.missingProperty("proximity", "proximity", reader),
            locations ?: throw Util.missingProperty("locations", "locations", reader),
            applicationState ?:
                    throw Util.missingProperty(
                            "applicationState", "applicationState", reader),
            eventTime,
            localEventTime,
            mask,
            null
        )
        return result
    }

    /**
     * Writes the two defaulted properties as well, so reading this output back clears both mask
     * bits and restores the written values rather than defaults.
     */
    override fun toJson(writer: JsonWriter, value: TriggerEvent.BeaconDetectedEvent?) {
        if (value == null) {
            // A null object is refused; wrapping the adapter with nullSafe() writes a JSON null
            // instead.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("beaconId")
        uUIDAdapter.toJson(writer, value.beaconId)
        writer.name("beaconName")
        stringAdapter.toJson(writer, value.beaconName)
        writer.name("proximity")
        proximityAdapter.toJson(writer, value.proximity)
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
