package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * One geohash of the sync response: 4: value (string), 6: version (long), 8: geofences (vector
 * of {@link GeofenceEntry}).
 */
public final class GeohashRecord extends FlatBufferReader {

    public String getValue() {
        int o = getFieldOffset(4);
        return o != 0 ? readString(o + offset) : null;
    }

    public int getGeofenceCount() {
        int o = getFieldOffset(8);
        return o != 0 ? getVectorLength(o) : 0;
    }

    /** Same as {@link #getGeofenceCount()}. */
    public int entriesLength() {
        return getGeofenceCount();
    }

    /** Same as {@link #getGeofenceCount()}. */
    public int count() {
        return getGeofenceCount();
    }

    /** Positions reader on geofence index and returns it. */
    public GeofenceEntry readGeofence(GeofenceEntry reader, int index) {
        int o = getFieldOffset(8);
        reader.offset = resolveOffset(getVectorOffset(o) + index * 4);
        reader.buffer = buffer;
        return reader;
    }
}
