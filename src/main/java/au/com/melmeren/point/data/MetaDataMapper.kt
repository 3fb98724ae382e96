/*
 * Turns string-to-string metadata maps into JSON and back, using one adapter built once from the
 * shared Moshi instance.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType

class MetaDataMapper {
    private val adapter: JsonAdapter<Map<String, String>>

    init {
        val type: ParameterizedType =
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
        adapter = DataModule.moshi.adapter(type)
    }

    /**
     * Returns null when the JSON is the literal null; malformed JSON throws.
     */
    fun parseMetaData(value: String): Map<String, String>? {
        return adapter.fromJson(value)
    }

    fun metaDataToJson(metaData: Map<String, String>): String {
        return adapter.toJson(metaData)
    }
}
