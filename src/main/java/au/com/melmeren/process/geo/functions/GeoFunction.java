package au.com.melmeren.process.geo.functions;

import au.com.melmeren.lang.Holder;
import au.com.melmeren.model.geo.Point;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Template for geometric functions.  May be based on spherical or planar geometry.
 */
public abstract class GeoFunction {
    private static final Map<Class<? extends GeoFunction>, GeoFunction> instances = new HashMap<>();

    /**
     * Get nearest distance between two points.
     *
     * @param p1 Point 1
     * @param p2 Point 2
     * @return Distance
     */
    public abstract double distance(Point p1, Point p2);

    /**
     * Get nearest distance from p to line segment p1-p2.
     *
     * @param p  The fixed point
     * @param p1 Segment start
     * @param p2 Segment end
     * @return Distance
     */
    public abstract double distanceToSegment(Point p, Point p1, Point p2);

    /**
     * Create a new point located at a specific distance and bearing from a known point.
     *
     * @param p        Origin point
     * @param brgDeg   Bearing, in degrees
     * @param distance Distance from origin
     * @return New point (offset from origin)
     */
    public abstract Point offset(Point p, double brgDeg, double distance);

    /**
     * Get intersection of two paths defined by points.
     *
     * @param path1From Path1 From
     * @param path1To   Path1 To
     * @param path2From Path2 From
     * @param path2To   Path2 To
     * @return the intersection point
     */
    public abstract Point intersection(Point path1From, Point path1To, Point path2From, Point path2To);

    /**
     * Visit all segments in a series of points using the SegmentVisitor provided.  The visitor may end the sequence
     * at any time by setting the termination holder.
     *
     * @param points Points to visit
     * @param sv     SegmentVisitor object acting as the visitor
     * @param closed If true, visit final segment (last-first)
     */
    public void forEachSegment(List<Point> points, SegmentVisitor sv, boolean closed) {

        // The visitor sets this holder to true to stop the walk early.
        Holder<Boolean> terminated = new Holder<>(false);
        Point first = null;
        Point from = null;
        for (Point to : points) {
            // The first point only opens the path, so n points give n-1 segments, plus one closing
            // segment when closed. For example, A,B,C closed visits A-B, B-C, C-A.
            if (first == null) {
                first = to;
            } else { // if not first, send segment
                sv.visit(from, to, terminated);
            }
            // This is checked after every point. Once a visitor terminates, no further segment is
            // sent, including the closing one.
            if (terminated.getValue()) {
                from = to;
                break;
            }
            from = to;
        }
        // An empty list visits nothing. A single point with closed set gets one zero-length visit
        // (A, A).
        if (closed && first != null && from != null && !terminated.getValue()) {
            sv.visit(from, first, terminated);
        }
    }

    /**
     * Interface used for visitors acting on a segment in a sequence of points.
     */
    public interface SegmentVisitor {
        /**
         * Called when the visitor acts on a segment in a sequence of points.
         *
         * @param from        The starting point of the segment.
         * @param to          The end point of the segment.
         * @param termination Set where the visit can stop.
         */
        public void visit(Point from, Point to, Holder<Boolean> termination);
    }

    /**
     * Describes the position of a point in relation to a line segment.
     */
    enum SegmentPosition {
        BeforeSegment, Perpendicular, AfterSegment
    }

}
