/*
 * Converts AppState to and from a JSON object through Moshi, using one adapter per field, each
 * obtained from the supplied Moshi instance at construction. Reading walks the object once. It
 * matches names against a fixed option table, collects values into local nullables, and builds
 * AppState only after the object is closed. Writing emits all five names in a fixed order. Only
 * lastRuleUpdate may be null or absent; the other four fields must be present and non-null.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant

class AppStateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppState>() {
    /**
     * selectName returns the position of a matched name in this list, so this order must stay in
     * step with the 0 to 4 branches in fromJson; any unlisted name yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("locationPermission",
        "batteryLevel", "lastRuleUpdate", "viewState", "foregroundServiceEnabled")

    private val locationPermissionAdapter: JsonAdapter<LocationPermission> =
            moshi.adapter(LocationPermission::class.java, setOf(), "locationPermission")

    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.javaPrimitiveType, setOf(), "batteryLevel")

    private val nullableInstantAdapter: JsonAdapter<Instant?> =
            moshi.adapter(Instant::class.java, setOf(), "lastRuleUpdate")

    private val viewStateAdapter: JsonAdapter<AppRunState> =
            moshi.adapter(AppRunState::class.java, setOf(), "viewState")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, setOf(),
                    "foregroundServiceEnabled")

    override fun fromJson(reader: JsonReader): AppState {
        // Each field starts null so that, after the loop, a null means the name never appeared; a
        // repeated name simply overwrites the earlier value.
        var locationPermission: LocationPermission? = null
        var batteryLevel: Int? = null
        var lastRuleUpdate: Instant? = null
        var viewState: AppRunState? = null
        var foregroundServiceEnabled: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails here with unexpectedNull, while
                // a field that never appears fails later with missingProperty.
                0 -> locationPermission = locationPermissionAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("locationPermission", "locationPermission",
                                reader)
                1 -> batteryLevel = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("batteryLevel", "batteryLevel", reader)
                // lastRuleUpdate accepts null, so either a JSON null or an absent name leaves it
                // null without error.
                2 -> lastRuleUpdate = nullableInstantAdapter.fromJson(reader)
                3 -> viewState = viewStateAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("viewState", "viewState", reader)
                4 -> foregroundServiceEnabled = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("foregroundServiceEnabled",
                                "foregroundServiceEnabled", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name keeps the reader positioned at the
                    // next name, whatever nested structure the unknown value holds.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Construction happens after endObject, so a missing required property is reported only
        // once the whole object has been consumed.
        return AppState(
            locationPermission ?: throw Util.missingProperty("locationPermission",
                    "locationPermission", reader),
            batteryLevel ?: throw Util.missingProperty("batteryLevel", "batteryLevel", reader),
            lastRuleUpdate,
            viewState ?: throw Util.missingProperty("viewState", "viewState", reader),
            foregroundServiceEnabled ?: throw Util.missingProperty("foregroundServiceEnabled",
                    "foregroundServiceEnabled", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: AppState?) {
        // This adapter rejects a null AppState itself and leaves nullable handling to a nullSafe
        // wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        writer.beginObject()
        writer.name("locationPermission")
        locationPermissionAdapter.toJson(writer, value.locationPermission)
        writer.name("batteryLevel")
        intAdapter.toJson(writer, value.batteryLevel)
        writer.name("lastRuleUpdate")
        nullableInstantAdapter.toJson(writer, value.lastRuleUpdate)
        writer.name("viewState")
        viewStateAdapter.toJson(writer, value.viewState)
        writer.name("foregroundServiceEnabled")
        booleanAdapter.toJson(writer, value.foregroundServiceEnabled)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(30)
                .append("GeneratedJsonAdapter(")
                .append("AppState")
                .append(')')
                .toString()
    }
}
