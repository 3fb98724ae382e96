package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * The centre of a geofence (struct of latitude and longitude floats). Positioned through buffer and offset.
 */
public final class PolygonEntry extends FlatBufferReader {
}
