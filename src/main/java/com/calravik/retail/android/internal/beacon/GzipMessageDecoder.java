/*
 * Decodes a Base64 string and gunzips the result, returning the uncompressed bytes, or null when
 * the decoded data is four bytes or fewer.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GzipMessageDecoder {
  public static byte[] decode(Context context, String base64Content) throws IOException {
    final byte[] decoded64 = Base64.decode(base64Content, Base64.DEFAULT);

    if (decoded64.length > 4) {
      final ByteArrayOutputStream jsonBuffer = new ByteArrayOutputStream();

      // The GZIPInputStream constructor reads the gzip header, so data without a valid header
      // throws IOException here, before the try block.
      final GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(decoded64));
      try {
        final byte[] innerBuffer = new byte[1024];
        int read;

        while ((read = gzipIn.read(innerBuffer)) != -1) {
          jsonBuffer.write(innerBuffer, 0, read);
        }
      } finally { // still need to close even if exception is thrown, to free memory
        try {
          gzipIn.close();
        } catch (final IOException e) {
          PlotLogger.logError(context, "MessageMarshaller", "Failed to close stream", e);
        }
      }

      return jsonBuffer.toByteArray();
    }

    return null;
  }
}
