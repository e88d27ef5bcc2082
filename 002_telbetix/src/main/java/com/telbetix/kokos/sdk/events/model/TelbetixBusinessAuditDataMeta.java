package com.telbetix.kokos.sdk.events.model;

public record TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData level) {
}
