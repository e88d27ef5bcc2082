package com.telbetix.kokos.model;

/**
 * The request of the Lambda handler: {"fun": {...}, "user": {...}}.
 */
public class ExecuteFunFunctionPayloadDTO {
    private Fun fun;
    private KokosUser user;

    public Fun getFun() {
        return fun;
    }

    public KokosUser getUser() {
        return user;
    }
}
