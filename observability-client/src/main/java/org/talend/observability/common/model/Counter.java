/*
 * Holds a metric whose value is a Long. It is built either by Jackson from a JSON object with
 * name, category, context, time, frequencyMs and value, or by the seven-argument constructor,
 * which also stores an event id. newInnerBuilder returns a CounterBuilder that already holds this
 * counter's value. CounterBuilder.build then passes that value to baseBuilder.buildCounter, so the
 * value travels beside whatever the parent AbstractBuilder keeps.
 */
package org.talend.observability.common.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;

import shaded.obs.com.fasterxml.jackson.annotation.JsonCreator;
import shaded.obs.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class representing a Metric within a set
 */
public class Counter extends Metric {

    public static final String TYPE = "counter";

    @Getter
    private Long value;

    /**
     * Jackson uses this constructor when reading JSON, and eventId is left unset because no JSON
     * property maps to it.
     */
    @JsonCreator
    Counter(@JsonProperty("name") String name,
            @JsonProperty("category") String category,
            @JsonProperty("context") Map<String, String> context,
            @JsonProperty("time") OffsetDateTime time,
            @JsonProperty("frequencyMs") Integer frequencyMs,
            @JsonProperty("value") Long value) {

        this.name = name;
        this.category = category;
        this.context = context;
        this.time = time;
        this.frequencyMs = frequencyMs;
        this.value = value;
    }

    Counter(String name,
            String category,
            Map<String, String> context,
            OffsetDateTime time,
            Integer frequencyMs,
            Long value,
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
        return MetricType.COUNTER;
    }

    @Override
    protected CounterBuilder newInnerBuilder(String name) {
        // A builder obtained here starts with this counter's value, so the value is kept unless
        // value is called again with another Long.
        return new CounterBuilder(name).value(value);
    }

    public static class CounterBuilder extends Metric.AbstractBuilder {

        private Long value;

        protected CounterBuilder(String name) {
            super(name);
        }

        public CounterBuilder value(Long value) {
            this.value = value;
            return this;
        }

        @Override
        public Counter build() {
            return baseBuilder.buildCounter(value);
        }
    }

}
