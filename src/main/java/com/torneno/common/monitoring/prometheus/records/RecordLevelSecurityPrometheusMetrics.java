/*
 * Declares the record level security Prometheus counters as static fields, so each counter is
 * built and registered when the class is first loaded; the private constructor keeps the class
 * from being instantiated.
 */
package com.torneno.common.monitoring.prometheus.records;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.record.metrics.RecordPrometheusMetricsHelper;

import io.prometheus.client.Counter;

/**
 * Metrics around use of Record Level Security
 */
public final class RecordLevelSecurityPrometheusMetrics {

  private static final String RECORD_LEVEL_SECURITY_SUBSYSTEM = "record_level_security";

  /**
   * The help text gets a suffix from OldMetricsHandlerUtil, computed from the same namespace,
   * subsystem and metric name that this counter is built with.
   */
  public static final Counter ADS_CONSTANT_UPDATE_FAILURE_COUNT = RecordPrometheusMetricsHelper.buildRecordCounter()
      .subsystem(RECORD_LEVEL_SECURITY_SUBSYSTEM)
      .name("ads_constant_update_failure_count")
      .help("Total times ADS Constants fail to update" + OldMetricsHandlerUtil.provideRenameSuffix(RecordPrometheusMetricsHelper.getNamespace(), RECORD_LEVEL_SECURITY_SUBSYSTEM, "ads_constant_update_failure_count"))
      .register();

  private RecordLevelSecurityPrometheusMetrics() {

  }

}
