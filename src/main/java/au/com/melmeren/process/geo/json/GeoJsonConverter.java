package au.com.melmeren.process.geo.json;

import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between model geometry and GeoJson geometry
 *
 */
public final class GeoJsonConverter {

    private static String metadataKey = "%metadata";
    private static String geometryClassKey = "geometryClass";

    private final GeoJsonEncoder encoder;

    /**
     * Only Polygon and Point are registered, so a lookup for any other type yields null.
     */
    private static Map<GeoJsonEncoder.GeoJsonType, Class<? extends IGeoJSONGeometry>> geometryClasses =
            new HashMap<>();

    static {
        geometryClasses.put(GeoJsonEncoder.GeoJsonType.Polygon, Polygon.class);
        geometryClasses.put(GeoJsonEncoder.GeoJsonType.Point, Point.class);
    }

    /**
     * Create a new GeoJsonConverter using default GeoJsonEncoder.
     */
    public GeoJsonConverter() {
        this(new GeoJsonEncoder());
    }

    /**
     * Converts GeoJson coordinate input to point.
     *
     * @param coordinate the GeoJson coordinate list
     * @return the converted point
     */
    public static Point toPoint(List<Object> coordinate) {
        // The assert only runs with -ea. Without it, a one-element list throws
        // IndexOutOfBoundsException and any elements past the second are ignored.
        assert coordinate.size() == 2;
        // Index 1 is latitude and index 0 is longitude. For example, [10.0, 20.0] becomes latitude
        // 20.0, longitude 10.0. Values are parsed through toString, so Numbers and numeric Strings
        // both work, and anything else throws NumberFormatException.
        return new Point(new Double(coordinate.get(1).toString()), new Double(coordinate.get(0).toString()));
    }

    /**
     * Convert GeoJson coordinates to list of points.
     *
     * @param coordinates The GeoJson list
     * @return the converted list of points
     */
    public static List<Point> toPoints(List<Object> coordinates) {
        List<Point> points = new ArrayList<Point>();
        for (Object coordinateObject : coordinates) {
            // With assertions off, a non-list element fails at the cast below with
            // ClassCastException.
            assert coordinateObject instanceof List;
            @SuppressWarnings("unchecked")
            List<Object> coordinate = (List<Object>) coordinateObject;
            assert coordinate.size() == 2;
            points.add(toPoint(coordinate));
        }
        return points;
    }

    /**
     * Converts points to GeoJSon coordinates.
     *
     * @param points the points
     * @return the converted GeoJson coordinates
     */
    public List<Object> toCoordinates(List<Point> points) {
        // The outer list comes from the encoder's notation. Each element is the longitude-first
        // pair from pointToCoordinate.
        List<Object> coordinates = encoder.getNotation().newList();
        for (Point point : points)
            coordinates.add(pointToCoordinate(point));
        return coordinates;
    }


    /**
     * Creates a GeoJsonConverter that uses the specified encoder.
     *
     * @param encoder The GeoJsonEncoder to use
     */
    public GeoJsonConverter(GeoJsonEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Get the GeoJsonEncoder used by this converter
     *
     * @return encoder the GeoJsonEncoder
     */
    public GeoJsonEncoder getEncoder() {
        return encoder;
    }

    /**
     * Converts point to a GeoJSon coordinate.
     *
     * @param point the point
     * @return the converted GeoJson coordinates
     */
    public List<Object> pointToCoordinate(Point point) {
        return encoder.toCoordinate(point.getLatitude(), point.getLongitude());
    }

}
