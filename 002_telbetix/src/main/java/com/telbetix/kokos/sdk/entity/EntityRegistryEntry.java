/*
 * Pairs a sample entity instance, from which EntityManager obtains the entity definition, with the
 * repository that stores that entity type.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryInterface;

public class EntityRegistryEntry<T extends EntityInterface> {
	/**
	 * Holds an entity instance of type T.
	 */
	private T entityClass;
	private EntityRepositoryInterface<T> entityRepository;

	public T getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(T entityClass) {
		this.entityClass = entityClass;
	}

	public EntityRepositoryInterface<T> getEntityRepository() {
		return entityRepository;
	}

	public void setEntityRepository(EntityRepositoryInterface<T> entityRepository) {
		this.entityRepository = entityRepository;
	}

}
