/*
 * Converts a PendingFenceEvent to and from a JSON object whose fenceEntryEvents key holds an array
 * of fence-entry events. Each field has its own delegate adapter, resolved once from the Moshi
 * instance. fromJson fills nullable locals while walking the keys in any order and ignores names
 * it does not know. It builds the event only after the object ends, so a JSON null for any field,
 * or a missing one, throws. toJson writes the same four keys back in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.util.UUID

class PendingEvent_PendingFenceEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<PendingEvent.PendingFenceEvent>() {
    /**
     * Positions here are the numbers selectName returns and that the when in fromJson matches on,
     * so reordering names means reordering branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("zoneInfo", "triggerChainId",
            "spatialObject", "fenceEntryEvents")

    private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
            moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
        "triggerChainId")

    private val iSpatialObjectAdapter: JsonAdapter<ISpatialObject> =
            moshi.adapter(ISpatialObject::class.java, emptySet(), "spatialObject")

    /**
     * A parameterized List type keeps the FenceEnteredEvent element type, which a raw List class
     * would lose; the adapter then reads a JSON array element by element.
     */
    private val listOfFenceEnteredEventAdapter: JsonAdapter<List<TriggerEvent.FenceEnteredEvent>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                    TriggerEvent.FenceEnteredEvent::class.java), emptySet(), "fenceEntryEvents")

    /**
     * Capacity 52 matches the result length: 21 for the prefix with its parenthesis, 30 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("PendingEvent.PendingFenceEvent")
                .append(')')
    }

    override fun fromJson(reader: JsonReader): PendingEvent.PendingFenceEvent {
        var zoneInfo: NotificationZoneInfo? = null
        var triggerChainId: UUID? = null
        var spatialObject: ISpatialObject? = null
        var fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // When a key appears twice, the last value wins; -1 covers any name outside the
            // options list.
            when (reader.selectName(options)) {
                0 -> zoneInfo = notificationZoneInfoAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("zoneInfo", "zoneInfo", reader)

                1 -> triggerChainId = uUIDAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)

                2 -> spatialObject = iSpatialObjectAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("spatialObject", "spatialObject", reader)

                // An empty JSON array passes and gives an empty list; only a JSON null throws
                // here.
                3 -> fenceEntryEvents = listOfFenceEnteredEventAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("fenceEntryEvents", "fenceEntryEvents", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value after an unknown name must be consumed as well, or the reader
                    // would treat it as the next name.
                    reader.skipValue()
                }
            }
        }
        // Presence of all four fields can be checked only once the object has closed, since any of
        // them may come last.
        reader.endObject()
        return PendingEvent.PendingFenceEvent(
                zoneInfo = zoneInfo ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
                triggerChainId = triggerChainId ?: throw Util.missingProperty("triggerChainId",
                    "triggerChainId", reader),
                spatialObject = spatialObject ?: throw Util.missingProperty("spatialObject",
                    "spatialObject", reader),
                fenceEntryEvents = fenceEntryEvents ?: throw Util.missingProperty(
                    "fenceEntryEvents", "fenceEntryEvents", reader)
        )
    }

    /**
     * Throws on a null event rather than writing null; callers that need null output wrap this
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: PendingEvent.PendingFenceEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("zoneInfo")
        notificationZoneInfoAdapter.toJson(writer, value.zoneInfo)
        writer.name("triggerChainId")
        uUIDAdapter.toJson(writer, value.triggerChainId)
        writer.name("spatialObject")
        iSpatialObjectAdapter.toJson(writer, value.spatialObject)
        writer.name("fenceEntryEvents")
        // The list is written as a JSON array, even when empty, after the other three keys in
        // declaration order; unknown keys seen on read are not kept.
        listOfFenceEnteredEventAdapter.toJson(writer, value.fenceEntryEvents)
        writer.endObject()
    }
}
