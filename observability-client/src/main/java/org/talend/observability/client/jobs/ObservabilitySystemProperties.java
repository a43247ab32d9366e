/*
 * Snapshots every system property whose name starts with audit.observability. when an instance is
 * created, and exposes typed views of them. These views are the OMC host, port and push frequency,
 * a JMX allowlist set, the job context map with its prefix stripped, and an account id and source
 * URI built from that context. Later changes to system properties are not seen by an existing
 * instance.
 */
package org.talend.observability.client.jobs;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Reads and wrap the System Properties used by the Observability Client for Jobs'
 * execution context and OMC Agent connection. All the relevant properties
 * are prefixed with {@code audit.observability.}.
 *
 * The following system properties are supported:
 * <ul>
 *     <li>{@value JOB_CONTEXT_PREFIX} - Represents the execution context
 *     that will be added to every measurement sent</li>
 *     <li>{@value JMX_ALLOWLIST} - JVM JMX Metric names Allowlist.</li>
 * </ul>
 */
public class ObservabilitySystemProperties {

    /**
     * This is initialized before the constant fields below in source order, which works because
     * those are compile-time constants inlined into retrieveObservabilityProperties.
     */
    private final Map<String, String> observabilityProperties = retrieveObservabilityProperties();

    private static final String LIST_SEPARATOR = ",";

    private static final String OBSERVABILITY_PROPERTIES_PREFIX = "audit.observability.";

    private static final String JOB_CONTEXT_PREFIX = OBSERVABILITY_PROPERTIES_PREFIX + "metrics.context.";

    private static final String JMX_ALLOWLIST = OBSERVABILITY_PROPERTIES_PREFIX + "metrics.jvm.allowlist";

    private static final String OMC_HOST = OBSERVABILITY_PROPERTIES_PREFIX + "omc.host";

    private static final String OMC_PORT = OBSERVABILITY_PROPERTIES_PREFIX + "omc.port";

    private static final String OMC_FREQUENCY_MS = OBSERVABILITY_PROPERTIES_PREFIX + "omc.push.frequency_ms";

    private Map<String, String> retrieveObservabilityProperties() {
        return System.getProperties().stringPropertyNames()
                .stream().filter(propertyName -> propertyName.startsWith(OBSERVABILITY_PROPERTIES_PREFIX))
                .collect(Collectors.toMap(Function.identity(), System::getProperty));
    }

    public String getOmcHost() {
        return observabilityProperties.get(OMC_HOST);
    }

    /**
     * A missing or non-numeric omc.port makes Integer.valueOf throw NumberFormatException, and the
     * same holds for the push frequency below.
     */
    public Integer getOmcPort() {
        return Integer.valueOf(observabilityProperties.get(OMC_PORT));
    }

    public Integer getPushFrequencyMs() {
        return Integer.valueOf(observabilityProperties.get(OMC_FREQUENCY_MS));
    }

    /**
     * Splits on commas with no trimming and drops duplicates, so "a,b,a" gives {a, b} while "a, b"
     * gives {"a", " b"}; an absent or empty value yields an empty set.
     */
    public Set<String> getJmxAllowlist() {
        final String allowlistString = observabilityProperties.get(JMX_ALLOWLIST);
        if (allowlistString == null || allowlistString.isEmpty()) {
            return Collections.emptySet();
        } else {
            return Arrays.stream(allowlistString.split(LIST_SEPARATOR))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Keeps only keys under metrics.context. and strips that prefix, so
     * audit.observability.metrics.context.task_id=t1 becomes task_id=t1.
     */
    public Map<String, String> getJobContext() {
        return observabilityProperties.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(JOB_CONTEXT_PREFIX))
                .collect(Collectors.toMap(entry -> removePrefix(entry, JOB_CONTEXT_PREFIX), Map.Entry::getValue));
    }

    /**
     * Needs remote_engine_id, task_id and task_execution_id in the job context, and any missing
     * one throws NullPointerException. With e1, t1 and x1 the result is
     * /remote-engine/e1/task/t1/execution/x1.
     */
    public URI getJobSource() {

        final Map<String, String> jobContext = getJobContext();
        final String engineId = jobContext.get("remote_engine_id");
        final String taskId = jobContext.get("task_id");
        final String executionId = jobContext.get("task_execution_id");

        Objects.requireNonNull(engineId);
        Objects.requireNonNull(taskId);
        Objects.requireNonNull(executionId);

        return URI.create(
                String.format("/remote-engine/%s/task/%s/execution/%s", engineId, taskId, executionId)
        );
    }

    /**
     * A missing account_id, or one not in UUID form, makes UUID.fromString throw.
     */
    public UUID getAccountId() {
        return UUID.fromString(getJobContext().get("account_id"));
    }

    private String removePrefix(Map.Entry<String, String> entry, String prefix) {
        return entry.getKey().replace(prefix, "");
    }
}
