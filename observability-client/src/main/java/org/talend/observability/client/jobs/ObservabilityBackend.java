/*
 * Routes audit log events to metric handlers: log looks up a handler by the event category and
 * passes it the context map that the calling thread last stored through setContextMap. The metrics
 * client and handler registry are built once from system properties on the first log call, not at
 * construction. Callers must set the context before logging, since log reads whatever map the
 * current thread holds at that moment.
 */
package org.talend.observability.client.jobs;

import java.util.Map;

import org.talend.logging.audit.LogLevel;
import org.talend.logging.audit.impl.AbstractBackend;
import org.talend.logging.audit.impl.AuditConfigurationMap;
import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.jobs.event.handler.JobEventHandlerRegistry;

/**
 * Observability Logging Backend supports:
 * <li>Metrics
 *
 * Metrics are pushed to an OMC Agent.
 */
public class ObservabilityBackend extends AbstractBackend {

    /**
     * Each thread sees only the map it set itself; a thread that never called setContextMap gets
     * null here, and handlers receive it as-is.
     */
    private final ThreadLocal<Map<String, String>> contextMap = new ThreadLocal<>();

    /**
     * The static block runs the first time JOB_EVENT_HANDLER_REGISTRY is read, once per class
     * loader, and JVM class initialization makes that thread-safe; if a required property is
     * missing the block throws and the class cannot be used afterwards.
     */
    private static class LazyHolder {

        static final JobEventHandlerRegistry JOB_EVENT_HANDLER_REGISTRY;

        static {
            ObservabilitySystemProperties observabilitySystemProperties = new ObservabilitySystemProperties();

            ObservabilityMetricsClient observabilityMetricsClient = new ObservabilityMetricsClient.Builder()
                    .accountId(observabilitySystemProperties.getAccountId())
                    .source(observabilitySystemProperties.getJobSource())
                    .omcHost(observabilitySystemProperties.getOmcHost())
                    .omcPort(observabilitySystemProperties.getOmcPort())
                    .pushFrequencyInMs(observabilitySystemProperties.getPushFrequencyMs())
                    .executionContext(observabilitySystemProperties.getJobContext())
                    .jmxAllowlist(observabilitySystemProperties.getJmxAllowlist())
                    .buildAndLaunch();

            JOB_EVENT_HANDLER_REGISTRY = new JobEventHandlerRegistry(observabilityMetricsClient);
        }
    }

    public ObservabilityBackend(AuditConfigurationMap configurationMap) {
        super("org.talend.observability.client.jobs");
    }

    @Override
    protected boolean enableMessageFormat() {
        return false;
    }

    @Override
    public void log(String category, LogLevel level, String message, Throwable throwable) {
        LazyHolder.JOB_EVENT_HANDLER_REGISTRY.getHandlerForEvent(category)
                .handleContext(contextMap.get());
    }

    @Override
    public Map<String, String> getCopyOfContextMap() {
        return contextMap.get();
    }

    @Override
    public void setContextMap(Map<String, String> newContext) {
        contextMap.set(newContext);
    }
}
