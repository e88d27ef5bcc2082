/*
 * Event whose payload is a one-level map of strings. Jackson builds it from source, timestamp and
 * dataTable; source and timestamp are passed up to BaseEvent and the map is kept here.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A more restricted version of basic event. Its dataTable is a single level key-value table of Strings i.e. {@code HashMap<String, String>}
 * @see BaseEvent
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixEvent extends BaseEvent {

    /**
     * May be null when the JSON has no dataTable key; getDataTable then returns null and toString
     * prints dataTable='null'.
     */
    private Map<String,String> dataTable;

    @JsonCreator
    public TelbetixEvent(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("dataTable") Map<String, String> dataTable) {
        super( source, timestamp);
        this.dataTable = dataTable;
    }

    public Map<String, String> getDataTable() {
        return dataTable;
    }

    public void setDataTable(Map<String, String> dataTable) {
        this.dataTable = dataTable;
    }

    @Override
    public String toString() {
        // Quotes every value, the timestamp included, so a null timestamp prints as
        // timestamp='null' and a map prints as dataTable='{k=v}'.
        return "{" +
                " source='" + getSource() + '\'' +
                ", timestamp='" + getTimestamp() + '\'' +
                ", dataTable='" + getDataTable() + '\'' +
                '}';
    }
}
