/*
 * Converts LifecycleNotification objects to and from JSON objects with eight named fields, using
 * one Moshi delegate adapter per field type. Reading matches each key against the options table,
 * decodes the value with its delegate, and records which defaultable fields were seen in a bit
 * mask. That mask then goes to a constructor found by reflection, which fills in Kotlin default
 * values for anything left out. Writing emits the same eight keys from the object's properties.
 * The reflected constructor is looked up once and cached in a field that every later read reuses.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

@Suppress("unused", "unchecked", "UNCHECKED_CAST", "RedundantNullableReturnType",
    "SpellCheckingInspection")
class LifecycleNotificationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LifecycleNotification>() {
    /**
     * The order of these names sets the index that selectName returns, and the branches in
     * fromJson depend on those indices. Reordering the names without renumbering the branches
     * would send values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationType", "appInfo",
            "triggerEvents", "installRef", "deviceInfo", "projectId", "submissionTime", "retryCount")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
            moshi.adapter<NotificationType>(
          NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> = moshi.adapter<AppInfo>(AppInfo::class.java,
          emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
            moshi.adapter<List<TriggerEvent>>(
          Types.newParameterizedType(List::class.java, TriggerEvent::class.java), emptySet(),
          "triggerEvents")

    /**
     * This adapter is shared by installRef and projectId, since both are UUIDs.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter<UUID>(UUID::class.java, emptySet(),
          "installRef")

    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> = moshi.adapter<DeviceInfo>(DeviceInfo::class.java,
          emptySet(), "deviceInfo")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter<Instant>(Instant::class.java,
          emptySet(), "submissionTime")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
          "retryCount")

    @Volatile
    private var constructorRef: Constructor<LifecycleNotification>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "LifecycleNotification" + ")"

    override fun fromJson(reader: JsonReader): LifecycleNotification {
        var notificationType: NotificationType? = null
        var appInfo: AppInfo? = null
        var triggerEvents: List<TriggerEvent>? = null
        var installRef: UUID? = null
        var deviceInfo: DeviceInfo? = null
        var projectId: UUID? = null
        var submissionTime: Instant? = null
        var retryCount: Int? = null
        // Each set bit tells Kotlin's default-argument constructor to use the declared default for
        // that parameter. Starting at -1 marks every parameter as defaulted until its value is
        // read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped together with their values. A repeated key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    notificationType = notificationTypeAdapter.fromJson(reader)
                    // A key that is present with a JSON null fails here. A key that is absent is
                    // handled later, either by the mask or by missingProperty.
                    if (notificationType == null) {
                        throw Util.unexpectedNull("notificationType", "notificationType", reader)
                    }
                    // Clears bit 0, the first parameter, so the decoded notificationType is used
                    // instead of its default.
                    mask0 = mask0 and (0xfffffffe).toInt()
                }
                1 -> {
                    appInfo = appInfoAdapter.fromJson(reader)
                    if (appInfo == null) {
                        throw Util.unexpectedNull("appInfo", "appInfo", reader)
                    }
                }
                2 -> {
                    triggerEvents = listOfTriggerEventAdapter.fromJson(reader)
                    if (triggerEvents == null) {
                        throw Util.unexpectedNull("triggerEvents", "triggerEvents", reader)
                    }
                }
                3 -> {
                    installRef = uUIDAdapter.fromJson(reader)
                    if (installRef == null) {
                        throw Util.unexpectedNull("installRef", "installRef", reader)
                    }
                }
                4 -> {
                    deviceInfo = deviceInfoAdapter.fromJson(reader)
                    if (deviceInfo == null) {
                        throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                    }
                }
                5 -> {
                    projectId = uUIDAdapter.fromJson(reader)
                    if (projectId == null) {
                        throw Util.unexpectedNull("projectId", "projectId", reader)
                    }
                }
                6 -> {
                    submissionTime = instantAdapter.fromJson(reader)
                    if (submissionTime == null) {
                        throw Util.unexpectedNull("submissionTime", "submissionTime", reader)
                    }
                    // 0xffffffbf has only bit 6 clear (0x40). For example, -1 masked with both
                    // values gives 0xffffffbe, so neither the notificationType nor the
                    // submissionTime default is applied.
                    mask0 = mask0 and (0xffffffbf).toInt()
                }
                7 -> {
                    retryCount = intAdapter.fromJson(reader)
                    if (retryCount == null) {
                        throw Util.unexpectedNull("retryCount", "retryCount", reader)
                    }
                }
            }
        }
        reader.endObject()
        // The looked-up signature is the eight properties, an extra UUID, the Int mask and Moshi's
        // constructor marker, which is the shape of Kotlin's synthetic default-argument
        // constructor.
        val localConstructor: Constructor<LifecycleNotification> = this.constructorRef ?:
                LifecycleNotification::class.java.getDeclaredConstructor(NotificationType::class.java,
                AppInfo::class.java, List::class.java, UUID::class.java, DeviceInfo::class.java,
                UUID::class.java, Instant::class.java, Int::class.javaPrimitiveType,
                UUID::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // notificationType and submissionTime may be null here, because their mask bits are still
        // set when they were absent. The other six fields have no such bit cleared and must be
        // present in the JSON.
        return localConstructor.newInstance(
            notificationType,
            appInfo ?: throw Util.missingProperty("appInfo", "appInfo", reader),
            triggerEvents ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader),
            installRef ?: throw Util.missingProperty("installRef", "installRef", reader),
            deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
            projectId ?: throw Util.missingProperty("projectId", "projectId", reader),
            submissionTime,
            retryCount ?: throw Util.missingProperty("retryCount", "retryCount", reader),
            null,
            mask0,
            null)
    }

    override fun toJson(
        writer: JsonWriter,
        value: LifecycleNotification?
    ) {
        // The adapter does not handle null itself. Callers wrap it with nullSafe() to write JSON
        // null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight keys are always written, in a fixed order. The extra constructor parameter is
        // not written, so reading the output back gives it a default again.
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
        writer.name("retryCount")
        intAdapter.toJson(writer, value.retryCount)
        writer.endObject()
    }
}
