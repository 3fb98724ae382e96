package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.process.geo.functions.GeoFunction;

/**
 * The box of a point has both corners on the point. The corners are copies, so changing the box
 * leaves the point unchanged.
 */
final class PointBoundingBoxCalculator {

    private final GeoFunction geoFunctions;

    PointBoundingBoxCalculator(GeoFunction geoFunctions) {
        this.geoFunctions = geoFunctions;
    }

    BoundingBox getBoundingBox(Point point) {
        return new BoundingBox(point.getLatitude(), point.getLongitude(), point.getLatitude(), point.getLongitude());
    }
}
