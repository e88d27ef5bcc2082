/*
 * Session refresh event pairing the refreshed KokosUser with the source and timestamp held by
 * BaseEvent, buildable directly or from JSON with unknown fields ignored.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.KokosUser;

/**
 * Event produced when a user session is refreshed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionRefreshEvent extends BaseEvent
{
    private KokosUser user;

    public SessionRefreshEvent(String source, KokosUser user)
    {
        super(source);
        this.user = user;
    }

    /**
     * Used by Jackson on deserialization: source and timestamp are passed up to BaseEvent and user
     * is stored here; absent keys become null.
     */
    @JsonCreator
    public SessionRefreshEvent(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("user") KokosUser user)
    {
        super(source, timestamp);
        this.user = user;
    }

    public KokosUser getUser()
    {
        return user;
    }

    public void setUser(KokosUser user)
    {
        this.user = user;
    }

    @Override
    public String toString()
    {
        // Prints the source quoted and the timestamp and user unquoted, e.g.
        // SessionRefreshEvent{source='x', timestamp=5, user=...}.
        return "SessionRefreshEvent{" +
                "source='" + getSource() + '\'' +
                ", timestamp=" + getTimestamp() +
                ", user=" + user +
                '}';
    }
}
