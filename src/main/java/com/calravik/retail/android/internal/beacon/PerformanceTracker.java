/*
 * Wraps Firebase Performance traces and HTTP metrics so they are used only when the Firebase
 * Performance class is on the classpath. Apart from init and debugReport, each method checks the
 * enabled flag and catches any exception, so failures inside them do not reach callers. HTTP
 * metrics are kept in a synchronized map keyed by request and removed when stopped.
 */
package com.calravik.retail.android.internal.beacon;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;
import com.calravik.retail.android.internal.geohash.GeohashResponse;
import com.calravik.retail.android.internal.network.HttpRequest;
import com.calravik.retail.android.internal.network.HttpResponse;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PerformanceTracker {
  public Trace trace;
  public Trace matchTrace;
  public Trace responseTrace;
  public Map<HttpRequest, HttpMetric> requestMetrics;
  public Trace fallbackTrace;
  public boolean enabled = false;

  /**
   * When enabled is false, init is not called, so enabled stays false and requestMetrics stays
   * null; every guarded method then does nothing.
   */
  public PerformanceTracker(boolean enabled) {
    if (enabled) {
      init();
    }
  }

  public final void putTriggerAttribute(int triggerSource){
    try {
      if (enabled) {
        // If startMatchTrace has not run, matchTrace is null, and the resulting exception is
        // caught below.
        matchTrace.putAttribute("trigger", TriggerSourceNames.nameOf(triggerSource));
      }
    }
    catch (Exception e){
      e.getMessage();
    }
  }

  public final void init() {
    try {
      // Loading the class by name probes the classpath without using Firebase; only on success are
      // the metrics map created and tracking enabled.
      Class.forName("com.google.firebase.perf.FirebasePerformance");
      requestMetrics = Collections.synchronizedMap(new HashMap<HttpRequest, HttpMetric>());
      enabled = true;
    }
    catch (ClassNotFoundException e) {
      // firebase-perf class is not available, which means we don't have that on the classpath
      enabled = false;
    }
  }

  public final void startMatchTrace(){
    try {
      if (enabled) {
        matchTrace = FirebasePerformance.getInstance().newTrace("geofence_match_run_trace");
        matchTrace.start();
      }
    }
    catch (Exception e){
      e.getMessage();
    }
  }

  /**
   * Adds attributes to the Firebase metric with geohash information.
   * @param response Response containing geohash information
   */
  public final void putGeohashAttributes(Option<GeohashResponse> response){
    try {
      if (enabled) {
        if (response.isDefined()) {
          GeohashResponse geohashResponse = response.get();
          trace.putAttribute("geohash_count", Integer.toString(geohashResponse.size()));

          if (geohashResponse.isQuicksync()) {
            trace.putAttribute("quicksync", "true");
          }

          int notificationCount = 0;

          for (int i = 0; i < geohashResponse.size(); i++) {
            // The notification metric is the sum of counts over all entries; for example, counts 3
            // and 5 give 8.
            notificationCount += geohashResponse.get(i).count();
          }

          trace.putMetric("notification_count", notificationCount);
        } else {
          trace.putAttribute("empty_response_object", "true");
        }
      }
    }
    catch (Exception e){
      e.getMessage();
    }
  }

  public final void stopResponseTrace(){
    try {
      if (enabled) {
        trace.stop();
        // Clearing trace after stopping makes a second stop call fail on null, which the catch
        // absorbs.
        trace = null;
      }
    }
    catch (Exception e){
      e.getMessage();
    }
  }

  /**
   * Ends the data update trace once the sync has been handled or has failed.
   */
  public final void debugReport(){
    stopResponseTrace();
  }

  public final void stopRequestMetric(final HttpRequest httpRequest, Option<HttpResponse> response){
    try {
      if (enabled) {
        // Removing the metric means a repeated stop for the same request finds nothing and does
        // nothing; without a response, the status code is left unset.
        HttpMetric httpMetric = requestMetrics.remove(httpRequest);

        if (httpMetric != null) {
          if (response.isDefined()) {
            httpMetric.setHttpResponseCode(response.get().statusCode);
          }

          httpMetric.stop();
        }
      }
    }
    catch (Exception e){
      e.getMessage();
    }
  }

  public final void stopRequestMetricWithError(final HttpRequest httpRequest, int responseCode, Exception e){
    try {
      if (enabled) {
        HttpMetric httpMetric = requestMetrics.remove(httpRequest);

        if (httpMetric != null) {
          httpMetric.setHttpResponseCode(responseCode);
          httpMetric.putAttribute("exception", e.getMessage());
          httpMetric.stop();
        }
      }
    }
    catch (Exception exception){
      exception.getMessage();
    }
  }
}
