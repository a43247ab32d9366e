/*
 * Defines the common fields of a metric and two ways to make one. Builder collects the shared
 * fields and then builds a Counter or a Gauge around a value. AbstractBuilder wraps its own
 * Builder for subclasses that build themselves through newInnerBuilder. Lombok writes a getter for
 * every field, and Jackson uses those getters when MetricsMapper writes a metric.
 */
package org.talend.observability.common.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;
import lombok.Value;

import shaded.obs.com.fasterxml.jackson.annotation.JsonIgnore;
import shaded.obs.com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Base of the metrics sent within a set: a named value with its category, context labels, time
 * and push frequency.
 */
@Getter
public abstract class Metric {

    protected String name;
    protected String category;
    protected Map<String, String> context;
    protected OffsetDateTime time;
    protected Integer frequencyMs;

    /**
     * Left out of the JSON when null. Builder passes no eventId to the Counter or Gauge
     * constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected String eventId;

    /**
     * Appears in the JSON as the type field. ObservabilityMetricsClientTest expects the values
     * counter and gauge there.
     */
    public abstract MetricType getType();

    protected abstract AbstractBuilder newInnerBuilder(String name);

    /**
     * Two metrics with the same name and context share an identifier.
     */
    @JsonIgnore
    public Identifier getIdentifier() {
        // @JsonIgnore keeps the identifier out of the JSON. Equality compares only name and
        // context, so rows_total with {job_name=a} and with {job_name=b} are two identifiers,
        // whatever their values or times.
        return new Identifier(name, context);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Value
    public static class Identifier {
        String name;
        Map<String, String> context;
    }

    /**
     * Each build creates the metric from the values set at that moment, so one builder can serve
     * several metrics.
     */
    public static class Builder {

        private final String name;
        private String category;
        private Map<String, String> context;
        private OffsetDateTime time;
        private Integer frequencyMs;

        private Builder(String name) {
            this.name = name;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder context(Map<String, String> context) {
            this.context = context;
            return this;
        }

        public Builder time(OffsetDateTime time) {
            this.time = time;
            return this;
        }

        public Builder frequencyMs(Integer frequencyMs) {
            this.frequencyMs = frequencyMs;
            return this;
        }

        /**
         * No field or value is checked here. A null name is only refused later by a validator, as
         * MetricValidatorWithCacheTest shows.
         */
        public Counter buildCounter(Long value) {
            return new Counter(name, category, context, time, frequencyMs, value);
        }

        public Gauge buildGauge(Double value) {
            return new Gauge(name, category, context, time, frequencyMs, value);
        }
    }

    public abstract static class AbstractBuilder {

        protected final Builder baseBuilder;

        /**
         * Each AbstractBuilder gets a fresh Builder for the given name, which subclasses reach
         * through baseBuilder.
         */
        protected AbstractBuilder(String name) {
            this.baseBuilder = builder(name);
        }

        public abstract Metric build();
    }
}
