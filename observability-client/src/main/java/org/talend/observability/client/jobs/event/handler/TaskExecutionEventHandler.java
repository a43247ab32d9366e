/*
 * Counts rows moved across a connection: the rows value from each flow execution event is sent as
 * the component rows-total counter, labelled with job, source, target and connection fields.
 */
package org.talend.observability.client.jobs.event.handler;

import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.util.ContextMapUtil;
import org.talend.observability.common.model.ComponentMetricType;

public class TaskExecutionEventHandler implements JobEventHandler {

    private final ObservabilityMetricsClient metricsClient;

    TaskExecutionEventHandler(ObservabilityMetricsClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    @Override
    public void handleContext(Map<String, String> context) {

        // Requires a non-null context with a decimal rows value; an absent or non-numeric rows
        // value makes parseLong throw NumberFormatException before anything reaches the client.
        long value = Long.parseLong(context.get("rows"));

        Map<String, String> ingestedRowsContext = ContextMapUtil.getCopyWithElementsForKeys(context,
                "job_name", "job_id", "job_version", "process_id", "thread_id",
                "source_id", "source_label", "source_connector_type", "target_id", "target_label", "target_connector_type",
                "connection_name", "pid", "father_pid", "root_pid");

        metricsClient.setJobContextMap(context);
        metricsClient.counter(ComponentMetricType.COMPONENT_ROWS_TOTAL.getName(), value, ingestedRowsContext);
    }
}
