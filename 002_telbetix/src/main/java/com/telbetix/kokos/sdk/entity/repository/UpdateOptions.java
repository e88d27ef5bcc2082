/*
 * Carries how an update is applied: a strategy and the OAVs it touches. defaults gives a null
 * strategy and an empty set. of turns a null set into an empty one, so getUpdatedOavs never
 * returns null.
 */
package com.telbetix.kokos.sdk.entity.repository;

import java.util.HashSet;
import java.util.Set;

/**
 * A null strategy takes the repository default; empty updatedOavs means all OAVs.
 */
public class UpdateOptions {
    private UpdateStrategy strategy;
    private Set<String> updatedOavs = new HashSet<>();

    public static UpdateOptions defaults() {
        return new UpdateOptions();
    }

    public static UpdateOptions of(UpdateStrategy strategy, Set<String> updatedOavs) {
        UpdateOptions options = new UpdateOptions();
        options.strategy = strategy;
        options.updatedOavs = updatedOavs == null ? new HashSet<>() : updatedOavs;
        return options;
    }

    public UpdateStrategy getStrategy() {
        return strategy;
    }

    public Set<String> getUpdatedOavs() {
        return updatedOavs;
    }
}
