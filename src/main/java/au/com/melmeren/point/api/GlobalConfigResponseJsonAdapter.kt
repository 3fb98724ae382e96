/*
 * Reads and writes GlobalConfigResponse as a JSON object with three string fields. fromJson
 * matches each key by index against the options table and stores its value in a nullable local.
 * Only after the object closes does it check that all three were seen, so key order in the JSON
 * does not matter. toJson always writes the three fields in a fixed order.
 */
package au.com.melmeren.point.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GlobalConfigResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GlobalConfigResponse>() {
    /**
     * The index of each name here drives the when branches in fromJson: 0 is pointApiUrl, 1
     * notificationUrl, 2 sdkConfigUrl. Reordering one list without the other would swap fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "pointApiUrl",
        "notificationUrl",
        "sdkConfigUrl",
    )
    /**
     * One String adapter is reused for all three fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "pointApiUrl")

    override fun fromJson(reader: JsonReader): GlobalConfigResponse {
        var pointApiUrl: String? = null
        var notificationUrl: String? = null
        var sdkConfigUrl: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws unexpectedNull at once, while an absent key is
                // caught only after the loop by missingProperty.
                0 -> pointApiUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pointApiUrl", "pointApiUrl", reader)
                1 -> notificationUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notificationUrl", "notificationUrl", reader)
                2 -> sdkConfigUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkConfigUrl", "sdkConfigUrl", reader)
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields in the
                    // response do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For example, {"pointApiUrl":"a","notificationUrl":"b"} gets through the loop but throws
        // missingProperty for sdkConfigUrl here.
        return GlobalConfigResponse(
            pointApiUrl = pointApiUrl ?: throw Util.missingProperty("pointApiUrl", "pointApiUrl", reader),
            notificationUrl = notificationUrl ?: throw Util.missingProperty("notificationUrl", "notificationUrl", reader),
            sdkConfigUrl = sdkConfigUrl ?: throw Util.missingProperty("sdkConfigUrl", "sdkConfigUrl", reader),
        )
    }

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("GlobalConfigResponse").append(')')
    }

    override fun toJson(writer: JsonWriter, value: GlobalConfigResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pointApiUrl")
        stringAdapter.toJson(writer, value.pointApiUrl)
        writer.name("notificationUrl")
        stringAdapter.toJson(writer, value.notificationUrl)
        writer.name("sdkConfigUrl")
        stringAdapter.toJson(writer, value.sdkConfigUrl)
        writer.endObject()
    }
}
