/*
 * Sends requests over HttpURLConnection and wraps each outcome in a Result that carries a response
 * or an exception. performRequest does the blocking work. It sets timeouts, default and caller
 * headers, Basic auth and a JSON body, then parses a 2xx body with the given BodyParser or turns
 * any other status into an HttpException. When the tracker is enabled, a Firebase HTTP metric is
 * started, stored in the tracker keyed by the request, and stopped on each exit. fetchAsync and
 * fetchStringAsync run this through AsyncRunner and pass the Result to onResponse or onFailure.
 */
package com.calravik.retail.android.internal.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.helpers.AsyncRunner;
import com.calravik.retail.android.internal.binary.FlatBufferUnmarshaller;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class HttpClient implements HttpTransport {

  public static final class Result<T> {
    public final boolean success;
    public final Option<HttpResponse<T>> response;
    public final Option<Exception> error;

    public Result(
        final boolean success, Option<HttpResponse<T>> response, Option<Exception> error) {
      // A failed result always carries an exception, so callbacks can read error.get() on failure.
      if (!success && error.isEmpty()) {
        throw new IllegalArgumentException("Exception must be set on failure");
      }
      this.success = success;
      this.response = response;
      this.error = error;
    }
  }

  public final Context context;
  public final PerformanceTracker metrics;

  public HttpClient(final Context context, final PerformanceTracker metrics) {
    this.context = context;
    this.metrics = metrics;
  }

  /**
   * Raw types let fetchAsync pass the untyped FlatBufferUnmarshaller parser; its callback casts
   * the response back.
   */
  private Result sendRequest(final HttpRequest request, final BodyParser parser) {
    return performRequest(request, parser);
  }

  public final <T> Result<T> performRequest(
      final HttpRequest request, final BodyParser<T> bodyParser) {
    try {
      if (metrics.enabled) {
        final HttpMetric metric = FirebasePerformance.getInstance()
            .newHttpMetric(request.uri.toURL(), HttpMethods.toName(request.method));
        metric.start();
        metrics.requestMetrics.put(request, metric);
      }
    } catch (final Exception e) {
      e.getMessage();
    }

    final HttpURLConnection connection;
    try {
      // If opening fails, the metric is stopped without a response and a failure is returned. The
      // finally block below is not reached because it belongs to the later try.
      connection = (HttpURLConnection) request.uri.toURL().openConnection();
    } catch (final IOException e) {
      metrics.stopRequestMetric(request, None.getInstance());
      return new Result<>(false, None.getInstance(), new Some<>(e));
    }
    try {
      connection.setRequestMethod(HttpMethods.toName(request.method));
      // Allows 20 s for reads and 10 s to connect. A timeout throws and is caught below as a
      // failure.
      connection.setReadTimeout(20000);
      connection.setConnectTimeout(10000);
      connection.setRequestProperty("user-agent", buildUserAgent());
      connection.setRequestProperty("x-plot-version", "3.17.5");
      try {
        // Set in its own try so that a rejected property does not fail the request.
        connection.setRequestProperty("connection", "close");
      } catch (final Exception ignore) {
      }

      // Caller headers are applied after the defaults, so a header with the same name replaces the
      // default value.
      for (final Map.Entry<String, String> header : request.headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }

      if (!request.credentials.isEmpty()) {
        final String auth =
            request.credentials.get().username + ":" + request.credentials.get().password;
        // Encodes "username:password" as UTF-8. NO_WRAP keeps the Base64 text on one line, as a
        // header value needs.
        final String encoded = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic " + encoded);
      }

      if (!request.body.isEmpty()) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-type", "application/json");
        final byte[] body = request.body.get().getBytes("UTF-8");
        // The declared length is the UTF-8 byte count, not the character count: "é" is one
        // character but two bytes.
        connection.setFixedLengthStreamingMode(body.length);
        connection.getOutputStream().write(body);
      }

      // Request details are read but not used.
      connection.getRequestMethod();
      connection.getURL().toString();
      final int code = connection.getResponseCode();
      final Map<String, List<String>> headers = connection.getHeaderFields();
      if (code >= 200 && code < 300) {
        final InputStream responseStream = connection.getInputStream();
        final HttpResponse<T> response =
            new HttpResponse<>(code, bodyParser.parse(responseStream), headers);
        metrics.stopRequestMetric(request, new Some<>(response));
        return new Result<>(true, new Some<>(response), None.getInstance());
      } else {
        final InputStream error = connection.getErrorStream();
        final String errorCode = connection.getHeaderField("X-Plot-ErrorCode");
        final String errorMessage = connection.getHeaderField("X-Plot-ErrorMessage");
        final String message;
        String body = "";
        // The server message is used only when both error headers are present. Otherwise the text
        // is "HTTP code: " plus the status, for example 503.
        if (null != errorCode && null != errorMessage) {
          message = "Acme error: " + errorCode + " - " + errorMessage;
        } else {
          message = "HTTP code: " + connection.getResponseCode();
        }

        // The error stream can be null. When present, it is read fully in 1024-byte chunks and
        // decoded as UTF-8.
        if (null != error) {
          final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          final byte[] data = new byte[1024];
          for (int n; (n = error.read(data)) >= 0; ) {
            buffer.write(data, 0, n);
          }
          body = buffer.toString("UTF-8");
          error.close();
        }

        // Keeps at most the first 1024 characters of the error body in the exception message.
        if (body.length() > 1024) {
          body = body.substring(0, 1024);
        }

        final HttpException httpException = new HttpException(message + "\n" + body);
        metrics.stopRequestMetricWithError(request, code, httpException);
        return new Result<>(false, None.getInstance(), new Some<>(httpException));
      }
    } catch (final Exception e) {
      metrics.stopRequestMetric(request, None.getInstance());
      return new Result<>(false, None.getInstance(), new Some<>(e));
    } finally {
      // Runs on every path after the connection opens, including the returns above.
      connection.disconnect();
    }
  }

  public final void fetchAsync(final HttpRequest request, final ResponseCallback callback) {
    final BodyParser parser = FlatBufferUnmarshaller.INSTANCE;
    AsyncRunner.runAsync(
            null, () -> sendRequest(request, parser), response -> {
              if (response.success) {
                callback.onResponse((HttpResponse) response.response.get());
              } else {
                callback.onFailure(response.response, response.error);
              }
            });
  }

  /**
   * Builds "<sdk>/<version> <platform>/<API level> (<package>; <versionName>; <versionCode>)".
   * Example: API 30, com.example.app, versionName "1.2 beta" and code 7 give "…/30
   * (com.example.app; 1.2beta; 7)".
   */
  public final String buildUserAgent() {
    final String productToken =
        "AcmeSdk/" + "3.17.5".replaceAll("[^A-Za-z0-9.]", "");
    final String sdkToken = "AcmeAndroid/" + Build.VERSION.SDK_INT;
    String appPackage = null;
    String appVersion = null;
    String appVersionCode = "-1";
    try {
      appPackage = context.getPackageName();
      final PackageInfo info = context.getPackageManager().getPackageInfo(appPackage, 0);
      appVersion = info.versionName;
      appVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? Long.toString(info.getLongVersionCode())
          : Integer.toString(info.versionCode);
    } catch (final Exception e) {
      e.toString();
    }

    if (null == appPackage) {
      appPackage = "unknown";
    }
    if (null == appVersion) {
      appVersion = "unknown";
    }

    // Keeps only letters, digits, hyphens and dots, so spaces, semicolons and parentheses cannot
    // break the token format.
    appVersion = appVersion.replaceAll("[^A-Za-z0-9\\-.]", "");
    final String appToken = appPackage + "; " + appVersion + "; " + appVersionCode;

    final String applicationToken = sdkToken + " (" + appToken + ")";
    return productToken + " " + applicationToken;
  }

  public final void fetchStringAsync(
      final HttpRequest request, final StringResponseCallback callback)  {
    AsyncRunner.runAsync(
        null, () -> requestString(request), response -> {
          if (response.success) {
            final HttpResponse<String> result = response.response.get();
            callback.onResponse(result);
          } else {
            final Option<HttpResponse<String>> httpResponse = response.response;
            final Option<Exception> error = response.error;
            callback.onFailure(httpResponse, error);
          }
        });
  }

  private Result<String> requestString(final HttpRequest request) {
    final Result<String> response = performRequest(request, StringUnmarshaller.instance);
    // Rewraps the response as a StringHttpResponse with the same status, body and headers. A
    // result without a response keeps None.
    return response.response.isEmpty()
        ? new Result<>(response.success, None.<HttpResponse<String>>getInstance(), response.error)
        : new Result<>(
            response.success,
            new Some<HttpResponse<String>>(
                new StringHttpResponse(
                    response.response.get().statusCode,
                    response.response.get().body,
                    response.response.get().headers)),
            response.error);
  }
}
