/*
 * Checks what each job event handler queues, using a client that is built but never launched.
 * handle fills a context, passes it to the category's handler and pops the batch, so each
 * assertion sees only that one event. The expected labels show that handlers drop the extra key
 * and keep job_name and pid.
 */
package org.talend.observability.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.observability.client.jobs.event.handler.JobEventHandlerRegistry;
import org.talend.observability.common.model.Counter;

class JobEventHandlerRegistryTest {

    private final ObservabilityMetricsClient client = new ObservabilityMetricsClient.Builder()
            .source(URI.create("/remote-engine/e1/task/t1/execution/x1")).accountId(UUID.randomUUID())
            .omcHost("127.0.0.1").omcPort(1).pushFrequencyInMs(1000).build();
    private final JobEventHandlerRegistry registry = new JobEventHandlerRegistry(client);

    /** Handles one event and returns what it queued as "name value labels". */
    private List<String> handle(String category, String... keyValues) {
        final Map<String, String> context = new HashMap<>(Map.of("job_name", "demo", "pid", "p1", "other", "x"));
        for (int i = 0; i < keyValues.length; i += 2) {
            context.put(keyValues[i], keyValues[i + 1]);
        }
        registry.getHandlerForEvent(category).handleContext(context);
        // Every metric is cast to Counter, so a queued gauge would fail the test with
        // ClassCastException.
        return client.popMetricsBatch().stream()
                .map(metric -> metric.getName() + " " + ((Counter) metric).getValue() + " " + new TreeMap<>(metric.getContext()))
                .collect(Collectors.toList());
    }

    @Test
    void eachCategoryQueuesTheMetricThatItsHandlerComputes() {
        // 1797415200 is the epoch second of 2026-12-16 10:00:00 UTC. The timestamp itself is not
        // kept as a label.
        assertEquals(List.of("job_start_time_seconds 1797415200 {job_name=demo, pid=p1}"),
                handle("jobstart", "timestamp", "2026-12-16 10:00:00.000+0000"));
        // 10:00:01.500+0100 is 09:00:01.5 UTC, that is 1797415200 − 3600 + 1 with the half second
        // dropped, giving 1797411601.
        assertEquals(List.of("component_start_time_seconds 1797411601 {connector_id=c1, job_name=demo, pid=p1}"),
                handle("runcomponent", "timestamp", "2026-12-16 10:00:01.500+0100", "connector_id", "c1"));
        assertEquals(List.of("component_rows_total 100 {job_name=demo, pid=p1, source_id=c1}"),
                handle("flowexecution", "rows", "100", "source_id", "c1"));
        // 1.5s becomes 1500 milliseconds. Only an output connection yields a metric; the input
        // case comes later.
        assertEquals(List.of("component_execution_duration_milliseconds 1500 {connection_type=output, job_name=demo, pid=p1}"),
                handle("flowoutput", "connection_type", "output", "duration", "1.5s"));
        assertEquals(List.of("component_errors_total 1 {job_name=demo, pid=p1, stacktrace=boom}"),
                handle("exception", "stacktrace", "boom"));
        // A bare 2500 is read as milliseconds and sent under the job-level name.
        assertEquals(List.of("job_execution_duration_milliseconds 2500 {job_name=demo, pid=p1, status=success}"),
                handle("jobstop", "duration", "2500", "status", "success"));
    }

    @Test
    void eventsThatCarryNoMetricQueueNothing() {
        // Both categories get a handler that queues nothing; getHandlerForEvent does not return
        // null for them.
        assertEquals(List.of(), handle("flowinput", "rows", "100"));
        assertEquals(List.of(), handle("unknown", "rows", "100"));
        // A timestamp without an offset is treated like one that is not a date at all, and nothing
        // is queued.
        assertEquals(List.of(), handle("jobstart", "timestamp", "2026-12-16 10:00:00.000"));
        assertEquals(List.of(), handle("runcomponent", "timestamp", "not a date"));
        assertEquals(List.of(), handle("flowoutput", "connection_type", "input", "duration", "1500"));
        // An empty stack trace is not counted as an error.
        assertEquals(List.of(), handle("exception", "stacktrace", ""));
        // A thread that never set a context map logs with a null one.
        for (String category : List.of("jobstart", "runcomponent", "exception", "flowoutput")) {
            // Handlers must accept a null context and queue nothing. The single check after the
            // loop covers all four categories.
            registry.getHandlerForEvent(category).handleContext(null);
        }
        assertEquals(List.of(), client.popMetricsBatch());
    }
}
