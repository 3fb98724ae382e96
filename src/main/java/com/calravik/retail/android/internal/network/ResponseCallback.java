/*
 * Receives one async outcome: a parsed response, or an optional response and error on failure.
 */
package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.internal.util.Option;

public interface ResponseCallback<T> {
  void onResponse(HttpResponse<T> response);

  void onFailure(Option<HttpResponse<T>> response, Option<Exception> error);
}
