package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.process.geo.functions.GeoFunction;

/**
 * The box of a polygonal shape spans the smallest and largest latitude and longitude of its
 * vertices. The box is cached on the shape, which clears it when its vertices are replaced. A
 * shape without vertices has no box and gives null.
 */
final class PolygonBoundingBoxCalculator {

    private final GeoFunction geoFunctions;

    PolygonBoundingBoxCalculator(GeoFunction geoFunctions) {
        this.geoFunctions = geoFunctions;
    }

    BoundingBox getBoundingBox(Polygonal polygonal) {
        BoundingBox cached = polygonal.getBoundingBox();
        if (cached != null) {
            return cached;
        }
        if (polygonal.getVerticesSize() == 0) {
            return null;
        }
        double north = -Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        double south = Double.MAX_VALUE;
        double west = Double.MAX_VALUE;
        for (Point vertex : polygonal.getVertices()) {
            north = Math.max(north, vertex.getLatitude());
            south = Math.min(south, vertex.getLatitude());
            east = Math.max(east, vertex.getLongitude());
            west = Math.min(west, vertex.getLongitude());
        }
        BoundingBox box = new BoundingBox(north, east, south, west);
        polygonal.setCachedBoundingBox(box);
        return box;
    }
}
