/*
 * Carries one push's metrics together with their shared context and frequency. Wrapped by
 * CloudEventBuilder.forMetricSet, its getters become the event's data fields, such as the
 * data.metrics that the client test reads.
 */
package org.talend.observability.common.model;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The metrics of one push, with the context and frequency that they share.
 */
@Getter
public class MetricSet {

    private final Map<String, String> context;
    private final Integer frequencyMs;
    private final List<Metric> metrics;

    public MetricSet(Map<String, String> context, Integer frequencyMs, List<Metric> metrics) {
        this.context = context;
        this.frequencyMs = frequencyMs;
        this.metrics = metrics;
    }
}
