/*
 * Records total job run time: the duration string is converted to milliseconds by ConvertUtil and
 * sent as job_execution_duration_milliseconds, labelled with job identifiers and the final status.
 */
package org.talend.observability.client.jobs.event.handler;

import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.util.ContextMapUtil;
import org.talend.observability.client.jobs.util.ConvertUtil;

public class JobStopEventHandler implements JobEventHandler {

    private static final String METRIC_NAME = "job_execution_duration_milliseconds";
    private final ObservabilityMetricsClient metricsClient;

    JobStopEventHandler(ObservabilityMetricsClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    @Override
    public void handleContext(Map<String, String> context) {

        // The context must be non-null here, because a null map makes this get throw
        // NullPointerException.
        final String duration = context.get("duration");
        long durationInMilliSeconds = ConvertUtil.convertDurationToMilliSeconds(duration);

        Map<String, String> metricContext = ContextMapUtil.getCopyWithElementsForKeys(context,
                "job_name", "job_id", "job_version", "process_id", "thread_id",
                "status", "pid", "father_pid", "root_pid"
        );

        // As in the other handlers, the full context is set on the client before the counter is
        // recorded.
        metricsClient.setJobContextMap(context);
        metricsClient.counter(METRIC_NAME, durationInMilliSeconds, metricContext);
    }
}
