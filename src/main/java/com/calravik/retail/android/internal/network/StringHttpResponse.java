/*
 * An HttpResponse with a String body, built by HttpClient.requestString from the raw result's
 * status, body and headers.
 */
package com.calravik.retail.android.internal.network;

import java.util.List;
import java.util.Map;

public final class StringHttpResponse extends HttpResponse<String> {
  public StringHttpResponse(
      final int statusCode, final String body, final Map<String, List<String>> headers) {
    super(statusCode, body, headers);
  }
}
