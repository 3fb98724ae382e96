/*
 * Writes values to files as JSON and reads them back through the shared DataModule Moshi instance,
 * taking an explicit Type so generic types resolve.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.DataModule
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

internal object JsonStore {
    fun <T> writeJson(value: T, type: Type, file: File) {
        try {
            val jsonAdapter = DataModule.moshi.adapter<T>(type)
            // use closes the sink even if toJson throws; IOExceptions are only printed, so callers
            // see no failure.
            file.sink().buffer().use { sink ->
                jsonAdapter.toJson(sink, value)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionIgnored")
    fun <T> readJson(file: File, type: Type): T? {
        return try {
            val jsonAdapter = DataModule.moshi.adapter<T>(type)
            // An empty file yields null instead of an end-of-input parse error, and nullSafe maps
            // a JSON null to null.
            file.source().buffer().use { source ->
                val value = if (source.exhausted()) null else jsonAdapter.nullSafe().fromJson(source)
                value
            }
        } catch (e: Exception) {
            // Any failure, including malformed JSON, becomes null.
            e.printStackTrace()
            null
        }
    }
}
