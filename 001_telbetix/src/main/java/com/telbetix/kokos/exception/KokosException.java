package com.telbetix.kokos.exception;

/**
 * Checked failure of a Kokos polyglot call or tool, with its cause when there is one.
 */
public class KokosException extends Exception {

    public KokosException(String message) {
        super(message);
    }

    public KokosException(Throwable cause) {
        super(cause);
    }

    public KokosException(String message, Throwable cause) {
        super(message, cause);
    }
}
