/*
 * Converts TriggerEvent.SdkResetEvent to and from a JSON object with the keys applicationState,
 * eventTime and localEventTime, handing each value to an adapter obtained from the Moshi instance.
 * Reading accepts the keys in any order and records in a bit mask which defaultable fields
 * appeared. It then builds the event through the class's defaults-aware constructor, which is
 * looked up by reflection once and cached. Writing always emits the three keys in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TriggerEvent_SdkResetEventJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEvent.SdkResetEvent>() {
    /**
     * The key order here fixes the indices that selectName returns and that fromJson switches on,
     * so reordering it without changing the when branches sends values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("applicationState", "eventTime", "localEventTime")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter<AppState>(AppState::class.java, emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<org.threeten.bp.Instant> = moshi.adapter<org.threeten.bp.Instant>(org.threeten.bp.Instant::class.java, emptySet(), "eventTime")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "localEventTime")

    /**
     * Filled on the first fromJson call and volatile so other threads see the stored reference; if
     * two threads race, the lookup is only repeated.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEvent.SdkResetEvent>? = null

    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(").append("TriggerEvent.SdkResetEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): TriggerEvent.SdkResetEvent {
        reader.beginObject()
        var applicationState: AppState? = null
        var eventTime: org.threeten.bp.Instant? = null
        var localEventTime: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected here, while an absent key is caught only after
                // the loop, by missingProperty.
                0 -> applicationState = appStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationState", "applicationState", reader)
                1 -> {
                    eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    // 4294967293L.toInt() wraps to -3, which clears only bit 1, the position of
                    // eventTime as the second constructor parameter. If the key is absent, the bit
                    // stays set and the constructor's default is used.
                    mask0 = mask0 and 4294967293L.toInt()
                }
                2 -> {
                    localEventTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
                    mask0 = mask0 and 4294967291L.toInt()
                }
                -1 -> {
                    // selectName returns -1 for an unknown key without consuming it, so the name
                    // and then its value must both be skipped to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var localConstructor = this.constructorRef
        if (localConstructor == null) {
            localConstructor = TriggerEvent.SdkResetEvent::class.java.getDeclaredConstructor(AppState::class.java, org.threeten.bp.Instant::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        return localConstructor.newInstance(
            applicationState ?: throw Util.missingProperty("applicationState", "applicationState", reader),
            eventTime,
            localEventTime,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: TriggerEvent.SdkResetEvent?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value.applicationState)
        writer.name("eventTime")
        instantAdapter.toJson(writer, value.eventTime)
        writer.name("localEventTime")
        stringAdapter.toJson(writer, value.localEventTime)
        writer.endObject()
    }
}
