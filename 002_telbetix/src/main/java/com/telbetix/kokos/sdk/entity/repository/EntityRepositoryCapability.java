package com.telbetix.kokos.sdk.entity.repository;

/**
 * Defines the capabilities that an {@link EntityRepository} can support.
 */
public enum EntityRepositoryCapability {

    /**
     * The repository can apply sorting.
     */
    SORTING,

    /**
     * The repository can apply filters.
     */
    FILTERING,

    /**
     * The repository supports pagination.
     */
    PAGINATION

}
