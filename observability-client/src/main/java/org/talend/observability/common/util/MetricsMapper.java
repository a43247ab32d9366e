/*
 * Turns any object into a JSON string through one shared, pre-configured ObjectMapper.
 */
package org.talend.observability.common.util;

import shaded.obs.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.obs.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.obs.com.fasterxml.jackson.databind.SerializationFeature;
import shaded.obs.com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Writes the model as JSON, with dates as ISO-8601 strings.
 */
public final class MetricsMapper {

    /**
     * JavaTimeModule lets Jackson handle java.time values such as a metric's OffsetDateTime.
     * Disabling WRITE_DATES_AS_TIMESTAMPS writes them as strings rather than numbers. The mapper
     * is configured once here and only used afterwards.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private MetricsMapper() {
    }

    public static String toJSON(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }
}
