/*
 * Converts TempoEventNotification to and from a JSON object with eight named properties, handing
 * each property to a Moshi adapter fetched once from the supplied Moshi instance. fromJson reads
 * properties in any order into nullable locals and rejects explicit JSON nulls. It then builds the
 * object through the Kotlin constructor that handles default arguments, passing a bit mask so that
 * submissionTime can fall back to its default when absent. That constructor is looked up by
 * reflection on first use and cached, and toJson writes all eight properties in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Moshi JSON adapter for [TempoEventNotification]
 */
class TempoEventNotificationJsonAdapter(moshi: Moshi) : JsonAdapter<TempoEventNotification>() {

    /**
     * The position of each name here is the index selectName returns, so the when-branches 0 to 7
     * in fromJson depend on this exact order; reordering names means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationType",
        "appInfo",
        "triggerEvents",
        "installRef",
        "deviceInfo",
        "projectId",
        "submissionTime",
        "triggerChainId")
    private val notificationTypeAdapter: JsonAdapter<NotificationType> = moshi.adapter<NotificationType>(NotificationType::class.java, emptySet(), "notificationType")
    private val appInfoAdapter: JsonAdapter<AppInfo> = moshi.adapter<AppInfo>(AppInfo::class.java, emptySet(), "appInfo")
    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> = moshi.adapter<List<TriggerEvent>>(Types.newParameterizedType(List::class.java, TriggerEvent::class.java), emptySet(), "triggerEvents")
    /**
     * This single UUID adapter is reused for installRef, projectId and triggerChainId.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter<UUID>(UUID::class.java, emptySet(), "installRef")
    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> = moshi.adapter<DeviceInfo>(DeviceInfo::class.java, emptySet(), "deviceInfo")
    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter<Instant>(Instant::class.java, emptySet(), "submissionTime")

    /**
     * Volatile so a constructor cached by one thread is seen by others; two threads racing on
     * first use each perform the same reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TempoEventNotification>? = null

    override fun toString(): String {
        return buildString(44) {
            append("GeneratedJsonAdapter(").append("TempoEventNotification").append(')')
        }
    }

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): TempoEventNotification {
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var projectId: UUID? = null
        var submissionTime: Instant? = null
        var triggerChainId: UUID? = null
        // Starting at -1 sets every bit, marking every parameter as defaulted; a bit is cleared
        // only when its value is read. For example, when submissionTime is present, -1 and
        // 0xffffffbf gives -65, clearing only bit 6 (0x40), which matches the seventh constructor
        // parameter.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown property names are skipped together with their values, so extra JSON
                    // fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }
                0 -> {
                    notificationType = notificationTypeAdapter.fromJson(reader)
                    // A property given as JSON null fails at once, while a property missing
                    // entirely is only reported after the whole object is read.
                    if (notificationType == null)
                        throw Util.unexpectedNull("notificationType", "notificationType", reader)
                    continue
                }
                1 -> {
                    appInfo = appInfoAdapter.fromJson(reader)
                    if (appInfo == null)
                        throw Util.unexpectedNull("appInfo", "appInfo", reader)
                    continue
                }
                2 -> {
                    triggerEvents = listOfTriggerEventAdapter.fromJson(reader)
                    if (triggerEvents == null)
                        throw Util.unexpectedNull("triggerEvents", "triggerEvents", reader)
                    continue
                }
                3 -> {
                    installRef = uUIDAdapter.fromJson(reader)
                    if (installRef == null)
                        throw Util.unexpectedNull("installRef", "installRef", reader)
                    continue
                }
                4 -> {
                    deviceInfo = deviceInfoAdapter.fromJson(reader)
                    if (deviceInfo == null)
                        throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                    continue
                }
                5 -> {
                    projectId = uUIDAdapter.fromJson(reader)
                    if (projectId == null)
                        throw Util.unexpectedNull("projectId", "projectId", reader)
                    continue
                }
                6 -> {
                    submissionTime = instantAdapter.fromJson(reader)
                    if (submissionTime == null)
                        throw Util.unexpectedNull("submissionTime", "submissionTime", reader)
                    // submissionTime was given, so its constructor default is not used
                    mask = mask and 0xffffffbf.toInt()
                }
                // Branches 6 and 7 have no continue, which makes no difference because they are
                // the last branches of the when.
                7 -> {
                    triggerChainId = uUIDAdapter.fromJson(reader)
                    if (triggerChainId == null)
                        throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)
                }
            }
        }
        reader.endObject()
        var constructorRef = constructorRef
        if (constructorRef == null) {
            // This is the Kotlin-generated constructor taking the eight properties plus an Int
            // mask and a marker parameter, which the compiler emits for classes with default
            // parameter values.
            constructorRef = TempoEventNotification::class.java.getDeclaredConstructor(NotificationType::class.java, AppInfo::class.java, List::class.java, UUID::class.java, DeviceInfo::class.java, UUID::class.java, Instant::class.java,
UUID::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructorRef
        }
        val arrayOfAnys = arrayOfNulls<Any>(10)
        // Each required property still null here was absent from the JSON, and missingProperty
        // reports it by name.
        arrayOfAnys[0] = notificationType ?: throw Util.missingProperty("notificationType", "notificationType", reader)
        arrayOfAnys[1] = appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader)
        arrayOfAnys[2] = triggerEvents ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader)
        arrayOfAnys[3] = installRef ?: throw Util.missingProperty("installRef", "installRef", reader)
        arrayOfAnys[4] = deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader)
        arrayOfAnys[5] = projectId ?: throw Util.missingProperty("projectId", "projectId", reader)
        // submissionTime may be null here; with its mask bit still set, the constructor ignores
        // this slot and uses its own default.
        arrayOfAnys[6] = submissionTime
        arrayOfAnys[7] = triggerChainId ?: throw Util.missingProperty("triggerChainId", "triggerChainId", reader)
        arrayOfAnys[8] = mask
        // The marker slot only selects the defaults constructor's signature, so null is passed for
        // it.
        arrayOfAnys[9] = null
        return constructorRef.newInstance(*arrayOfAnys)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: TempoEventNotification?) {
        // Null is rejected rather than written as JSON null; callers needing nullable output must
        // wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("notificationType")
        notificationTypeAdapter.toJson(writer, value.notificationType)
        writer.name("appInfo")
        appInfoAdapter.toJson(writer, value.appInfo)
        writer.name("triggerEvents")
        listOfTriggerEventAdapter.toJson(writer, value.triggerEvents)
        writer.name("installRef")
        uUIDAdapter.toJson(writer, value.installRef)
        writer.name("deviceInfo")
        deviceInfoAdapter.toJson(writer, value.deviceInfo)
        writer.name("projectId")
        uUIDAdapter.toJson(writer, value.projectId)
        writer.name("submissionTime")
        instantAdapter.toJson(writer, value.submissionTime)
        writer.name("triggerChainId")
        uUIDAdapter.toJson(writer, value.triggerChainId)
        writer.endObject()
    }
}
