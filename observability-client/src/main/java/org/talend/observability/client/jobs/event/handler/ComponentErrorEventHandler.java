/*
 * Counts component errors: for each event whose context carries a non-empty stacktrace, it passes
 * the full context to the metrics client and records a counter increment of one. The increment is
 * labelled with the selected component fields, including the stacktrace.
 */
package org.talend.observability.client.jobs.event.handler;

import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.util.ContextMapUtil;
import org.talend.observability.common.model.ComponentMetricType;

public class ComponentErrorEventHandler implements JobEventHandler {

    private final ObservabilityMetricsClient metricsClient;

    ComponentErrorEventHandler(ObservabilityMetricsClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    @Override
    public void handleContext(Map<String, String> context) {

        // A null context has no stacktrace, so it is dropped silently too.
        if (context == null) {
            return;
        }

        Map<String, String> metricContext = ContextMapUtil.getCopyWithElementsForKeys(
                context,
                "process_id", "father_pid", "pid",
                "connector_label", "thread_id", "job_name",
                "job_id", "job_version", "connector_type",
                "connector_id", "root_pid", "stacktrace");

        // The check reads the copied label map, so the stacktrace key must stay in the list above;
        // an absent or empty stacktrace records nothing.
        if(metricContext.get("stacktrace") != null && !metricContext.get("stacktrace").isEmpty()) {
            metricsClient.setJobContextMap(context);
            metricsClient.counter(ComponentMetricType.COMPONENT_ERROR.getName(), 1L, metricContext);
        }
    }
}
