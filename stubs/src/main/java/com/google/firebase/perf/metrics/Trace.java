// Stand-in for the Firebase Performance Trace, which no registry serves: a named custom trace that
// records, in memory, its start and stop times, string attributes and long metrics.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
  private final String name;
  private final Map<String, String> attributes = new HashMap<>();
  private final Map<String, Long> metrics = new HashMap<>();
  private long startTimeMillis = -1L;
  private long stopTimeMillis = -1L;

  public Trace(String name) {
    this.name = name;
  }

  public synchronized void start() {
    startTimeMillis = System.currentTimeMillis();
  }

  public synchronized void stop() {
    stopTimeMillis = System.currentTimeMillis();
  }

  public synchronized void putAttribute(String attribute, String value) {
    attributes.put(attribute, value);
  }

  public synchronized void putMetric(String metricName, long value) {
    metrics.put(metricName, value);
  }
}
