/*
 * Starts a CloudEvent builder whose type is the metric-set type, whose source is the given URI and
 * whose data is the metric set. The caller adds any further fields and then calls build.
 */
package org.talend.observability.common.model.builder;

import java.net.URI;

import org.talend.observability.common.model.CloudEvent;
import org.talend.observability.common.model.MetricSet;

/**
 * Builders of the CloudEvents that carry the client's data.
 */
public final class CloudEventBuilder {

    public static final String METRIC_SET_EVENT_TYPE = "observability.metricset";

    private CloudEventBuilder() {
    }

    public static CloudEvent.Builder<MetricSet> forMetricSet(URI source, MetricSet metricSet) {
        return CloudEvent.builder(METRIC_SET_EVENT_TYPE, source, metricSet);
    }
}
