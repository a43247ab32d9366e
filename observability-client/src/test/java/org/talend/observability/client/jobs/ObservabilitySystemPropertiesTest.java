/*
 * Checks that ObservabilitySystemProperties reads the audit.observability.* system properties when
 * it is constructed. The metrics.context.* keys become the job context, some of them also build
 * the source URI and account id, and the allowlist is split on commas.
 */
package org.talend.observability.client.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ObservabilitySystemPropertiesTest {

    private static final String PREFIX = "audit.observability.";
    private static final Map<String, String> PROPERTIES = Map.of(
            PREFIX + "metrics.context.remote_engine_id", "e1",
            PREFIX + "metrics.context.task_id", "t1",
            PREFIX + "metrics.context.task_execution_id", "x1",
            PREFIX + "metrics.context.account_id", "5f0c6b8e-8d4f-4a4e-9f43-2c3f2f2d8a10",
            PREFIX + "metrics.jvm.allowlist", "jvm_memory_bytes_used,jvm_threads_current",
            PREFIX + "omc.port", "8057");

    @AfterEach
    void clear() {
        // System properties are shared by the whole JVM, so they are cleared after each test to
        // keep other tests from seeing them.
        PROPERTIES.keySet().forEach(System::clearProperty);
    }

    @Test
    void readsTheJobSettingsFromTheSystemProperties() {
        // Read before any property is set: with no allowlist property the set is empty, not null.
        assertEquals(Set.of(), new ObservabilitySystemProperties().getJmxAllowlist());
        PROPERTIES.forEach(System::setProperty);
        // A new instance is made after the properties are set, since they are read when it is
        // constructed.
        final ObservabilitySystemProperties properties = new ObservabilitySystemProperties();

        // The metrics.context. prefix is stripped from each key. account_id stays in the context
        // as well as feeding getAccountId.
        assertEquals(Map.of("remote_engine_id", "e1", "task_id", "t1", "task_execution_id", "x1", "account_id",
                "5f0c6b8e-8d4f-4a4e-9f43-2c3f2f2d8a10"), properties.getJobContext());
        // remote_engine_id, task_id and task_execution_id fill the path in that order.
        assertEquals(URI.create("/remote-engine/e1/task/t1/execution/x1"), properties.getJobSource());
        assertEquals(UUID.fromString("5f0c6b8e-8d4f-4a4e-9f43-2c3f2f2d8a10"), properties.getAccountId());
        assertEquals(Set.of("jvm_memory_bytes_used", "jvm_threads_current"), properties.getJmxAllowlist());
        assertEquals(8057, properties.getOmcPort());
    }
}
