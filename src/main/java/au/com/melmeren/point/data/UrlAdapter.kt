/*
 * Moshi adapter methods that write a URL as its string form and parse that string back into a URL.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.net.URL

object UrlAdapter {
    @FromJson
    fun fromJson(value: String): URL {
        // Malformed strings throw MalformedURLException.
        return URL(value)
    }

    @ToJson
    fun toJson(url: URL): String {
        return url.toString()
    }
}
