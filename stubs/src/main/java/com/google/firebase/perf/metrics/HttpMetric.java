// Stand-in for the Firebase Performance HttpMetric, which no registry serves: the metric of one
// HTTP request (URL and method) that records, in memory, its start and stop times, response code
// and string attributes.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class HttpMetric {
  private final String url;
  private final String httpMethod;
  private final Map<String, String> attributes = new HashMap<>();
  private int httpResponseCode = -1;
  private long startTimeMillis = -1L;
  private long stopTimeMillis = -1L;

  public HttpMetric(String url, String httpMethod) {
    this.url = url;
    this.httpMethod = httpMethod;
  }

  public synchronized void start() {
    startTimeMillis = System.currentTimeMillis();
  }

  public synchronized void stop() {
    stopTimeMillis = System.currentTimeMillis();
  }

  public synchronized void setHttpResponseCode(int responseCode) {
    httpResponseCode = responseCode;
  }

  public synchronized void putAttribute(String attribute, String value) {
    attributes.put(attribute, value);
  }
}
