/*
 * Update modes: PATCH copies only present values, while REPLACE overwrites every non-id attribute.
 */
package com.telbetix.kokos.sdk.entity.repository;

public enum UpdateStrategy {
    PATCH,
    REPLACE
}
