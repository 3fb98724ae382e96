package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * Opening hours of a geofence, one int per weekday (4 to 16). Positioned through buffer and offset.
 */
public final class TimeEntry extends FlatBufferReader {
}
