/*
 * Reads and writes AppInfo as a JSON object keyed by its property names, reusing String, nullable
 * String and Map<String, String> adapters obtained once from Moshi. fromJson collects each field
 * into a local and records in a bitmask which defaulted parameters were absent. It then builds the
 * object through AppInfo's default-argument constructor, which is found by reflection and cached.
 * toJson writes all seven fields in declaration order, passing null values to the nullable
 * adapter.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AppInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AppInfo>() {
    /**
     * selectName returns the position of a name in this list, so this order must match the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("customerApplicationId",
	        "appBuildVersion", "customEventMetaData", "minSdkVersion", "compileSdkVersion",
	        "targetSdkVersion", "sdkVersion")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "customerApplicationId")

    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter<Map<String, String>>(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            String::class.java), emptySet(), "customEventMetaData")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "minSdkVersion")

	/**
	 * Caches the reflective constructor; concurrent first calls may each look it up, and whichever
	 * result is stored last is reused.
	 */
	@Volatile
	private var constructorRef: Constructor<AppInfo>? = null

	@Suppress("UNCHECKED_CAST")
	override fun fromJson(reader: JsonReader): AppInfo {
		reader.beginObject()
		var customerApplicationId: String? = null
		var appBuildVersion: String? = null
		var customEventMetaData: Map<String, String>? = null
		var minSdkVersion: String? = null
		var compileSdkVersion: String? = null
		var targetSdkVersion: String? = null
		var sdkVersion: String? = null
		// Each set bit tells the default constructor to use the default for that parameter; only
		// bit 6 (sdkVersion) is ever cleared.
		var mask0 = -1
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				-1 -> {
					// Unknown names and their values are skipped rather than rejected.
					reader.skipName()
					reader.skipValue()
				}
				0 -> {
					// An explicit JSON null for a required field throws here, while an absent
					// required field throws later through missingProperty.
					customerApplicationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customerApplicationId", "customerApplicationId", reader)
				}
				1 -> {
					appBuildVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appBuildVersion", "appBuildVersion", reader)
				}
				2 -> {
					customEventMetaData = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customEventMetaData", "customEventMetaData", reader)
				}
				3 -> {
					minSdkVersion = nullableStringAdapter.fromJson(reader)
				}
				4 -> {
					compileSdkVersion = nullableStringAdapter.fromJson(reader)
				}
				5 -> {
					targetSdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targetSdkVersion", "targetSdkVersion", reader)
				}
				6 -> {
					sdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkVersion", "sdkVersion", reader)
					// Clearing bit 6: -1 and 0x40.inv() gives 0xFFFFFFBF, so the sdkVersion read
					// from JSON is used instead of the default.
					mask0 = mask0 and 0x0000_0040.inv()
				}
			}
		}
		reader.endObject()
		// The signature lists the seven properties plus the int mask and a marker, matching the
		// synthetic constructor Kotlin emits for default arguments.
		val localConstructor: Constructor<AppInfo> = constructorRef ?: AppInfo::class.java.getDeclaredConstructor(String::class.java,
				String::class.java,
				Map::class.java,
				String::class.java,
				String::class.java,
				String::class.java,
				String::class.java,
				Int::class.javaPrimitiveType,
				Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
		// When sdkVersion was absent it is passed as null with its mask bit still set, so AppInfo
		// gets its default value.
		return localConstructor.newInstance(
				customerApplicationId ?: throw Util.missingProperty("customerApplicationId", "customerApplicationId", reader),
				appBuildVersion ?: throw Util.missingProperty("appBuildVersion", "appBuildVersion", reader),
				customEventMetaData ?: throw Util.missingProperty("customEventMetaData", "customEventMetaData", reader),
				minSdkVersion,
				compileSdkVersion,
				targetSdkVersion ?: throw Util.missingProperty("targetSdkVersion", "targetSdkVersion", reader),
				sdkVersion,
				mask0,
				/* DefaultConstructorMarker */ null)
	}

    override fun toJson(writer: JsonWriter, value: AppInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("customerApplicationId")
        stringAdapter.toJson(writer, value.customerApplicationId)
        writer.name("appBuildVersion")
        stringAdapter.toJson(writer, value.appBuildVersion)
        writer.name("customEventMetaData")
        mapOfStringStringAdapter.toJson(writer, value.customEventMetaData)
        writer.name("minSdkVersion")
        nullableStringAdapter.toJson(writer, value.minSdkVersion)
        writer.name("compileSdkVersion")
        nullableStringAdapter.toJson(writer, value.compileSdkVersion)
        writer.name("targetSdkVersion")
        stringAdapter.toJson(writer, value.targetSdkVersion)
        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value.sdkVersion)
        writer.endObject()
    }

    override fun toString(): String = buildString(29) {
		append("GeneratedJsonAdapter(").append("AppInfo").append(')')
	}
}
