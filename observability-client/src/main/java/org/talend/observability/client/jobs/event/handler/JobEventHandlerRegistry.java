/*
 * Maps each job event category to its handler, all sharing one metrics client. Unknown categories
 * fall back to a shared no-op handler, so callers never receive null.
 */
package org.talend.observability.client.jobs.event.handler;

import java.util.HashMap;
import java.util.Map;

import org.talend.observability.client.ObservabilityMetricsClient;
import org.talend.observability.client.jobs.event.JobEvent;

public class JobEventHandlerRegistry {

    private Map<String, JobEventHandler> handlers = new HashMap<>();

    /**
     * Seven categories are registered; flowinput is mapped to the no-op handler, so it records
     * nothing, the same as an unknown category.
     */
    public JobEventHandlerRegistry(ObservabilityMetricsClient metricsClient) {

        handlers.put(JobEvent.JOB_START.getCategory(), new JobStartEventHandler(metricsClient));
        handlers.put(JobEvent.RUN_COMPONENT.getCategory(), new ComponentStartEventHandler(metricsClient));
        handlers.put(JobEvent.ERROR_COMPONENT.getCategory(), new ComponentErrorEventHandler(metricsClient));
        handlers.put(JobEvent.FLOW_INPUT.getCategory(), DoNothingEventHandler.INSTANCE);
        handlers.put(JobEvent.FLOW_EXECUTION.getCategory(), new TaskExecutionEventHandler(metricsClient));
        handlers.put(JobEvent.FLOW_OUTPUT.getCategory(), new FlowOutputEventHandler(metricsClient));
        handlers.put(JobEvent.JOB_STOP.getCategory(), new JobStopEventHandler(metricsClient));
    }

    public JobEventHandler getHandlerForEvent(String eventName) {

        JobEventHandler handler = handlers.get(eventName);

        // A null or unrecognized event name, such as a category outside JobEvent, lands here,
        // since HashMap.get(null) returns null.
        if(handler == null) {
            return DoNothingEventHandler.INSTANCE;
        }

        return handler;
    }

    /**
     * Stateless, so the single INSTANCE is shared, and the private constructor keeps it the only
     * one.
     */
    static class DoNothingEventHandler implements JobEventHandler {

        private static final JobEventHandler INSTANCE = new DoNothingEventHandler();

        private DoNothingEventHandler() {}

        @Override
        public void handleContext(Map<String, String> context) {}
    }
}
