/*
 * Immutable identity of one iBeacon: a proximity UUID plus major and minor numbers, with an
 * accuracy value carried alongside. Equality and hashing use only uuid, major and minor, so the
 * same beacon seen at different accuracies counts as one element in a set.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.helpers.Preconditions;

import java.util.UUID;

public final class Beacon2 {
    public final UUID uuid;
    public final int major;
    public final int minor;
    public final double accuracy;

    public Beacon2(UUID uuid, int major, int minor, double accuracy) {
        // uuid is checked before use because equals and hashCode call methods on it.
        Preconditions.requireNonNull(uuid);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.accuracy = accuracy;
    }

    @Override
    public boolean equals(Object o) {
        // accuracy is not compared, so two sightings that differ only in accuracy are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Beacon2 that = (Beacon2) o;

        if (major != that.major) return false;
        if (minor != that.minor) return false;
        return uuid.equals(that.uuid);

    }

    @Override
    public int hashCode() {
        // Mixes uuid, major and minor with the factor 31, matching the fields that equals
        // compares.
        int result = uuid.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = StringBuilders.newStringBuilder("IBeacon{");
        sb.append("uuid=").append(uuid);
        sb.append(", majorId=").append(major);
        sb.append(", minorId=").append(minor);
        sb.append('}');
        return sb.toString();
    }
}
