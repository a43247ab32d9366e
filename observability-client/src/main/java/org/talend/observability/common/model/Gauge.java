/*
 * Holds a metric whose value is a Double. It is created either by Jackson from the JSON properties
 * name, category, context, time, frequencyMs and value, or by the seven-argument constructor,
 * which also records an event id. GaugeBuilder starts from a name, takes a value and, on build,
 * hands that value to baseBuilder.buildGauge. newInnerBuilder returns such a builder already
 * holding this gauge's value.
 */
package org.talend.observability.common.model;

import java.time.OffsetDateTime;
import java.util.Map;

import shaded.obs.com.fasterxml.jackson.annotation.JsonCreator;
import shaded.obs.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class representing a Metric within a set
 */
public class Gauge extends Metric {

    public static final String TYPE = "gauge";

    private Double value;

    /**
     * Used when deserialising JSON, and eventId stays unset here because no JSON property feeds
     * it.
     */
    @JsonCreator
    Gauge(@JsonProperty("name") String name,
          @JsonProperty("category") String category,
          @JsonProperty("context") Map<String, String> context,
          @JsonProperty("time") OffsetDateTime time,
          @JsonProperty("frequencyMs") Integer frequencyMs,
          @JsonProperty("value") Double value) {

        this.name = name;
        this.category = category;
        this.context = context;
        this.time = time;
        this.frequencyMs = frequencyMs;
        this.value = value;
    }

    Gauge(String name,
          String category,
          Map<String, String> context,
          OffsetDateTime time,
          Integer frequencyMs,
          Double value,
          String eventId) {

        this.name = name;
        this.category = category;
        this.context = context;
        this.time = time;
        this.frequencyMs = frequencyMs;
        this.value = value;
        this.eventId = eventId;
    }


    @Override
    public MetricType getType() {
        return MetricType.GAUGE;
    }

    public Double getValue() {
        return value;
    }

    @Override
    protected GaugeBuilder newInnerBuilder(String name) {
        // The builder starts with this gauge's value, so the value survives unless value is called
        // with another Double, including null.
        return new GaugeBuilder(name).value(value);
    }

    public static class GaugeBuilder extends Metric.AbstractBuilder {

        private Double value;

        protected GaugeBuilder(String name) {
            super(name);
        }

        public GaugeBuilder value(Double value) {
            this.value = value;
            return this;
        }

        @Override
        public Gauge build() {
            return baseBuilder.buildGauge(value);
        }
    }

}
