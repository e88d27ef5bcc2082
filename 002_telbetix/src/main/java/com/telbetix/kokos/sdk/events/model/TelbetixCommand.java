/*
 * TelbetixEvent variant that adds an environment string; Jackson reads it from JSON with unknown
 * fields ignored, and every other field is held by the parent classes.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * @see TelbetixEvent
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixCommand extends TelbetixEvent {

    /**
     * The only field added over TelbetixEvent; it is not passed to the superclass, so the parent's
     * toString leaves it out.
     */
    private String environment;

    /**
     * Jackson entry point; only environment is kept here, while source, timestamp and dataTable go
     * to TelbetixEvent.
     */
    @JsonCreator
    public TelbetixCommand(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("environment") String environment,
            @JsonProperty("dataTable") Map<String, String> dataTable) {
        super(source, timestamp, dataTable);
        this.environment = environment;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public String toString() {
        // Puts environment first and quotes every value, the timestamp and the map's own toString
        // included, e.g. { environment='dev', source='s', timestamp='5', dataTable='{k=v}'}.
        return "{" +
                " environment='" + getEnvironment() + '\'' +
                ", source='" + getSource() + '\'' +
                ", timestamp='" + getTimestamp() + '\'' +
                ", dataTable='" + getDataTable() + '\'' +
                '}';
    }
}
