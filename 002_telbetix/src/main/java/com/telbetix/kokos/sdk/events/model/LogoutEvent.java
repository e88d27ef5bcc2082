/*
 * Logout event carrying the KokosUser that logged out, next to the source and timestamp kept by
 * BaseEvent; it can be built in code or read from JSON.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.KokosUser;

/**
 * Event produced when a user logs out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogoutEvent extends BaseEvent
{
    private KokosUser user;

    /**
     * Code path: only source goes to BaseEvent, so the timestamp is whatever its one-argument
     * constructor assigns.
     */
    public LogoutEvent(String source, KokosUser user)
    {
        super(source);
        this.user = user;
    }

    /**
     * Jackson builds the event through this constructor from the source, timestamp and user keys;
     * a missing key arrives as null.
     */
    @JsonCreator
    public LogoutEvent(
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
        return "LogoutEvent{" +
                "source='" + getSource() + '\'' +
                ", timestamp=" + getTimestamp() +
                ", user=" + user +
                '}';
    }
}
