/*
 * Converts RealLocationDetails to and from JSON objects with Moshi, using eight field names from
 * longitude to speed. fromJson reads the fields in any order into local nullable variables and
 * records in a bit mask which optional fields appeared. It then builds the object through a
 * reflectively found constructor that takes that mask, so absent optional fields get their
 * declared defaults. The constructor is looked up on first use and cached in a volatile field that
 * later calls share. toJson writes every field name in a fixed order.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

import org.threeten.bp.Instant

internal class RealLocationDetailsJsonAdapter(moshi: Moshi) : JsonAdapter<RealLocationDetails>() {
    /**
     * selectName returns the position of a name in this list, so the when branches 0 to 7 in
     * fromJson depend on this exact order; unknown names yield -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("longitude", "latitude",
            "horizontalAccuracy", "time", "altitude", "verticalAccuracy", "bearing", "speed")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
            emptySet(), "longitude")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
            emptySet(), "horizontalAccuracy")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
            emptySet(), "time")

    /**
     * The boxed object type lets a JSON null come back as a Kotlin null, whereas a null from
     * doubleAdapter is treated as an error in fromJson.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "altitude")

    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
            emptySet(), "verticalAccuracy")

    /**
     * Volatile so a constructor cached by one thread is seen by others; if two threads race, both
     * just do the lookup and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RealLocationDetails>? = null

    override fun toString(): String {
        return StringBuilder(41).append("GeneratedJsonAdapter(").append("RealLocationDetails") .append(')') .toString()
    }

    override fun fromJson(reader: JsonReader): RealLocationDetails {
        var longitude: Double? = null
        var latitude: Double? = null
        var horizontalAccuracy: Float? = null
        var time: Instant? = null
        var altitude: Double? = null
        var verticalAccuracy: Float? = null
        var bearing: Float? = null
        var speed: Float? = null
        // Every bit starts set, meaning "use the default"; each optional field found clears the
        // bit at its constructor parameter index, e.g. altitude at index 4 clears 0x10, leaving
        // 0xffffffef.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a required field throws here rather than storing null.
                    longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
                                    "longitude", reader)
                }
                1 -> {
                    latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
                                    "latitude", reader)
                }
                2 -> {
                    horizontalAccuracy = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("horizontalAccuracy",
                                    "horizontalAccuracy", reader)
                }
                3 -> {
                    time = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time",
                                    reader)
                }
                4 -> {
                    altitude = nullableDoubleAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // passed on instead of the default.
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    verticalAccuracy = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    bearing = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    speed = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var constructorRef = this.constructorRef

        if (constructorRef == null) {
            // Parameters match the Kotlin default-argument constructor: the eight properties, the
            // int mask, then the marker type.
            constructorRef = RealLocationDetails::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, Float::class.javaPrimitiveType, Instant::class.java, Double::class.javaObjectType,
                    Float::class.javaObjectType, Float::class.javaObjectType, Float::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)

            this.constructorRef = constructorRef
        }

        val objectArray = arrayOfNulls<Any>(10)
        // A required field absent from the JSON is only detected here, after the whole object has
        // been read, and throws missingProperty.
        objectArray[0] = longitude ?: throw Util.missingProperty("longitude", "longitude",
                reader)
        objectArray[1] = latitude ?: throw Util.missingProperty("latitude", "latitude",
                reader)
        objectArray[2] = horizontalAccuracy ?: throw Util.missingProperty("horizontalAccuracy",
                "horizontalAccuracy", reader)
        objectArray[3] = time ?: throw Util.missingProperty("time", "time", reader)
        objectArray[4] = altitude
        objectArray[5] = verticalAccuracy
        objectArray[6] = bearing
        objectArray[7] = speed
        objectArray[8] = mask0
        // The marker slot is passed as null; only its type in the constructor signature matters.
        objectArray[9] = null

        return constructorRef.newInstance(*objectArray)
    }

    override fun toJson(writer: JsonWriter, value: RealLocationDetails?) {
        if (value == null) {
            // Nullable values are not written here; a caller must wrap the adapter with nullSafe
            // to allow them.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("longitude")
        doubleAdapter.toJson(writer, value.longitude)
        writer.name("latitude")
        doubleAdapter.toJson(writer, value.latitude)
        writer.name("horizontalAccuracy")
        floatAdapter.toJson(writer, value.horizontalAccuracy)
        writer.name("time")
        instantAdapter.toJson(writer, value.time)
        writer.name("altitude")
        nullableDoubleAdapter.toJson(writer, value.altitude)
        writer.name("verticalAccuracy")
        nullableFloatAdapter.toJson(writer, value.verticalAccuracy)
        writer.name("bearing")
        nullableFloatAdapter.toJson(writer, value.bearing)
        writer.name("speed")
        nullableFloatAdapter.toJson(writer, value.speed)
        writer.endObject()
    }
}
