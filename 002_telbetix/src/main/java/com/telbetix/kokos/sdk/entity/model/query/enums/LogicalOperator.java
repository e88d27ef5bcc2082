/*
 * Enum of the two logical connectives, each holding its keyword string.
 */
package com.telbetix.kokos.sdk.entity.model.query.enums;

public enum LogicalOperator {
    AND("AND"),
    OR("OR");

    final String value;

    LogicalOperator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
