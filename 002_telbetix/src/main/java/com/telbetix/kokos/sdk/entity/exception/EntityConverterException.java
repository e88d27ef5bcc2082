/*
 * A checked exception for a value that cannot be converted; the no-argument form uses a fixed
 * message.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class EntityConverterException extends Exception {
    public EntityConverterException() {
        super("Unable to convert the value");
    }

    public EntityConverterException(String message) {
        super(message);
    }

    public EntityConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
