/*
 * A checked exception that carries only a message, no cause.
 */
package com.telbetix.kokos.sdk.model;

public class KokosException extends Exception {
    public KokosException(String message) {
        super(message);
    }
}
