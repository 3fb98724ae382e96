// Stand-in for Firebase Performance Monitoring, which no registry serves: creates custom traces and
// HTTP metrics. Nothing is sent anywhere; each trace or metric records its values in memory.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

import java.net.URL;

public class FirebasePerformance {
  private static FirebasePerformance instance;

  private FirebasePerformance() {
  }

  public static synchronized FirebasePerformance getInstance() {
    if (instance == null) {
      instance = new FirebasePerformance();
    }
    return instance;
  }

  public Trace newTrace(String traceName) {
    return new Trace(traceName);
  }

  public HttpMetric newHttpMetric(URL url, String httpMethod) {
    return new HttpMetric(url.toString(), httpMethod);
  }
}
