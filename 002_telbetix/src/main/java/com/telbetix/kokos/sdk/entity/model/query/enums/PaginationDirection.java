/*
 * Enum of the two directions a page can move in.
 */
package com.telbetix.kokos.sdk.entity.model.query.enums;

public enum PaginationDirection {
    NEXT,
    PREVIOUS
}
