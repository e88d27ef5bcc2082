package com.telbetix.kokos.sdk.caller;

/**
 * A FUN could not be executed on another ME.
 */
public class MicroExecutorServiceCallerException extends Exception {
    public MicroExecutorServiceCallerException(String message, Throwable cause) {
        super(message, cause);
    }
}
