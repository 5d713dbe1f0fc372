/*
 * Holds Prometheus histograms in the record_action_security subsystem that time the phases of
 * guided and expression-based record action security, in seconds. Each one is built by the shared
 * record histogram helper, given its bucket bounds, named and registered once when the class is
 * initialized. Static getters expose them so callers can record durations.
 */
package com.torneno.common.monitoring.prometheus.records;

import com.torneno.record.metrics.RecordPrometheusMetricsHelper;

import io.prometheus.client.Histogram;

public final class RecordActionSecurityPrometheusMetrics {

    /**
     * Upper bounds in seconds that double from 1 ms to 64 ms and end at 100 ms; a 10 ms evaluation
     * is counted in the 0.016 bucket, and anything over 0.1 s only in the +Inf bucket that the
     * client adds.
     */
    private static final double[] GUIDED_ACTION_SECURITY_EVAL_TIME_BUCKETS_SECONDS ={0.001, 0.002, 0.004,0.008, 0.016, 0.032, 0.064, 0.1};
    private static final double[] GUIDED_ACTION_SECURITY_BINDING_DISCOVERY_TIME_BUCKETS_SECONDS ={0.001, 0.002,0.004,0.008, 0.016, 0.032, 0.064, 0.1};
    /**
     * Bulk evaluation covers many records at once and so gets wider bounds, from 5 ms to 500 ms; a
     * 0.25 s run lands in the 0.32 bucket.
     */
    private static final double[] GUIDED_ACTION_SECURITY_BULK_EVAL_TIME_BUCKETS_SECONDS = {0.005, 0.01, 0.02, 0.04, 0.08, 0.16, 0.32, 0.5};
    private static final double[] EXPRESSION_ACTION_SECURITY_EVAL_TIME_BUCKETS_SECONDS ={0.001, 0.002, 0.004,0.008, 0.016, 0.032, 0.064, 0.1};
    private static final String RECORD_ACTION_SECURITY_SUBSYSTEM = "record_action_security";

    /**
     * Created and registered during static initialization; the fields are private and reached only
     * through the getters.
     */
    private static Histogram guidedActionSecurityEvaluationTimes = RecordPrometheusMetricsHelper.buildRecordHistogram()
        .subsystem(RECORD_ACTION_SECURITY_SUBSYSTEM)
        .buckets(GUIDED_ACTION_SECURITY_EVAL_TIME_BUCKETS_SECONDS)
        .name("guided_action_security_evaluation_duration_seconds")
        .help("Guided Record Action Security evaluation duration in seconds")
        .register();

    private static Histogram guidedActionSecurityBindingDiscoveryTimes = RecordPrometheusMetricsHelper.buildRecordHistogram()
        .subsystem(RECORD_ACTION_SECURITY_SUBSYSTEM)
        .buckets(GUIDED_ACTION_SECURITY_BINDING_DISCOVERY_TIME_BUCKETS_SECONDS)
        .name("guided_action_security_bindings_discovery_duration_seconds")
        .help("Guided Record Action Security bindings discovery duration in seconds")
        .register();

    private static Histogram guidedActionSecurityBulkEvaluationTimes = RecordPrometheusMetricsHelper.buildRecordHistogram()
        .subsystem(RECORD_ACTION_SECURITY_SUBSYSTEM)
        .buckets(GUIDED_ACTION_SECURITY_BULK_EVAL_TIME_BUCKETS_SECONDS)
        .name("guided_action_security_bulk_evaluation_duration_seconds")
        .help("Guided Record Action Security bulk evaluation duration in seconds")
        .register();

    private static Histogram expressionActionSecurityEvaluationTimes = RecordPrometheusMetricsHelper.buildRecordHistogram()
        .subsystem(RECORD_ACTION_SECURITY_SUBSYSTEM)
        .buckets(EXPRESSION_ACTION_SECURITY_EVAL_TIME_BUCKETS_SECONDS)
        .name("expression_action_security_evaluation_duration_seconds")
        .help("Expression Record Action Security evaluation duration in seconds")
        .register();

    /**
     * Private so the holder is never instantiated.
     */
    private RecordActionSecurityPrometheusMetrics() {
    }

    public static Histogram getGuidedActionSecurityEvaluationTimes() {
        return guidedActionSecurityEvaluationTimes;
    }

    /**
     * This getter has no "get" prefix, unlike the others; callers use this exact name.
     */
    public static Histogram guidedActionSecurityBindingDiscoveryTimes() {
        return guidedActionSecurityBindingDiscoveryTimes;
    }

    public static Histogram getGuidedActionSecurityBulkEvaluationTimes() {
        return guidedActionSecurityBulkEvaluationTimes;
    }

    public static Histogram getExpressionActionSecurityEvaluationTimes() {
        return expressionActionSecurityEvaluationTimes;
    }
}
