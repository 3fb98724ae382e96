package au.com.melmeren.model.geo.json;

import java.util.Map;

/**
 * An object that can be written to and read from a GeoJSON feature: an ID, a geometry and a map
 * of properties.
 */
public interface IGeoJSONFeature {

    String getID();

    IGeoJSONGeometry getGeoJSONGeometry();

    void setGeoJSONGeometry(IGeoJSONGeometry geometry);

    Map<String, Object> getGeoJSONProperties();

    void setGeoJSONProperties(Map<String, Object> properties);
}
