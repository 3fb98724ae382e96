/*
 * GeoPoint that also carries a float accuracy, which takes part in equality, hashing and the
 * string form.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.di.StringBuilders;

public final class GeoPointWithAccuracy extends GeoPoint {
    public final float accuracy;

    public GeoPointWithAccuracy(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The coordinates must match first, then accuracy is compared with Float.compare.
        if (!super.equals(o)) return false;

        GeoPointWithAccuracy location = (GeoPointWithAccuracy) o;

        return Float.compare(location.accuracy, accuracy) == 0;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // As with the coordinates, both float zeros hash to 0.
        result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = StringBuilders.newStringBuilder("LocationWithAccuracy{");
        sb.append("latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", accuracy=").append(accuracy);
        sb.append('}');
        return sb.toString();
    }
}
