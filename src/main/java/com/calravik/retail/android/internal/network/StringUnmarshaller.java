/*
 * Reads a response body fully in 1 KB chunks and decodes it as UTF-8; a null stream gives an empty
 * string.
 */
package com.calravik.retail.android.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringUnmarshaller implements BodyParser {

	public static final StringUnmarshaller instance = new StringUnmarshaller();

	@Override
	public final Object parse(InputStream stream) throws IOException {
		if (stream == null) {
			return "";
		}

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int read;
		final int bytesToRead = 1024;
		final byte[] data = new byte[bytesToRead];

		while ((read = stream.read(data)) >= 0) {
			buffer.write(data, 0, read);
		}

		final String parsedInput = buffer.toString("UTF-8");

		// The stream is closed only after a complete read, so an exception from read leaves it
		// open.
		stream.close();
		return parsedInput;
	}

}
