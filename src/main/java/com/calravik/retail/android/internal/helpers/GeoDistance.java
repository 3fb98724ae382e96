/*
 * Computes great-circle distances in meters between latitude/longitude points.
 */
package com.calravik.retail.android.internal.helpers;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Option;

@SuppressWarnings("WeakerAccess") // Internal class, requires public visibility
public final class GeoDistance {

    /**
     * Returns 0 when there is no previous point, so a first fix adds no distance.
     */
    public static double distanceBetween(GeoPoint point, Option<GeoPoint> previousPoint) {
        if (previousPoint.isDefined()) {
            return haversine(point.latitude, point.longitude,
                    previousPoint.get().latitude, previousPoint.get().longitude);
        }
        return 0d;
    }

    // Haversine distance in meters
    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
        // Scales the central angle c to meters; for example, one degree of latitude gives about
        // 6378137 × π/180 ≈ 111,319 m.
        double r = 6378137.0; // equatorial radius of the earth in meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lng2 - lng1);
        double a =
            Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians, taken from the haversine term a.
        double c = 2 * Math.asin(Math.sqrt(a));
        return c * r;
    }
}
