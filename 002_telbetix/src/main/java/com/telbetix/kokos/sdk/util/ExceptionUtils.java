package com.telbetix.kokos.sdk.util;

public class ExceptionUtils {

    /**
     * The messages of the exception and of its causes, joined with " - " (the class name stands for
     * a missing message).
     */
    public static String concatenateAllCause(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (!text.isEmpty()) {
                text.append(" - ");
            }
            text.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
        }
        return text.toString();
    }
}
