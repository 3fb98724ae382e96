/*
 * Converts RemoteConfig to and from a JSON object with seventeen named fields, passing each value
 * to an adapter obtained from the Moshi instance given at construction. Reading matches each name
 * against a fixed list and records in a bit mask which fields appeared. It then builds the object
 * through a reflectively found constructor that takes the values, the mask and a marker, so fields
 * that are absent take RemoteConfig's declared defaults. Writing always emits all seventeen fields
 * in the same order. The constructor is looked up on the first read and cached for later reads.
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
 * JSON Object to-and-from [RemoteConfig] converter.
 * ```
 *
 */
public class RemoteConfigJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteConfig>() {
  
  /**
   * The name order here fixes three things together: the index selectName returns, the branch
   * number in fromJson and the mask bit each field clears. Inserting a name in the middle shifts
   * all three.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("applicationLoggingEnabled",
      "beaconActivationCoefficient", "beaconActivationDistance", "beaconCooloffCycleSecs",
      "beaconDiscoveyCycleSecs", "beaconReevaluationDistance", "checkoutDistanceAccuracy",
      "checkoutTimeAccuracy", "enableAlarmClock", "filteringEnabled", "heartbeat", "tempo",
      "trackingOnGpsAccuracyThreshold", "triggeringOnGpsAccuracyThreshold",
      "triggeringOnWifiAccuracyThreshold", "useCaseType", "remoteConfigUpdateInterval")

  /**
   * One Boolean adapter serves all three Boolean fields, and the Double and Int adapters below are
   * shared the same way. The name argument is just the first field of that type.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "applicationLoggingEnabled")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "beaconActivationCoefficient")

  private val intAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, emptySet(), "beaconCooloffCycleSecs")

  private val heartBeatConfigAdapter: JsonAdapter<HeartBeatConfig> =
      moshi.adapter(HeartBeatConfig::class.java, emptySet(), "heartbeat")

  private val tempoConfigAdapter: JsonAdapter<TempoConfig> =
      moshi.adapter(TempoConfig::class.java, emptySet(), "tempo")

  private val useCaseTypeAdapter: JsonAdapter<UseCaseType> =
      moshi.adapter(UseCaseType::class.java, emptySet(), "useCaseType")

  /**
   * Holds the cached reflective constructor. It is Volatile so that a value written by one thread
   * is visible to others; concurrent first reads may each perform the lookup, which only repeats
   * work.
   */
  @Volatile
  private var constructorRef: Constructor<RemoteConfig>? = null

  /**
   * The capacity of 34 equals the length of the finished string: 21 characters before the class
   * name, 12 for the name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("RemoteConfig").append(')')
  }

  /**
   * Fields may arrive in any order, a repeated name overwrites the earlier value, and unknown
   * names are skipped. An explicit JSON null for any known field throws with the field name and
   * reader path; it does not fall back to a default.
   */
  override fun fromJson(reader: JsonReader): RemoteConfig {
    // These starting values are placeholders. For a parameter that declares a default, a field
    // that never appears keeps its mask bit set, and the constructor replaces the placeholder with
    // that default.
    var applicationLoggingEnabled: Boolean? = false
    var beaconActivationCoefficient: Double? = 0.0
    var beaconActivationDistance: Double? = 0.0
    var beaconCooloffCycleSecs: Int? = 0
    var beaconDiscoveyCycleSecs: Int? = 0
    var beaconReevaluationDistance: Double? = 0.0
    var checkoutDistanceAccuracy: Double? = 0.0
    var checkoutTimeAccuracy: Double? = 0.0
    var enableAlarmClock: Boolean? = false
    var filteringEnabled: Boolean? = false
    var heartbeat: HeartBeatConfig? = null
    var tempo: TempoConfig? = null
    var trackingOnGpsAccuracyThreshold: Double? = 0.0
    var triggeringOnGpsAccuracyThreshold: Double? = 0.0
    var triggeringOnWifiAccuracyThreshold: Double? = 0.0
    var useCaseType: UseCaseType? = null
    var remoteConfigUpdateInterval: Int? = 0
    // Bit i stands for entry i of options. The mask starts with every bit set, since -1 is all
    // ones, and each successful read clears its bit. For example, if only "tempo" (index 11)
    // arrives, mask0 becomes -1 and 0xfffff7ff, so every bit except bit 11 stays set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matched name's index in options, or -1 for any other name.
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null makes the adapter return null, and the elvis operator turns that into an
          // exception instead of leaving the placeholder.
          applicationLoggingEnabled = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("applicationLoggingEnabled", "applicationLoggingEnabled",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          beaconActivationCoefficient = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("beaconActivationCoefficient",
              "beaconActivationCoefficient", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          beaconActivationDistance = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("beaconActivationDistance", "beaconActivationDistance",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          beaconCooloffCycleSecs = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("beaconCooloffCycleSecs", "beaconCooloffCycleSecs", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          beaconDiscoveyCycleSecs = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("beaconDiscoveyCycleSecs", "beaconDiscoveyCycleSecs",
              reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          beaconReevaluationDistance = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("beaconReevaluationDistance",
              "beaconReevaluationDistance", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          checkoutDistanceAccuracy = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("checkoutDistanceAccuracy", "checkoutDistanceAccuracy",
              reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          checkoutTimeAccuracy = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("checkoutTimeAccuracy", "checkoutTimeAccuracy", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          enableAlarmClock = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("enableAlarmClock", "enableAlarmClock", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          filteringEnabled = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("filteringEnabled", "filteringEnabled", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          heartbeat = heartBeatConfigAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("heartbeat", "heartbeat", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          tempo = tempoConfigAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("tempo", "tempo", reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          trackingOnGpsAccuracyThreshold = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("trackingOnGpsAccuracyThreshold",
              "trackingOnGpsAccuracyThreshold", reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          triggeringOnGpsAccuracyThreshold = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("triggeringOnGpsAccuracyThreshold",
              "triggeringOnGpsAccuracyThreshold", reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          triggeringOnWifiAccuracyThreshold = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("triggeringOnWifiAccuracyThreshold",
              "triggeringOnWifiAccuracyThreshold", reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          useCaseType = useCaseTypeAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("useCaseType", "useCaseType", reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          remoteConfigUpdateInterval = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteConfigUpdateInterval", "remoteConfigUpdateInterval",
              reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value, including nested objects or arrays, leaves the
          // reader at the next name, so unknown keys don't disturb parsing.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace and leaves the reader just after this object.
    reader.endObject()
    // The lookup lists the seventeen field types in constructor order, then an Int for the mask
    // and the marker type; together these select the constructor that applies defaults. The list
    // must match RemoteConfig's parameters exactly, or getDeclaredConstructor throws
    // NoSuchMethodException.
    @Suppress("UNCHECKED_CAST")
    val localConstructor = constructorRef ?:
        RemoteConfig::class.java.getDeclaredConstructor(Boolean::class.java,
        Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
        Double::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, HeartBeatConfig::class.java, TempoConfig::class.java,
        Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
        Double::class.javaPrimitiveType, UseCaseType::class.java, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Caching the constructor skips the reflective lookup on every later call.
        constructorRef = it
      }
    // The arguments follow the lookup order. mask0 tells the constructor which parameters to
    // replace with defaults, and the final null fills the marker slot.
    return localConstructor.newInstance(applicationLoggingEnabled, beaconActivationCoefficient,
        beaconActivationDistance, beaconCooloffCycleSecs, beaconDiscoveyCycleSecs,
        beaconReevaluationDistance, checkoutDistanceAccuracy, checkoutTimeAccuracy, enableAlarmClock,
        filteringEnabled, heartbeat, tempo, trackingOnGpsAccuracyThreshold,
        triggeringOnGpsAccuracyThreshold, triggeringOnWifiAccuracyThreshold, useCaseType,
        remoteConfigUpdateInterval, mask0, null)
  }

  /**
   * Every property is written unconditionally, even when it equals its default. A null value
   * throws, so callers that need null must wrap the adapter with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value: RemoteConfig?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Names and order mirror options, so output read back by fromJson clears every mask bit and no
    // defaults are applied.
    writer.name("applicationLoggingEnabled")
    booleanAdapter.toJson(writer, value.applicationLoggingEnabled)
    writer.name("beaconActivationCoefficient")
    doubleAdapter.toJson(writer, value.beaconActivationCoefficient)
    writer.name("beaconActivationDistance")
    doubleAdapter.toJson(writer, value.beaconActivationDistance)
    writer.name("beaconCooloffCycleSecs")
    intAdapter.toJson(writer, value.beaconCooloffCycleSecs)
    writer.name("beaconDiscoveyCycleSecs")
    intAdapter.toJson(writer, value.beaconDiscoveyCycleSecs)
    writer.name("beaconReevaluationDistance")
    doubleAdapter.toJson(writer, value.beaconReevaluationDistance)
    writer.name("checkoutDistanceAccuracy")
    doubleAdapter.toJson(writer, value.checkoutDistanceAccuracy)
    writer.name("checkoutTimeAccuracy")
    doubleAdapter.toJson(writer, value.checkoutTimeAccuracy)
    writer.name("enableAlarmClock")
    booleanAdapter.toJson(writer, value.enableAlarmClock)
    writer.name("filteringEnabled")
    booleanAdapter.toJson(writer, value.filteringEnabled)
    writer.name("heartbeat")
    heartBeatConfigAdapter.toJson(writer, value.heartbeat)
    writer.name("tempo")
    tempoConfigAdapter.toJson(writer, value.tempo)
    writer.name("trackingOnGpsAccuracyThreshold")
    doubleAdapter.toJson(writer, value.trackingOnGpsAccuracyThreshold)
    writer.name("triggeringOnGpsAccuracyThreshold")
    doubleAdapter.toJson(writer, value.triggeringOnGpsAccuracyThreshold)
    writer.name("triggeringOnWifiAccuracyThreshold")
    doubleAdapter.toJson(writer, value.triggeringOnWifiAccuracyThreshold)
    writer.name("useCaseType")
    // With Moshi's built-in enum adapter, the @Json names on UseCaseType are used, so AUTOMOTIVE
    // is written as "Automotive".
    useCaseTypeAdapter.toJson(writer, value.useCaseType)
    writer.name("remoteConfigUpdateInterval")
    intAdapter.toJson(writer, value.remoteConfigUpdateInterval)
    writer.endObject()
  }
}
