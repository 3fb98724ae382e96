/*
 * Converts JSON objects to and from TriggerEvent.BeaconLostEvent using Moshi. It works like the
 * detected-event adapter but has an extra dwellTime number, which moves eventTime and
 * localEventTime one position later. fromJson reads keys in any order into nullable locals and
 * rejects explicit nulls at once. Required keys that never appeared are rejected only after the
 * object ends. The event is built through a cached reflective constructor that takes a
 * default-parameter bitmask, and toJson writes all eight properties in a fixed order.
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

class TriggerEvent_BeaconLostEventJsonAdapter(moshi: Moshi) :
    JsonAdapter<TriggerEvent.BeaconLostEvent>() {

    /**
     * Each name's position is the index selectName returns and the branch number in fromJson, so
     * reordering or inserting names means renumbering those branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("beaconId", "beaconName", "proximity", "dwellTime", "locations",
                              "applicationState", "eventTime", "localEventTime")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter<UUID>(UUID::class.java,
        emptySet(), "beaconId")

    /**
     * Shared by beaconName and localEventTime.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "beaconName")

    private val proximityAdapter: JsonAdapter<Proximity> =
            moshi.adapter<Proximity>(Proximity::class.java, emptySet(), "proximity")

    /**
     * dwellTime is read as a Long and passed to a constructor parameter of primitive long type, so
     * reflection unboxes it; it has no default and must be present.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java,
        emptySet(), "dwellTime")

    private val listOfRealLocationDetailsAdapter:
            JsonAdapter<List<RealLocationDetails>> =
            moshi.adapter<List<RealLocationDetails>>(
            Types.newParameterizedType(List::class.java, RealLocationDetails::class.java),
            emptySet(), "locations")

    private val appStateAdapter: JsonAdapter<AppState> =
            moshi.adapter<AppState>(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> =
            moshi.adapter<Instant>(Instant::class.java, emptySet(), "eventTime")

    /**
     * Set on the first fromJson and then reused. Volatile publishes it to other threads, and a
     * race only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEvent.BeaconLostEvent>? = null

    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("TriggerEvent.BeaconLostEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.BeaconLostEvent {
        // Bit i stands for constructor parameter i; a set bit selects that parameter's default.
        // Only eventTime (index 6) and localEventTime (index 7) ever clear bits. Reading both
        // gives -1 and ~64 and ~128 = 0xFFFFFF3F (-193). Reading just eventTime gives 0xFFFFFFBF,
        // so localEventTime takes its default.
        var mask: Int = -1
        var beaconId: UUID? = null
        var beaconName: String? = null
        var proximity: Proximity? = null
        var dwellTime: Long? = null
        var locations: List<RealLocationDetails>? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // The name and its whole value are skipped, including nested objects or
                    // arrays, so unknown keys leave the reader positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null fails now, naming the property and the reader's path, whereas an
                    // absent key fails only after endObject. A duplicate key replaces the earlier
                    // value.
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
                    // This null check covers a null dwellTime, which would otherwise reach the
                    // primitive long parameter.
                    dwellTime = longAdapter.fromJson(reader)
                    if (dwellTime == null) {
                        throw Util.unexpectedNull("dwellTime", "dwellTime", reader)
                    }
                }
                4 -> {
                    locations = listOfRealLocationDetailsAdapter.fromJson(reader)
                    if (locations == null) {
                        throw Util.unexpectedNull("locations", "locations", reader)
                    }
                }
                5 -> {
                    applicationState = appStateAdapter.fromJson(reader)
                    if (applicationState == null) {
                        throw Util.unexpectedNull("applicationState", "applicationState",
                            reader)
                    }
                }
                6 -> {
                    eventTime = instantAdapter.fromJson(reader)
                    if (eventTime == null) {
                        throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    }
                    // Bit 6 clears only for a non-null value, because a cleared bit makes the
                    // constructor use the argument as given.
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null) {
                        throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    }
                    mask = mask and 0xFFFFFF7F.toInt()
                }
            }
        }
        reader.endObject()
        // The parameter list must match the constructor exactly, ending with the int mask and
        // DefaultConstructorMarker. Adding or reordering properties changes this signature and the
        // bit positions used above.
        val localConstructor: Constructor<TriggerEvent.BeaconLostEvent>? =
                constructorRef ?:
                TriggerEvent.BeaconLostEvent::class.java.getDeclaredConstructor(
                UUID::class.java, String::class.java, Proximity::class.java,
                                Long::class.javaPrimitiveType, List::class.java, AppState::class.java,
                                Instant::class.java, String::class.java,
                                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { constructorRef = it }
        // Required values are checked in constructor order, so when several are absent the first
        // missing one in that order is reported. eventTime and localEventTime pass null when
        // absent, and their set mask bits make the constructor ignore those nulls.
        val result = localConstructor!!.newInstance(
            beaconId ?: throw Util.missingProperty("beaconId", "beaconId", reader),
            beaconName ?: throw Util.missingProperty("beaconName", "beaconName", reader),
            proximity ?: throw Util.missingProperty("proximity", "proximity", reader),
            dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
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
     * Emits every property, including the defaulted ones. A round trip therefore reproduces the
     * same values whether or not the original JSON carried them.
     */
    override fun toJson(writer: JsonWriter, value: TriggerEvent.BeaconLostEvent?) {
        if (value == null) {
            // A null object is refused; the adapter must be wrapped with nullSafe() to write JSON
            // null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("beaconId")
        uUIDAdapter.toJson(writer, value.beaconId)
        writer.name("beaconName")
        stringAdapter.toJson(writer, value.beaconName)
        writer.name("proximity")
        proximityAdapter.toJson(writer, value.proximity)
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
