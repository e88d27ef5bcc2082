/*
 * Sort direction enum, resolved from a string ignoring case; an unknown string raises an exception
 * that lists the supported directions.
 */
package com.telbetix.kokos.sdk.entity.model.query.enums;

import com.telbetix.kokos.sdk.entity.exception.OrderNotSupportedException;

import java.util.Arrays;
import java.util.List;

public enum Order {
    ASC("ASC"),
    DESC("DESC");

    final List<String> values;

    Order(String... values) {
        this.values = Arrays.asList(values);
    }

    public static Order get(String value) throws Exception {
        for (Order op : Order.values()) {
            if (op.values.contains(value.toUpperCase()))
                return op;
        }

        throw new OrderNotSupportedException(value, getOrderSupportedAsString());
    }

    static String getOrderSupportedAsString() {
        StringBuilder sb = new StringBuilder();
        for (Order op : Order.values()) {
            sb.append(String.format("(%s - %s), ", op.values, op.name()));
        }

        // Trims the final separator, yielding "([ASC] - ASC), ([DESC] - DESC)".
        return sb.substring(0, sb.length() - 2);
    }
}
