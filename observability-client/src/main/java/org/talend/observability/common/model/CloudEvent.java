package org.talend.observability.common.model;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.UUID;
import java.util.function.UnaryOperator;

import shaded.obs.com.fasterxml.jackson.annotation.JsonCreator;
import shaded.obs.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import shaded.obs.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents an abstraction of an event that occurs.
 *
 * Notes:
 * - subject is not used (optional)
 *
 * @param <T> Event type specialization
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudEvent<T> {

    /**
     * Not stored per event. Any "specversion" in incoming JSON is ignored and "1.0" is always
     * written.
     */
    private static final String CLOUD_EVENT_SPEC_VERSION = "1.0";
    private static final String DATA_SCHEMA_CURRENT_VERSION = "1.0.0";

    private final UUID id;
    private final String type;
    private final URI source;
    private final ZonedDateTime time;

    @JsonProperty("dataschemaversion")
    private final String dataSchemaVersion;

    @JsonProperty("accountid")
    private final UUID accountId;

    private final T data;

    /**
     * Instances are made only through Builder, either directly or via newEvent and newBuilder.
     */
    private CloudEvent(Builder<T> builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.source = builder.source;
        this.time = builder.time;
        this.dataSchemaVersion = builder.dataSchemaVersion;
        this.accountId = builder.accountId;
        this.data = builder.data;
    }

    /**
     * Builds the event from mandatory attributes.
     * The other optional attributes can be set with the builder
     *
     *
     * @param id Unique identifier of the cloud event.
     * @param type Indicates the type of this event.
     * @param source The event producer URI.
     * @param time This timestamp indicates when this event occurred.
     * @param dataSchemaVersion Data schema version
     * @param accountId Event tenant accountId
     * @param data Data content of the event.
     * @param <T> Data type specialization
     * @return CloudEvent instance
     */
    @JsonCreator
    static <T> CloudEvent<T> newEvent(
            @JsonProperty(value = "id", required = true) UUID id,
            @JsonProperty (value = "type", required = true) String type,
            @JsonProperty (value = "source", required = true) URI source,
            @JsonProperty ("time") ZonedDateTime time,
            @JsonProperty ("dataschemaversion") String dataSchemaVersion,
            @JsonProperty ("accountid") UUID accountId,
            @JsonProperty ("data") T data) {

        // JSON values go to the setters unconditionally. A missing "time" therefore ends up null
        // instead of the builder's current time, and a missing "dataschemaversion" stays null and
        // falls back in getDataSchemaVersion.
        return new CloudEvent.Builder<>(type, source, data)
                .id(id).accountId(accountId).time(time)
                .dataSchemaVersion(dataSchemaVersion)
                .build();
    }

    /**
     * @return the current specification version used
     */
    @JsonProperty("specversion")
    public String getSpecVersion() {
        return CLOUD_EVENT_SPEC_VERSION;
    }

    public UUID getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    public URI getSource() {
        return source;
    }

    public ZonedDateTime getTime() {
        return time;
    }

    /**
     * Evaluates the data schema version that may be defined for this instance or returns the default one.
     *
     * @return the data schema versions
     */
    public String getDataSchemaVersion() {
        // Events built without a schema version report "1.0.0". Only newEvent and newBuilder can
        // set another one.
        if (dataSchemaVersion != null) {
            return dataSchemaVersion;
        } else {
            return CloudEvent.DATA_SCHEMA_CURRENT_VERSION;
        }
    }

    public UUID getAccountId() {
        return accountId;
    }

    /**
     * The new event shares the same data object, not a copy.
     */
    public Builder<T> newBuilder() {
        return newBuilder(d -> d);
    }

    /**
     * The id is not carried over, so the builder keeps the fresh random id from its constructor.
     * Time, schema version and accountId are copied from this event.
     */
    public Builder<T> newBuilder(UnaryOperator<T> dataCloneMethod) {
        return new Builder<T>(this.type, this.source, dataCloneMethod.apply(data))
                .time(this.time)
                .dataSchemaVersion(this.dataSchemaVersion)
                .accountId(this.accountId);
    }

    /**
     * Builder method for a CloudEvent of a specific type
     *
     * @param type The CloudEvent type
     * @param source The CloudEvent source
     * @param data the CloudEvent data
     * @param <T> The CloudEvent data type
     * @return the event builder
     */
    public static<T> Builder<T> builder(String type, URI source, T data) {
        return new Builder<>(type, source, data);
    }


    /**
     * Builder to create a CloudEvent object.
     * @param <T> The inner data type
     */
    public static class Builder<T> {

        private UUID id;
        private final String type;
        private final URI source;
        private ZonedDateTime time;
        private String dataSchemaVersion;
        private UUID accountId;
        private final T data;

        /**
         * Defaults to a random id and the current time. accountId and dataSchemaVersion start
         * null.
         */
        public Builder(String type, URI source, T data) {
            this.id = UUID.randomUUID();
            this.time = ZonedDateTime.now();
            this.type = type;
            this.source = source;
            this.data = data;
        }

        public Builder<T> id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder<T> time(ZonedDateTime time) {
            this.time = time;
            return this;
        }

        public Builder<T> accountId(UUID accountId) {
            this.accountId = accountId;
            return this;
        }

        /**
         * Private, so callers outside this class cannot change the schema version.
         */
        private Builder<T> dataSchemaVersion(String dataSchemaVersion) {
            this.dataSchemaVersion = dataSchemaVersion;
            return this;
        }


        /**
         * Nothing is validated, so null type, source or data are accepted.
         */
        public CloudEvent<T> build() {
            return new CloudEvent<>(this);
        }
    }
}
