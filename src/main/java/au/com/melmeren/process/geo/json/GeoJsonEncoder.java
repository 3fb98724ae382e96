package au.com.melmeren.process.geo.json;

import au.com.melmeren.process.notation.DefaultNotation;
import au.com.melmeren.process.notation.Notation;

import java.util.EnumSet;
import java.util.List;

/**
 * Class to encode coordinates to GeoJson notation.
 * <p/>
 * GeoJSON is a format for encoding a variety of geographic data structures.
 * GeoJSON supports the following geometry types: Point, LineString, Polygon,
 * MultiPoint, MultiLineString, MultiPolygon, and GeometryCollection. Features
 * in GeoJSON contain a Geometry object and additional properties, and a
 * FeatureCollection represents a list of Features.
 * <p/>
 */
public final class GeoJsonEncoder {

    private final Notation notation;

    private static EnumSet<GeoJsonType> geometryTypes = EnumSet.of(GeoJsonType.Point, GeoJsonType.MultiPoint,
            GeoJsonType.LineString, GeoJsonType.MultiLineString, GeoJsonType.Polygon,
            GeoJsonType.MultiPolygon, GeoJsonType.GeometryCollection);

    /**
     * Create a new GeoJsonEncoder using default notation.
     */
    public GeoJsonEncoder() {
        // DefaultNotation makes the produced coordinate lists plain ArrayLists.
        this(new DefaultNotation());
    }

    /**
     * Get notation used by this encoder.
     *
     * @return the notation used by this encoder
     */
    public Notation getNotation() {
        return notation;
    }

    /**
     * Create a new GeoJsonEncoder using specified notation.
     *
     * @param notation Notation to use.
     */
    public GeoJsonEncoder(Notation notation) {
        this.notation = notation;
    }

    /**
     * Converts a latitude and longitude to a GeoJson coordinate list with correct order. (i.e.
     * longitude, latitude).
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the list with longitude and latitude in the correct order.
     */
    public List<Object> toCoordinate(double latitude, double longitude) {
        // The list type comes from the notation, so callers may receive any List implementation it
        // supplies.
        List<Object> gjcoordinate = notation.newList();
        // GeoJSON puts longitude first. GeoJsonConverter.toPoint relies on this order and reads
        // index 1 as latitude, so swapping these lines breaks round trips.
        gjcoordinate.add(longitude);
        gjcoordinate.add(latitude);
        return gjcoordinate;
    }

    /**
     * Enumeration of GeoJSON types.
     */
    public enum GeoJsonType {
        /**
         * The constant names spell the GeoJSON type strings exactly, including their case.
         */
        Feature, FeatureCollection, Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, GeometryCollection
    }

}
