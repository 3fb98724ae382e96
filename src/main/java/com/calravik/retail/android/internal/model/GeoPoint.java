/*
 * Latitude/longitude pair compared by exact bit-level double comparison, with a matching hash and
 * a readable string form. A subclass adds accuracy.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.di.StringBuilders;

public class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a GeoPoint is never equal to a GeoPointWithAccuracy, even with
        // the same coordinates.
        if (o == null || getClass() != o.getClass()) return false;

        GeoPoint location = (GeoPoint) o;

        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN, unlike ==.
        if (Double.compare(location.latitude, latitude) != 0) return false;
        return Double.compare(location.longitude, longitude) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // In Java, -0.0 != +0.0 is false, so both zeros hash to 0L. This is consistent: unequal
        // points may share a hash, but equal points always do.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        // Folds the 64 bits into 32 by XOR-ing the high half onto the low half.
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = StringBuilders.newStringBuilder("Location{");
        sb.append("latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append('}');
        return sb.toString();
    }
}
