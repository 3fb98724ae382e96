package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A trigger property {4: key, 6: value}. Positioned through buffer and offset.
 */
public final class StringEntry extends FlatBufferReader {
}
