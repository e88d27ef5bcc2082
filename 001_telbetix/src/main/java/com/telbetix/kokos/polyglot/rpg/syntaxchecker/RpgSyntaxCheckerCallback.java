/*
 * Receives a syntax-check run's messages, errors and end; each method does nothing unless
 * overridden.
 */
package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

public interface RpgSyntaxCheckerCallback {
    default void onError(String error) {
    }

    default void onMessage(String message) {
    }

    default void onEnd() {
    }

    static RpgSyntaxCheckerCallback createDefaultInstance() {
        return new RpgSyntaxCheckerCallback() {};
    }
}
