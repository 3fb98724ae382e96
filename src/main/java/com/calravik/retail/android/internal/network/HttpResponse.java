/*
 * Holds the status code, parsed body and header fields of one response, all fixed at construction.
 */
package com.calravik.retail.android.internal.network;

import java.util.List;
import java.util.Map;

public class HttpResponse<T> {
  public final int statusCode;
  public final T body;
  public final Map<String, List<String>> headers;

  public HttpResponse(final int statusCode, final T body, final Map<String, List<String>> headers) {
    this.statusCode = statusCode;
    this.body = body;
    this.headers = headers;
  }
}
