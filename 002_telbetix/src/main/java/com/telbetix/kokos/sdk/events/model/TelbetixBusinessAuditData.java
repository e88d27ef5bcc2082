package com.telbetix.kokos.sdk.events.model;

import java.util.Map;

/**
 * The object before and after a change (null when it did not exist), with the outcome.
 */
public record TelbetixBusinessAuditData(Map<String, Object> before, Map<String, Object> after, TelbetixBusinessAuditDataMeta meta) {
}
