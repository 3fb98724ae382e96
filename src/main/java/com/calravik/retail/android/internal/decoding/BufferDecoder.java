package com.calravik.retail.android.internal.decoding;

import com.calravik.retail.android.internal.geohash.GeohashResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens a FlatBuffer sync response: the root table's offset is the first int of the buffer.
 */
public final class BufferDecoder {

    private BufferDecoder() {
    }

    public static GeohashResponse decode(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        GeohashResponse response = new GeohashResponse();
        response.offset = buffer.getInt(buffer.position()) + buffer.position();
        response.buffer = buffer;
        return response;
    }
}
