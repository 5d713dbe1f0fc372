/*
 * Holds one Prometheus counter in the record_level_security subsystem, built by the shared record
 * helper and registered at class load, that counts failed updates of ADS constants.
 */
package com.torneno.common.monitoring.prometheus.records;

import com.torneno.record.metrics.RecordPrometheusMetricsHelper;

import io.prometheus.client.Counter;

public final class RecordLevelSecurityPrometheusMetrics {

    private static final String RECORD_LEVEL_SECURITY_SUBSYSTEM = "record_level_security";

    public static final Counter ADS_CONSTANT_UPDATE_FAILURE_COUNT = RecordPrometheusMetricsHelper.buildRecordCounter()
        .subsystem(RECORD_LEVEL_SECURITY_SUBSYSTEM)
        .name("ads_constant_update_failure_count")
        .help("Total times ADS Constants fail to update")
        .register();

    /**
     * Private so the holder is never instantiated.
     */
    private RecordLevelSecurityPrometheusMetrics() {
    }
}
