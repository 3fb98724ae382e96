/*
 * Converts TriggerEventNotification values to and from JSON objects with Moshi. At construction
 * the adapter gets one delegate adapter per property type from the Moshi instance. fromJson walks
 * the object's keys and collects each value into a local. It then builds the instance through a
 * reflected constructor that also takes a bit mask marking which defaulted fields were supplied.
 * toJson writes the same ten keys back in a fixed order, and the only mutable state is the
 * constructor reference cached on first decode.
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

class TriggerEventNotificationJsonAdapter(moshi: Moshi) : JsonAdapter<TriggerEventNotification>() {

    /**
     * selectName returns the index of a key in this list, and the when branches in fromJson depend
     * on that index, so reordering or inserting names here shifts every branch.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("notificationType", "appInfo", "triggerEvents",
            "installRef", "projectId", "deviceInfo", "submissionTime", "triggerChainId",
            "zoneInfo", "retryCount")

    private val notificationTypeAdapter: JsonAdapter<NotificationType> =
        moshi.adapter(NotificationType::class.java, emptySet(), "notificationType")

    private val appInfoAdapter: JsonAdapter<AppInfo> = moshi.adapter(AppInfo::class.java,
        emptySet(), "appInfo")

    private val listOfTriggerEventAdapter: JsonAdapter<List<TriggerEvent>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, TriggerEvent::class.java),
            emptySet(), "triggerEvents")

    /**
     * One UUID adapter serves three properties: installRef, projectId and triggerChainId.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
        "installRef")

    private val deviceInfoAdapter: JsonAdapter<DeviceInfo> = moshi.adapter(DeviceInfo::class.java,
        emptySet(), "deviceInfo")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
        emptySet(), "submissionTime")

    private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
        moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "retryCount")

    /**
     * Filled lazily by the first fromJson call. Concurrent first calls may each look it up, but
     * they resolve the same constructor, so the last write leaves an equivalent value.
     */
    @Volatile
    private var constructorRef: Constructor<TriggerEventNotification>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("TriggerEventNotification").append(')') }

    /**
     * A key present with an explicit JSON null fails at once with unexpectedNull. A required key
     * that is absent fails after the object closes with missingProperty. If a key appears twice,
     * the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): TriggerEventNotification {
        var notificationType1: NotificationType? = null
        var appInfo1: AppInfo? = null
        var triggerEvents1: List<TriggerEvent>? = null
        var installRef1: UUID? = null
        var projectId1: UUID? = null
        var deviceInfo1: DeviceInfo? = null
        var submissionTime1: Instant? = null
        var triggerChainId1: UUID? = null
        var zoneInfo1: NotificationZoneInfo? = null
        var retryCount1: Int? = null
        // All bits start set, meaning every defaulted parameter should take its default. Each
        // supplied defaulted field clears the bit at its constructor parameter index.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    notificationType1 = notificationTypeAdapter.fromJson(reader)
                    if (notificationType1 == null) {
                        throw Util.unexpectedNull("notificationType", "notificationType", reader)
                    }
                }
                1 -> {
                    appInfo1 = appInfoAdapter.fromJson(reader)
                    if (appInfo1 == null) {
                        throw Util.unexpectedNull("appInfo", "appInfo", reader)
                    }
                }
                2 -> {
                    triggerEvents1 = listOfTriggerEventAdapter.fromJson(reader)
                    if (triggerEvents1 == null) {
                        throw Util.unexpectedNull("triggerEvents", "triggerEvents", reader)
                    }
                }
                3 -> {
                    installRef1 = uUIDAdapter.fromJson(reader)
                    if (installRef1 == null) {
                        throw Util.unexpectedNull("installRef", "installRef", reader)
                    }
                }
                4 -> {
                    projectId1 = uUIDAdapter.fromJson(reader)
                    if (projectId1 == null) {
                        throw Util.unexpectedNull("projectId", "projectId", reader)
                    }
                }
                5 -> {
                    deviceInfo1 = deviceInfoAdapter.fromJson(reader)
                    if (deviceInfo1 == null) {
                        throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                    }
                    // -33 clears bit 5 (value 32), which matches deviceInfo's parameter position
                    // 5. For example, -1 and -33 gives -33, so the constructor uses the passed
                    // deviceInfo and still defaults submissionTime.
                    mask0 = mask0 and -33
                }
                6 -> {
                    submissionTime1 = instantAdapter.fromJson(reader)
                    if (submissionTime1 == null) {
                        throw Util.unexpectedNull("submissionTime", "submissionTime", reader)
                    }
                    // -65 clears bit 6 (value 64), which matches submissionTime's position. With
                    // both fields present the mask is -1 and -33 and -65, which is -97. Clearing a
                    // bit again for a duplicate key leaves the mask unchanged.
                    mask0 = mask0 and -65
                }
                7 -> {
                    triggerChainId1 = uUIDAdapter.fromJson(reader)
                    if (triggerChainId1 == null) {
                        throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)
                    }
                }
                8 -> {
                    zoneInfo1 = notificationZoneInfoAdapter.fromJson(reader)
                    if (zoneInfo1 == null) {
                        throw Util.unexpectedNull("zoneInfo", "zoneInfo", reader)
                    }
                }
                9 -> {
                    retryCount1 = intAdapter.fromJson(reader)
                    if (retryCount1 == null) {
                        throw Util.unexpectedNull("retryCount", "retryCount", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // endObject must run before construction so the reader is positioned past this object even
        // when a missingProperty error follows.
        reader.endObject()
        // This looks up Kotlin's default-argument constructor. It takes the ten properties, then
        // an int mask, then the marker parameter. The two int primitive types are retryCount and
        // the mask.
        val localConstructor: Constructor<TriggerEventNotification> =
            this.constructorRef ?: TriggerEventNotification::class.java.getDeclaredConstructor(
                NotificationType::class.java, AppInfo::class.java, List::class.java,
                UUID::class.java, UUID::class.java, DeviceInfo::class.java,
                Instant::class.java, UUID::class.java, NotificationZoneInfo::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // deviceInfo1 and submissionTime1 may be null here. Their mask bits stay set in that case,
        // so the constructor substitutes defaults instead of using the nulls. The trailing null
        // fills the marker parameter.
        return localConstructor.newInstance(
            notificationType1 ?: throw Util.missingProperty("notificationType", "notificationType",
                reader),
            appInfo1 ?: throw Util.missingProperty("appInfo", "appInfo", reader),
            triggerEvents1 ?: throw Util.missingProperty("triggerEvents", "triggerEvents", reader),
            installRef1 ?: throw Util.missingProperty("installRef", "installRef", reader),
            projectId1 ?: throw Util.missingProperty("projectId", "projectId", reader),
            deviceInfo1,
            submissionTime1,
            triggerChainId1 ?: throw Util.missingProperty("triggerChainId", "triggerChainId",
                reader),
            zoneInfo1 ?: throw Util.missingProperty("zoneInfo", "zoneInfo", reader),
            retryCount1 ?: throw Util.missingProperty("retryCount", "retryCount", reader),
            mask0,
            null
        )
    }

    /**
     * A null value is rejected rather than written as JSON null. Callers wanting null output must
     * use the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value: TriggerEventNotification?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on each call, including deviceInfo and submissionTime, which
        // fromJson treats as optional. The output therefore always carries all ten names in the
        // order of the options list.
        writer.beginObject()
        writer.name("notificationType")
        notificationTypeAdapter.toJson(writer, value.notificationType)
        writer.name("appInfo")
        appInfoAdapter.toJson(writer, value.appInfo)
        writer.name("triggerEvents")
        listOfTriggerEventAdapter.toJson(writer, value.triggerEvents)
        writer.name("installRef")
        uUIDAdapter.toJson(writer, value.installRef)
        writer.name("projectId")
        uUIDAdapter.toJson(writer, value.projectId)
        writer.name("deviceInfo")
        deviceInfoAdapter.toJson(writer, value.deviceInfo)
        writer.name("submissionTime")
        instantAdapter.toJson(writer, value.submissionTime)
        writer.name("triggerChainId")
        uUIDAdapter.toJson(writer, value.triggerChainId)
        writer.name("zoneInfo")
        notificationZoneInfoAdapter.toJson(writer, value.zoneInfo)
        writer.name("retryCount")
        intAdapter.toJson(writer, value.retryCount)
        writer.endObject()
    }
}
