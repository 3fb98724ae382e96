/*
 * Reads a whole response body into memory and hands the bytes to BufferDecoder, returning the
 * resulting FlatBufferReader as the parsed body; an empty body is rejected.
 */
package com.calravik.retail.android.internal.binary;

import com.calravik.retail.android.internal.decoding.BufferDecoder;
import com.calravik.retail.android.internal.network.BodyParser;
import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class FlatBufferUnmarshaller implements BodyParser {

	public static final FlatBufferUnmarshaller INSTANCE = new FlatBufferUnmarshaller();

	@Override
	public Object parse(InputStream stream) throws IOException {
		// available() only sizes the first buffer; the loop below still reads until end of stream,
		// and the stream is not closed here.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(stream.available());
		int read;
		final byte[] data = new byte[5 * 1024];

		while ((read = stream.read(data)) >= 0) {
			buffer.write(data, 0, read);
		}

		final int size = buffer.size();
		// Zero bytes would give the decoder nothing to read, so an empty stream fails with
		// IllegalStateException before decoding.
		if (size <= 0) {
			throw new IllegalStateException("stream is empty");
		}
		final ByteBuffer parsedInput = ByteBuffer.wrap(buffer.toByteArray());

		// Parse ByteArray
		final FlatBufferReader reader = BufferDecoder.decode(parsedInput);
		// Fails fast when the decoded message has no backing buffer
		reader.buffer.capacity();
		return reader;
	}

}
