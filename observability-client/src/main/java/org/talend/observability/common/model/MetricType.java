/*
 * Links each metric kind to the string held in Counter.TYPE or Gauge.TYPE. Through @JsonValue,
 * Jackson writes that string instead of the constant's name.
 */
package org.talend.observability.common.model;

import shaded.obs.com.fasterxml.jackson.annotation.JsonValue;

public enum MetricType {
    COUNTER(Counter.TYPE),
    GAUGE(Gauge.TYPE);

    private final String type;

    MetricType(final String type) {
        this.type = type;
    }

    /**
     * The type as written in the JSON.
     */
    @JsonValue
    public String getType() {
        return type;
    }
}
