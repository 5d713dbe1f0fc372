// Stand-in for the platform's builders of record metrics in the records namespace.
package com.torneno.record.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class RecordPrometheusMetricsHelper {
  private RecordPrometheusMetricsHelper() {
  }

  public static String getNamespace() {
    return "records";
  }

  public static Counter.Builder buildRecordCounter() {
    return Counter.build().namespace(getNamespace());
  }

  public static Histogram.Builder buildRecordHistogram() {
    return Histogram.build().namespace(getNamespace());
  }
}
