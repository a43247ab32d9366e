/*
 * Fixes the metric name sent for each kind of component event. JobEventHandlerRegistryTest expects
 * these exact strings, for example component_rows_total for a flowexecution event.
 */
package org.talend.observability.common.model;

/**
 * Names of the metrics that the component event handlers send.
 */
public enum ComponentMetricType {
    COMPONENT_START_TIME("component_start_time_seconds"),
    COMPONENT_EXECUTION_DURATION("component_execution_duration_milliseconds"),
    COMPONENT_ROWS_TOTAL("component_rows_total"),
    COMPONENT_ERROR("component_errors_total");

    private final String name;

    ComponentMetricType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
