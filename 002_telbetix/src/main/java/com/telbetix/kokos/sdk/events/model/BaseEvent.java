package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

/**
 * What every event carries: the system it comes from and when it was built (epoch milliseconds).
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseEvent {
    private final String source;
    private final Long timestamp;

    public BaseEvent(String source) {
        this(source, System.currentTimeMillis());
    }

    @JsonCreator
    public BaseEvent(@JsonProperty("source") String source, @JsonProperty("timestamp") Long timestamp) {
        this.source = source;
        this.timestamp = timestamp;
    }
}
