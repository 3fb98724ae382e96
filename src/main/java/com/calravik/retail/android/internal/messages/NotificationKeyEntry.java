package com.calravik.retail.android.internal.messages;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

/**
 * A custom region field {4: name, 6: value}. Positioned through buffer and offset.
 */
public final class NotificationKeyEntry extends FlatBufferReader {
}
