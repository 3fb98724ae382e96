package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * One geofence (notification) of a geohash. 4: tag id (long), 6: geofence id (string), 8: region
 * label (string), 10: radius (int, -1 when absent), 12: beacon major (int), 14: beacon minor
 * (int), 16: centre (struct of two floats), 18: beacon UUID (string), 20: opening hours (table),
 * 22: custom fields (vector), 24: polygon points (vector of structs of three floats), 28: trigger
 * properties (vector).
 */
public final class GeofenceEntry extends FlatBufferReader {

    public long getTagId() {
        int o = getFieldOffset(4);
        return o != 0 ? buffer.getLong(o + offset) : 0L;
    }

    public String getNotificationKey() {
        int o = getFieldOffset(6);
        return o != 0 ? readString(o + offset) : null;
    }

    public int getRadius() {
        int o = getFieldOffset(10);
        return o != 0 ? buffer.getInt(o + offset) : -1;
    }

    public String getKey() {
        int o = getFieldOffset(18);
        return o != 0 ? readString(o + offset) : null;
    }

    public int getPolygonCount() {
        int o = getFieldOffset(24);
        return o != 0 ? getVectorLength(o) : 0;
    }
}
