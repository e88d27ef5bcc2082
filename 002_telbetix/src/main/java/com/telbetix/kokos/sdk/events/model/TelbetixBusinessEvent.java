package com.telbetix.kokos.sdk.events.model;

import lombok.Getter;

/**
 * A change of a business object: its type is the object class followed by "_" and the operation,
 * data the audit data as JSON (see TelbetixBusinessAuditData).
 */
@Getter
public class TelbetixBusinessEvent extends BaseEvent {
    private final String eventType;
    private final String app;
    private final String user;
    private final String objClass;
    private final String objCode;
    private final String data;

    public TelbetixBusinessEvent(String eventType, String app, String user, Long timestamp, String objClass, String objCode, String data, String source) {
        super(source, timestamp);
        this.eventType = eventType;
        this.app = app;
        this.user = user;
        this.objClass = objClass;
        this.objCode = objCode;
        this.data = data;
    }
}
