/*
 * Reads and writes NotificationZoneInfo as a JSON object with the keys id, name and customData,
 * using a delegate adapter for each type. Reading collects the three values in any order, skips
 * unknown keys, and fails if a key is explicitly null or missing entirely. Writing always emits
 * all three keys in a fixed order.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID

@Suppress("unused", "unchecked", "UNCHECKED_CAST", "RedundantNullableReturnType",
    "SpellCheckingInspection")
class NotificationZoneInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NotificationZoneInfo>() {
    /**
     * selectName returns the position of a name in this list, 0 to 2, and the when branches in
     * fromJson depend on that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "customData")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter<UUID>(UUID::class.java, emptySet(),
          "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
          emptySet(), "name")

    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter<Map<String, String>>(
          Types.newParameterizedType(Map::class.java, String::class.java,
          String::class.java), emptySet(), "customData")

    override fun toString(): String = "GeneratedJsonAdapter(" + "NotificationZoneInfo" + ")"

    /**
     * Fields start as null so the method can tell a key that was never seen from one that was
     * read. A duplicate key replaces the earlier value.
     */
    override fun fromJson(reader: JsonReader): NotificationZoneInfo {
        var id: UUID? = null
        var name: String? = null
        var customData: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = uUIDAdapter.fromJson(reader)
                    // This catches JSON null. A key that is absent stays null and is reported
                    // after the loop instead.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                2 -> {
                    customData = mapOfStringStringAdapter.fromJson(reader)
                    if (customData == null) {
                        throw Util.unexpectedNull("customData", "customData", reader)
                    }
                }
            }
        }
        reader.endObject()
        // The plain constructor is called because no argument is optional. Every property must
        // appear, so missingProperty names the first one absent: id, then name, then customData.
        return NotificationZoneInfo(
            id ?: throw Util.missingProperty("id", "id", reader),
            name ?: throw Util.missingProperty("name", "name", reader),
            customData ?: throw Util.missingProperty("customData", "customData", reader)
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: NotificationZoneInfo?
    ) {
        // Null has to be handled by wrapping the adapter in nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        uUIDAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("customData")
        mapOfStringStringAdapter.toJson(writer, value.customData)
        writer.endObject()
    }
}
