package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * One campaign (tag) of the sync response. 4: id (long); the other fields (6 to 30) are read by
 * offset in GeofenceStore.
 */
public final class TagEntry extends FlatBufferReader {

    public long getId() {
        int o = getFieldOffset(4);
        return o != 0 ? buffer.getLong(o + offset) : 0L;
    }
}
