package au.com.melmeren.process.geo.functions;

import au.com.melmeren.model.geo.Point;

/**
 * Geometric functions on a flat approximation of the earth. Around each reference point,
 * latitude and longitude differences are scaled to meters on a sphere of radius 6371000 m, with
 * longitude shrunk by the cosine of the latitude. Distances are in meters. This is accurate for
 * the short distances between a device and nearby fences.
 */
public final class PlanarFunctions extends GeoFunction {

    private static final double EARTH_RADIUS = 6371000d;

    /**
     * Brings a point into the plane used for planar tests: the latitude is kept and the longitude
     * is wrapped into -180..180, so 190 becomes -170. Coordinates stay in degrees.
     */
    public static Point toPlanarPoint(Point point) {
        double longitude = point.getLongitude() % 360.0;
        if (longitude > 180.0) {
            longitude -= 360.0;
        } else if (longitude < -180.0) {
            longitude += 360.0;
        }
        return new Point(point.getLatitude(), longitude);
    }

    /**
     * East offset in meters of the point from the origin, measured at the origin's latitude.
     */
    private static double eastMeters(Point origin, Point point) {
        double dLon = toPlanarPoint(new Point(0, point.getLongitude() - origin.getLongitude())).getLongitude();
        return Math.toRadians(dLon) * Math.cos(Math.toRadians(origin.getLatitude())) * EARTH_RADIUS;
    }

    /**
     * North offset in meters of the point from the origin.
     */
    private static double northMeters(Point origin, Point point) {
        return Math.toRadians(point.getLatitude() - origin.getLatitude()) * EARTH_RADIUS;
    }

    @Override
    public double distance(Point p1, Point p2) {
        // Measured at the middle latitude, so the result does not depend on the order of the
        // points.
        Point middle = new Point((p1.getLatitude() + p2.getLatitude()) / 2, p1.getLongitude());
        double dx = eastMeters(middle, p2);
        double dy = northMeters(p1, p2);
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public double distanceToSegment(Point p, Point p1, Point p2) {
        // Works in meters around p, so p is the origin.
        double x1 = eastMeters(p, p1);
        double y1 = northMeters(p, p1);
        double x2 = eastMeters(p, p2);
        double y2 = northMeters(p, p2);
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = dx * dx + dy * dy;
        // t is the position of the foot of the perpendicular: below 0 it lies before the segment,
        // above 1 after it.
        double t = lengthSquared == 0 ? 0 : -(x1 * dx + y1 * dy) / lengthSquared;
        SegmentPosition position = t <= 0 ? SegmentPosition.BeforeSegment
                : (t >= 1 ? SegmentPosition.AfterSegment : SegmentPosition.Perpendicular);
        switch (position) {
            case BeforeSegment:
                return Math.sqrt(x1 * x1 + y1 * y1);
            case AfterSegment:
                return Math.sqrt(x2 * x2 + y2 * y2);
            default:
                double fx = x1 + t * dx;
                double fy = y1 + t * dy;
                return Math.sqrt(fx * fx + fy * fy);
        }
    }

    @Override
    public Point offset(Point p, double brgDeg, double distance) {
        double bearing = Math.toRadians(brgDeg);
        return p.getPointAtMetersOffset((float) (distance * Math.sin(bearing)), (float) (distance * Math.cos(bearing)));
    }

    /**
     * Intersection of the two segments, in degrees. Segments that do not cross, or that are
     * parallel, give null. Touching at an end point counts as crossing.
     */
    @Override
    public Point intersection(Point path1From, Point path1To, Point path2From, Point path2To) {
        Point a = toPlanarPoint(path1From);
        Point b = toPlanarPoint(path1To);
        Point c = toPlanarPoint(path2From);
        Point d = toPlanarPoint(path2To);
        double rx = b.getLongitude() - a.getLongitude();
        double ry = b.getLatitude() - a.getLatitude();
        double sx = d.getLongitude() - c.getLongitude();
        double sy = d.getLatitude() - c.getLatitude();
        double denominator = rx * sy - ry * sx;
        if (denominator == 0) {
            return null;
        }
        double qx = c.getLongitude() - a.getLongitude();
        double qy = c.getLatitude() - a.getLatitude();
        double t = (qx * sy - qy * sx) / denominator;
        double u = (qx * ry - qy * rx) / denominator;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point(a.getLatitude() + t * ry, a.getLongitude() + t * rx);
    }
}
