/*
 * Records component execution duration from flow events whose connection_type is output. The
 * duration string is converted to milliseconds by ConvertUtil and sent as a counter labelled with
 * job, component and connection fields, after the full context is handed to the metrics client.
 */
package org.talend.observability.client.jobs.event.handler;

import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.util.ContextMapUtil;
import org.talend.observability.client.jobs.util.ConvertUtil;
import org.talend.observability.common.model.ComponentMetricType;

public class FlowOutputEventHandler implements JobEventHandler {

    /**
     * Compared with equals on the constant first, so a context without connection_type is rejected
     * rather than throwing.
     */
    private static final String OUTPUT_CONNECTION_TYPE = "output";
    private final ObservabilityMetricsClient metricsClient;

    FlowOutputEventHandler(ObservabilityMetricsClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    @Override
    public void handleContext(Map<String, String> context) {

        // A null context, or a missing or different connection_type, ends here with no metric.
        if (context == null || !OUTPUT_CONNECTION_TYPE.equals(context.get("connection_type"))) {
            return;
        }

        final String duration = context.get("duration");
        // Conversion happens before the labels are built, so whatever ConvertUtil does with a
        // missing or malformed duration occurs before any call to the client.
        long durationInMilliSeconds = ConvertUtil.convertDurationToMilliSeconds(duration);

        Map<String, String> metricContext = ContextMapUtil.getCopyWithElementsForKeys(context,
                "job_name", "job_id", "job_version", "process_id", "thread_id",
                "connector_type", "connector_id", "connector_label",
                "connection_type", "connection_name", "pid", "father_pid", "root_pid");

        metricsClient.setJobContextMap(context);
        metricsClient.counter(ComponentMetricType.COMPONENT_EXECUTION_DURATION.getName(), durationInMilliSeconds, metricContext);

    }
}
