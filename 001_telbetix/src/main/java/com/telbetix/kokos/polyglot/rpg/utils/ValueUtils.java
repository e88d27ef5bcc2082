/*
 * Parses a literal by checked order: a quote keeps it a String, a dot makes a Double, exact
 * true/false a Boolean, anything else an Integer, so "abc" throws NumberFormatException.
 */
package com.telbetix.kokos.polyglot.rpg.utils;

public class ValueUtils {
    public static Object getValue(String stringValue) {
        if (stringValue.contains("'")) {
            return stringValue;
        } else if (stringValue.contains(".")) {
            return Double.parseDouble(stringValue);
        } else if (stringValue.equals("false") || stringValue.equals("true")) {
            return Boolean.parseBoolean(stringValue);
        } else {
            return Integer.parseInt(stringValue);
        }
    }
}
