/*
 * Records job start time: the event timestamp is parsed with an offset-aware pattern, turned into
 * epoch seconds and sent as job_start_time_seconds. The metric is labelled with job and process
 * identifiers and is sent after the full context is passed to the metrics client.
 */
package org.talend.observability.client.jobs.event.handler;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.util.ContextMapUtil;

public class JobStartEventHandler implements JobEventHandler {

    private static final String METRIC_NAME = "job_start_time_seconds";
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

    private final ObservabilityMetricsClient metricsClient;

    JobStartEventHandler(ObservabilityMetricsClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    @Override
    public void handleContext(Map<String, String> context) {

        // A null context has no timestamp, so it skips the metric too.
        if (context == null) {
            return;
        }

        // A missing timestamp stays null here and fails in parse, which the catch below absorbs.
        final String startTime = context.get("timestamp");

        Map<String, String> metricContext = ContextMapUtil.getCopyWithElementsForKeys(context,
                "job_name", "job_id", "job_version", "process_id",
                "thread_id", "pid", "father_pid", "root_pid"
        );

        try {
            // INSTANT_SECONDS combines the date, time and offset, so the value is UTC seconds
            // whatever offset is written in the timestamp.
            long startTimeEpochSecond = DATE_TIME_FORMATTER.parse(startTime)
                    .getLong(ChronoField.INSTANT_SECONDS);

            metricsClient.setJobContextMap(context);
            metricsClient.counter(METRIC_NAME, startTimeEpochSecond, metricContext);
        } catch (Exception ignored) {
            // a missing or unparsable timestamp skips the metric
        }
    }
}
