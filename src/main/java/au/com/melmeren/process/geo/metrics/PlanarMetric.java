/*
 * Measures distances and containment between points, polygons and bounding boxes on a plane, using
 * the PlanarFunctions passed to the superclass as functions. Box distances reduce to
 * point-to-segment distances along the four box edges. distanceBetweenBoxes builds on
 * distanceFromBox, which delegates to distanceToBox. Polygon containment first rejects points
 * outside the polygon's bounding box, then runs an even-odd ray cast.
 */
package au.com.melmeren.process.geo.metrics;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.process.geo.bounder.BoundingBoxCalculator;
import au.com.melmeren.process.geo.functions.PlanarFunctions;

import java.util.List;

/**
 * Simple implementation of GeometryMetric based on a planar geometry.
 */
public final class PlanarMetric extends GeometryMetric<PlanarFunctions> {

    public PlanarMetric() {
        super(new PlanarFunctions());
    }

    @Override
    public double distanceToBox(Point point, BoundingBox box) {
        // A point inside the box is at distance 0. Outside it, the result is the smallest of the
        // four edge distances, walking the edges clockwise from the north-west corner.
        if( boxContains(box, point)){
            return 0;
        }
        Point northWest = box.getNorthWest();
        Point northEast = box.getNorthEast();
        Point southEast = box.getSouthEast();
        Point southWest = box.getSouthWest();
        double min = functions.distanceToSegment(point, northWest, northEast);
        double dist = functions.distanceToSegment(point, northEast, southEast);
        if( dist < min){
            min = dist;
        }
        dist = functions.distanceToSegment(point, southEast, southWest);
        if(dist < min){
            min = dist;
        }
        dist = functions.distanceToSegment(point, southWest, northWest);
        if(dist < min){
            min = dist;
        }
        return min;
    }

    @Override
    public boolean containsPoint(Point p, Polygonal mbr) {
        // LineString has no interior and therefore does not contain a point
        if(mbr instanceof LineString){
            return false;
        }else if(mbr instanceof Polygon){
            Polygon polygon = (Polygon) mbr;
            // A cheap bounding-box rejection before the per-vertex loop. Any Polygonal that is
            // neither LineString nor Polygon falls through to false.
            BoundingBox box = BoundingBoxCalculator.create(functions).getBoundingBox(polygon);
            if(boxContains(box, p) ){
                List<Point> corners = polygon.getVertices();
                int vcount = corners.size();
                boolean oddNodes = false;
                double x = p.getLongitude();
                double y = p.getLatitude();
                // even-odd ray casting test
                int j=vcount-1;
                for(int i=0; i < vcount; i++ ){
                    Point i1 = PlanarFunctions.toPlanarPoint(corners.get(i));
                    Point j1 = PlanarFunctions.toPlanarPoint(corners.get(j));
                    // The first test ensures the two latitudes differ, so the division is never by
                    // zero. The second checks that the edge crosses latitude y at or east of x.
                    // Example with (lon,lat) corners (0,0),(2,0),(2,2),(0,2) and point (1,1): only
                    // the vertical edges cross; 1<=0 fails and 1<=2 passes, giving one toggle, so
                    // the point is inside.
                    if (  ((i1.getLatitude() >= y) != (j1.getLatitude() >= y)) &&   (x <= (j1.getLongitude() - i1.getLongitude()) * (y - i1.getLatitude()) / (j1.getLatitude() - i1.getLatitude()) + i1.getLongitude()) )
                    {
                        oddNodes = !oddNodes;
                    }
                    j=i;
                }
                return oddNodes;
            }
        }
        return false;
    }

    @Override
    public double distanceFromBox(BoundingBox box, Point point) {
        // symetrical
        return distanceToBox(point, box);
    }

    @Override
    public double distanceBetweenBoxes(BoundingBox box1, BoundingBox box2 ) {
        double result = Double.NaN;
        boolean first = true;
        // Overlapping or touching boxes are at distance 0, even when no corner lies in the other box.
        if (box1.getSouthWest().getLatitude() <= box2.getNorthEast().getLatitude()
                && box2.getSouthWest().getLatitude() <= box1.getNorthEast().getLatitude()
                && box1.getSouthWest().getLongitude() <= box2.getNorthEast().getLongitude()
                && box2.getSouthWest().getLongitude() <= box1.getNorthEast().getLongitude()) {
            return 0;
        }
        // Reached only for separated boxes. The result is the smallest distance from any box2
        // corner to box1, and first replaces the NaN seed with the first corner's distance.
        for (Point vertex : box2.getVertices()) {
            double distance = distanceFromBox(box1, vertex);
            // avoid NaN
            if(first || distance < result){
                result = distance;
                first = false;
            }
        }
        assert !Double.isNaN(result);
        return result;
    }
}
