package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A cooldown group {4: id, 6: seconds}. Positioned through buffer and offset.
 */
public final class StringList extends FlatBufferReader {
}
