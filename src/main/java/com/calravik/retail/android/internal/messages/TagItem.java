package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A notification to delete {4: campaign server id, 6: geofence id}. Positioned through buffer and offset.
 */
public final class TagItem extends FlatBufferReader {
}
