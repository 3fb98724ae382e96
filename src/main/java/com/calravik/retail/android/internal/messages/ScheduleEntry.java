package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A campaign timespan {4: start, 6: end}, both longs. Positioned through buffer and offset.
 */
public final class ScheduleEntry extends FlatBufferReader {
}
