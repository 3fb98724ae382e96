/*
 * Turns an HTTP response stream into a typed body for HttpClient.
 */
package com.calravik.retail.android.internal.network;

import java.io.IOException;
import java.io.InputStream;

public interface BodyParser<T> {
  T parse(final InputStream inputStream) throws IOException;
}
