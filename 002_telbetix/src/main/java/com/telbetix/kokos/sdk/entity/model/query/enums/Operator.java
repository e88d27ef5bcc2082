/*
 * Maps comparison and text-matching operators to their accepted string tokens. A token resolves to
 * a constant ignoring case, and an unknown token raises an exception that lists every supported
 * token.
 */
package com.telbetix.kokos.sdk.entity.model.query.enums;

import com.telbetix.kokos.sdk.entity.exception.OperatorNotSupportedException;

import java.util.Arrays;
import java.util.List;

public enum Operator {
    greaterThan(">", "GT"),
    greaterOrEquals(">=", "GE"),
    lessThan("<", "LT"),
    lessOrEquals("<=", "LE"),
    notEquals("<>", "NE"),
    equals("=", "EQ"),
    inlist("LS"),
    outOfList("LN"),
    contains("SC"),
    notContains("NS"),
    startsWith("BG"),
    endsWith("ED");

    final List<String> values;

    Operator(String... values) {
        this.values = Arrays.asList(values);
    }

    /**
     * The input is uppercased before matching, so "gt" and "GT" both give greaterThan, while
     * symbols such as ">=" are unaffected. A null value throws NullPointerException before any
     * match is tried.
     */
    public static Operator get(String value) throws Exception {
        for (Operator op : Operator.values()) {
            if (op.values.contains(value.toUpperCase()))
                return op;
        }

        throw new OperatorNotSupportedException(value, getOperatorSupportedAsString());
    }

    static String getOperatorSupportedAsString() {
        StringBuilder sb = new StringBuilder();
        for (Operator op : Operator.values()) {
            sb.append(String.format("(%s - %s), ", op.values, op.name()));
        }

        // Drops the trailing ", " left after the last entry, giving text like "([>, GT] -
        // greaterThan), ..., ([ED] - endsWith)".
        return sb.substring(0, sb.length() - 2);
    }

    public String getRawValue() {
        return values.getFirst();
    }

    public String getAlphanumericValue() {
        // Symbolic operators return their letter code, so equals gives "EQ". Word-only operators
        // hold one token, so for them the raw value is returned.
        if (this.values.size() > 1)
            return this.values.get(1);
        return getRawValue();
    }
}
