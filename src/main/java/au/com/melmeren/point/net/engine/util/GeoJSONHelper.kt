package au.com.melmeren.point.net.engine.util

import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJsonConverter
import org.json.JSONObject

/**
 * Writes a fence geometry as a GeoJSON Feature, for the log. The zone's id and name go into the
 * feature's properties, together with any metadata the geometry needs to be rebuilt (a circle's
 * radius, for example).
 */
object GeoJSONHelper {

    @JvmStatic
    fun toGeoJson(geometry: Geometry?, zoneId: String?, zoneName: String?): String {
        val feature = JSONObject()
        feature.put("type", "Feature")
        val properties = JSONObject()
        properties.put("zoneId", zoneId)
        properties.put("zoneName", zoneName)
        if (geometry is IGeoJSONGeometry) {
            val converter = GeoJsonConverter()
            val geoJsonGeometry = JSONObject()
            geoJsonGeometry.put("type", geometry.geoJSONType.name)
            geoJsonGeometry.put("coordinates", JSONObject.wrap(geometry.getGeoJSONCoordinates(converter)))
            feature.put("geometry", geoJsonGeometry)
            geometry.getGeoJSONMetadata(converter)?.forEach { (key, value) ->
                properties.put(key, JSONObject.wrap(value))
            }
        } else {
            feature.put("geometry", JSONObject.NULL)
        }
        feature.put("properties", properties)
        return feature.toString()
    }
}
