/*
 * Lazily created singleton mapping entity class rules to a sample entity and its repository; it
 * starts with one rule, OG, bound to KokosObject and KokosObjectRepository.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryInterface;
import com.telbetix.kokos.sdk.model.KokosObject;
import com.telbetix.kokos.sdk.repository.KokosObjectRepository;

import java.util.HashMap;
import java.util.Map;

public class EntityRegistry {

	private static EntityRegistry INSTANCE = null;
	private final Map<String, EntityRegistryEntry<? extends EntityInterface>> entityRegistry = new HashMap<>();

	private EntityRegistry() {
		register("OG", new KokosObject(), new KokosObjectRepository());
	}

	public static synchronized EntityRegistry getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EntityRegistry();
		}
		return INSTANCE;
	}

	/**
	 * The next getInstance builds a new registry holding only the OG rule; earlier registrations
	 * are lost.
	 */
	public static synchronized void reset() {
		INSTANCE = null;
	}

	/**
	 * Registering a rule again replaces its entry; a rule ending with * acts as a prefix match in
	 * getRegistryEntry.
	 */
	public <T extends EntityInterface> void register(String entityRule, T entity, EntityRepositoryInterface<T> repository) {
		EntityRegistryEntry<T> entry = new EntityRegistryEntry<>();
		entry.setEntityClass(entity);
		entry.setEntityRepository(repository);
		entityRegistry.put(entityRule, entry);
	}

	public Map<String, EntityRegistryEntry<? extends EntityInterface>> getRegistry() {
		return entityRegistry;
	}

	public EntityRegistryEntry<? extends EntityInterface> getRegistryEntry(String entityClass) throws EntityNotFoundException {
		if (entityRegistry.containsKey(entityClass)) {
			return entityRegistry.get(entityClass);
		}
		
		// Rules ending with "*" match any entity class starting with the rule's prefix
		for (Map.Entry<String, EntityRegistryEntry<? extends EntityInterface>> entry : entityRegistry.entrySet()) {
			// HashMap iteration order is unspecified, so when several wildcard rules match, which
			// one wins is not defined; AB* matches AB and ABC, and * alone matches every code.
			if (entry.getKey().endsWith("*") && entityClass.startsWith(entry.getKey().substring(0, entry.getKey().length() - 1))) {
				return entry.getValue();
			}
		}
		
		throw new EntityNotFoundException(entityClass);
	}
}
