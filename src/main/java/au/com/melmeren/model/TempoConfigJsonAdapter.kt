/*
 * Converts TempoConfig to and from a JSON object with two Int fields, using a bit mask in which
 * each field that is read clears its bit. A reflectively found constructor then supplies 1800 for
 * a missing tempoTimeoutPeriod and 60 for a missing tempoUpdateInterval. The constructor is cached
 * after the first read.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * ```
 * JSON Object to-and-from [TempoConfig] converter.
 * ```
 *
 */
public class TempoConfigJsonAdapter(moshi: Moshi) : JsonAdapter<TempoConfig>() {
  
  /**
   * Index 0 and index 1 here match the branch numbers in fromJson and the mask bits 0 and 1.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("tempoTimeoutPeriod", "tempoUpdateInterval")

  private val intAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, emptySet(), "tempoTimeoutPeriod")

  @Volatile
  private var constructorRef: Constructor<TempoConfig>? = null

  override fun toString(): String = buildString(33) {
    append("GeneratedJsonAdapter(").append("TempoConfig").append(')')
  }

  override fun fromJson(reader: JsonReader): TempoConfig {
    var tempoTimeoutPeriod: Int? = 0
    var tempoUpdateInterval: Int? = 0
    // For example, {"tempoTimeoutPeriod": 900} clears only bit 0, making mask0 -2 (binary
    // ...1110). Bit 1 stays set, so the result is TempoConfig(900, 60).
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated name overwrites the earlier value, an unknown name is skipped, and an explicit
      // null throws.
      when (reader.selectName(options)) {
        0 -> {
          tempoTimeoutPeriod = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("tempoTimeoutPeriod", "tempoTimeoutPeriod", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          tempoUpdateInterval = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("tempoUpdateInterval", "tempoUpdateInterval", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The lookup takes both Int fields, then the mask Int and the marker type; it must track
    // TempoConfig's constructor parameters.
    @Suppress("UNCHECKED_CAST")
    val localConstructor = constructorRef ?:
        TempoConfig::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it
      }
    // The placeholder 0 for an absent field is replaced by its default because that field's mask
    // bit is still set.
    return localConstructor.newInstance(tempoTimeoutPeriod, tempoUpdateInterval, mask0, null)
  }

  /**
   * Both names are always written, and a null value throws unless the adapter is wrapped with
   * nullSafe.
   */
  override fun toJson(writer: JsonWriter, value: TempoConfig?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tempoTimeoutPeriod")
    intAdapter.toJson(writer, value.tempoTimeoutPeriod)
    writer.name("tempoUpdateInterval")
    intAdapter.toJson(writer, value.tempoUpdateInterval)
    writer.endObject()
  }
}
