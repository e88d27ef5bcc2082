/*
 * Checked exception naming an unsupported sort order, with the supported orders in its message.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class OrderNotSupportedException extends Exception {
        public OrderNotSupportedException(String order, String message) {
            super(String.format("Order %s not supported. Orders supported: %s", order, message));
        }
    }
