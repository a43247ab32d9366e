/*
 * Records when a component started: it parses the event timestamp, converts it to epoch seconds
 * and sends that as the component start-time counter, labelled with job and component fields taken
 * from the context.
 */
package org.talend.observability.client.jobs.event.handler;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.util.ContextMapUtil;
import org.talend.observability.common.model.ComponentMetricType;

public class ComponentStartEventHandler implements JobEventHandler {

    /**
     * The trailing Z requires a numeric offset such as +0000, which is what lets the parsed value
     * resolve INSTANT_SECONDS.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

    private final ObservabilityMetricsClient metricsClient;

    ComponentStartEventHandler(ObservabilityMetricsClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    @Override
    public void handleContext(Map<String, String> context) {

        // A null context has no timestamp, so it skips the metric too.
        if (context == null) {
            return;
        }

        final String startTime = context.get("timestamp");

        Map<String, String> metricContext = ContextMapUtil.getCopyWithElementsForKeys(context,
                "job_name", "job_id", "job_version", "process_id", "thread_id", "connector_type",
                "connector_id", "connector_label", "pid", "father_pid", "root_pid");

        try {

            // A null timestamp makes parse throw, landing in the catch below, so no context is set
            // and no metric is sent.
            long startTimeEpochSecond = DATE_TIME_FORMATTER.parse(startTime)
                    .getLong(ChronoField.INSTANT_SECONDS);

            // The full context goes to the client just before the counter, in that order, for
            // every recorded metric.
            metricsClient.setJobContextMap(context);
            metricsClient.counter(ComponentMetricType.COMPONENT_START_TIME.getName(), startTimeEpochSecond, metricContext);

        } catch (Exception ignored) {
            // a missing or unparsable timestamp skips the metric
        }
    }
}
