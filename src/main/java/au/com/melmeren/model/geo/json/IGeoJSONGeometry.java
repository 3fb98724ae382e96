package au.com.melmeren.model.geo.json;

import au.com.melmeren.process.geo.json.GeoJsonConverter;
import au.com.melmeren.process.geo.json.GeoJsonEncoder;

import java.util.List;
import java.util.Map;

/**
 * A geometry that can be written to and read from a GeoJSON geometry object. Shapes GeoJSON
 * cannot express, such as a circle, put what is needed to rebuild them into the metadata.
 */
public interface IGeoJSONGeometry {

    GeoJsonEncoder.GeoJsonType getGeoJSONType();

    List<Object> getGeoJSONCoordinates(GeoJsonConverter geoConverter);

    void setGeoJSONCoordinates(List<Object> coordinates);

    Map<String, Object> getGeoJSONMetadata(GeoJsonConverter geoConverter);

    void setGeoJSONMetadata(Map<String, Object> metadata);
}
