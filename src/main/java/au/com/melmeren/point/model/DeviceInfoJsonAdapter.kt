/*
 * Converts DeviceInfo to and from a JSON object keyed os, osVersion and deviceType, using one
 * String adapter for all three. Reading records each present key in a bit mask, then builds the
 * object through a cached reflected constructor that applies defaults for unseen keys. Writing
 * emits all three keys.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class DeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfo>() {

  /**
   * Indices 0, 1 and 2 from selectName follow this key order, each matching one mask bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("os", "osVersion", "deviceType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "os")

  /**
   * Cached after the first read; concurrent first reads may each repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<DeviceInfo>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("DeviceInfo").append(')')
  }

  @Suppress("RedundantNullableReturnType")
  override fun fromJson(reader: JsonReader): DeviceInfo {
    var os: String? = null
    var osVersion: String? = null
    var deviceType: String? = null
    // All bits set means every field takes its default; each key read clears its bit, so input
    // {"os":"X"} gives -1 and -2 = -2, leaving osVersion and deviceType defaulted.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A key present with a JSON null throws instead of falling back to the default.
            os = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "os",
                reader)
            mask = mask and (1 shl 0).inv()
        }
        1 -> {
            osVersion = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
                "osVersion", reader)
            mask = mask and (1 shl 1).inv()
        }
        2 -> {
            deviceType = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
                "deviceType", reader)
            mask = mask and (1 shl 2).inv()
        }
        -1 -> {
            // Unknown name, skip.
            reader.skipName()
            reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    val localConstructor = this.constructorRef ?: DeviceInfo::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    // Absent fields go in as null; their set mask bits make the constructor use defaults, and the
    // final null fills the marker parameter.
    return localConstructor.newInstance(os, osVersion, deviceType, mask, null)
  }

  override fun toJson(writer: JsonWriter, value: DeviceInfo?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("os")
    stringAdapter.toJson(writer, value.os)
    writer.name("osVersion")
    stringAdapter.toJson(writer, value.osVersion)
    writer.name("deviceType")
    stringAdapter.toJson(writer, value.deviceType)
    writer.endObject()
  }
}
