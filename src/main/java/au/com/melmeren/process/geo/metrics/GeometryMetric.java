package au.com.melmeren.process.geo.metrics;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.process.geo.functions.GeoFunction;

import java.util.Collections;
import java.util.List;

/**
 * Measures distances and tests containment and intersection between geometries (points, circles,
 * bounding boxes, polygons and line strings), using the given geometric functions. Distances are
 * in the unit of those functions, and two geometries that touch or overlap are 0 apart.
 *
 * @param <F> the geometric functions the measures rest on
 */
public abstract class GeometryMetric<F extends GeoFunction> {

    protected final F functions;

    public GeometryMetric(F functions) {
        this.functions = functions;
    }

    /**
     * Distance from a point to a box, 0 when the point is inside.
     */
    public abstract double distanceToBox(Point point, BoundingBox box);

    /**
     * Whether the polygonal shape contains the point.
     */
    public abstract boolean containsPoint(Point p, Polygonal mbr);

    public abstract double distanceFromBox(BoundingBox box, Point point);

    public abstract double distanceBetweenBoxes(BoundingBox box1, BoundingBox box2);

    /**
     * Whether the point lies inside the box or on its edge. A box whose west edge lies east of
     * its east edge crosses the 180th meridian.
     */
    protected boolean boxContains(BoundingBox box, Point p) {
        double latitude = p.getLatitude();
        double longitude = p.getLongitude();
        if (latitude < box.getSouth() || latitude > box.getNorth()) {
            return false;
        }
        if (box.getWest() <= box.getEast()) {
            return longitude >= box.getWest() && longitude <= box.getEast();
        }
        return longitude >= box.getWest() || longitude <= box.getEast();
    }

    /**
     * Smallest distance between the two geometries, 0 when they touch or overlap.
     */
    public double distance(Geometry a, Geometry b) {
        if (a instanceof Circle) {
            Circle circle = (Circle) a;
            return Math.max(0, distance(circle.getCenter(), b) - circle.getRadius());
        }
        if (b instanceof Circle) {
            return distance(b, a);
        }
        if (a instanceof Point) {
            return pointDistance((Point) a, b);
        }
        if (b instanceof Point) {
            return pointDistance((Point) b, a);
        }
        if (intersects(a, b)) {
            return 0;
        }
        // Shapes that do not meet are nearest at a vertex of one of them.
        double result = Double.MAX_VALUE;
        for (Point vertex : vertices(a)) {
            result = Math.min(result, distanceToOutline(vertex, b));
        }
        for (Point vertex : vertices(b)) {
            result = Math.min(result, distanceToOutline(vertex, a));
        }
        return result;
    }

    /**
     * Whether the container holds the whole of the other geometry. A line string holds only
     * points lying on it.
     */
    public boolean contains(Geometry container, Geometry geometry) {
        if (geometry instanceof Circle) {
            Circle circle = (Circle) geometry;
            if (container instanceof Circle) {
                Circle outer = (Circle) container;
                return functions.distance(outer.getCenter(), circle.getCenter()) + circle.getRadius() <= outer.getRadius();
            }
            if (!isArea(container) || !contains(container, circle.getCenter())) {
                return false;
            }
            return distanceToOutline(circle.getCenter(), container) >= circle.getRadius();
        }
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            if (container instanceof Circle) {
                Circle circle = (Circle) container;
                return functions.distance(circle.getCenter(), point) <= circle.getRadius();
            }
            if (container instanceof BoundingBox) {
                return boxContains((BoundingBox) container, point);
            }
            if (container instanceof LineString || container instanceof Point) {
                return pointDistance(point, container) == 0;
            }
            if (container instanceof Polygonal) {
                return containsPoint(point, (Polygonal) container);
            }
            return false;
        }
        // A shape made of vertices is held when all its vertices are held.
        List<Point> points = vertices(geometry);
        if (points.isEmpty()) {
            return false;
        }
        for (Point vertex : points) {
            if (!contains(container, vertex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the two geometries touch or overlap.
     */
    public boolean intersects(Geometry a, Geometry b) {
        if (a instanceof Circle || b instanceof Circle || a instanceof Point || b instanceof Point) {
            return distance(a, b) == 0;
        }
        // Two shapes made of vertices meet when their outlines cross or one lies inside the other.
        List<Point> va = vertices(a);
        List<Point> vb = vertices(b);
        boolean closedA = isArea(a);
        boolean closedB = isArea(b);
        for (int i = 0; i < segmentCount(va, closedA); i++) {
            Point a1 = va.get(i);
            Point a2 = va.get((i + 1) % va.size());
            for (int j = 0; j < segmentCount(vb, closedB); j++) {
                if (functions.intersection(a1, a2, vb.get(j), vb.get((j + 1) % vb.size())) != null) {
                    return true;
                }
            }
        }
        if (closedB && !va.isEmpty() && contains(b, va.get(0))) {
            return true;
        }
        return closedA && !vb.isEmpty() && contains(a, vb.get(0));
    }

    /**
     * Distance from a point to a geometry, 0 when the point is on or inside it.
     */
    private double pointDistance(Point point, Geometry geometry) {
        if (geometry instanceof Point) {
            return functions.distance(point, (Point) geometry);
        }
        if (geometry instanceof Circle) {
            Circle circle = (Circle) geometry;
            return Math.max(0, functions.distance(point, circle.getCenter()) - circle.getRadius());
        }
        if (geometry instanceof BoundingBox) {
            return distanceToBox(point, (BoundingBox) geometry);
        }
        if (isArea(geometry) && contains(geometry, point)) {
            return 0;
        }
        return distanceToOutline(point, geometry);
    }

    /**
     * Distance from a point to the edges of a shape, whether the point is inside or not.
     */
    private double distanceToOutline(Point point, Geometry geometry) {
        if (geometry instanceof Circle) {
            Circle circle = (Circle) geometry;
            return Math.abs(functions.distance(point, circle.getCenter()) - circle.getRadius());
        }
        List<Point> points = vertices(geometry);
        if (points.size() == 1) {
            return functions.distance(point, points.get(0));
        }
        boolean closed = isArea(geometry);
        double result = Double.MAX_VALUE;
        for (int i = 0; i < segmentCount(points, closed); i++) {
            result = Math.min(result, functions.distanceToSegment(point, points.get(i), points.get((i + 1) % points.size())));
        }
        return result;
    }

    /**
     * Polygons and boxes have an inside; points, circles' outlines and line strings do not count
     * here.
     */
    private static boolean isArea(Geometry geometry) {
        return geometry instanceof BoundingBox || (geometry instanceof Polygonal && !(geometry instanceof LineString));
    }

    private static List<Point> vertices(Geometry geometry) {
        if (geometry instanceof BoundingBox) {
            return ((BoundingBox) geometry).getVertices();
        }
        if (geometry instanceof Polygonal) {
            return ((Polygonal) geometry).getVertices();
        }
        if (geometry instanceof Point) {
            return Collections.singletonList((Point) geometry);
        }
        return Collections.emptyList();
    }

    /**
     * A closed ring of n vertices has n edges, an open line n - 1.
     */
    private static int segmentCount(List<Point> points, boolean closed) {
        if (points.size() < 2) {
            return 0;
        }
        return closed ? points.size() : points.size() - 1;
    }
}
