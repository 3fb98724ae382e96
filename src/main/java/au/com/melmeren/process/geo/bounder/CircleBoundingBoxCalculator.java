package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.process.geo.functions.GeoFunction;

/**
 * The box of a circle reaches one radius north, east, south and west of the center, offset with
 * the given functions.
 */
final class CircleBoundingBoxCalculator {

    private final GeoFunction geoFunctions;

    CircleBoundingBoxCalculator(GeoFunction geoFunctions) {
        this.geoFunctions = geoFunctions;
    }

    BoundingBox getBoundingBox(Circle circle) {
        Point center = circle.getCenter();
        double radius = circle.getRadius();
        double north = geoFunctions.offset(center, 0, radius).getLatitude();
        double east = geoFunctions.offset(center, 90, radius).getLongitude();
        double south = geoFunctions.offset(center, 180, radius).getLatitude();
        double west = geoFunctions.offset(center, 270, radius).getLongitude();
        return new BoundingBox(north, east, south, west);
    }
}
