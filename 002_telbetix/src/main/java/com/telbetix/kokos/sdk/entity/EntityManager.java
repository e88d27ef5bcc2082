/*
 * Wraps the repository registered for an entity class code and exposes typed create, read, update
 * and delete on it. The constructor looks up the registry entry, asks its sample entity for the
 * definition, and keeps the entry's repository. Every operation builds a fresh repository context
 * from that definition, the execution context and update options. It also turns the definition's
 * actions into data nodes and can instantiate the entity type found in the repository's generic
 * signature.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityActionDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryInterface;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.repository.UpdateOptions;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityManager<T extends EntityInterface> implements AutoCloseable {
	private final EntityDefinition definition;
	private final EntityRepositoryInterface<T> repository;
	private final ExecutionContext executionContext;

	/**
	 * The registry stores entries by wildcard type, so this cast does not check that T matches the
	 * registered type; an unknown code throws EntityNotFoundException.
	 */
	public EntityManager(String entityClass, ExecutionContext context) throws RepositoryException {
		EntityRegistryEntry<T> entry = (EntityRegistryEntry<T>) EntityRegistry.getInstance()
				.getRegistryEntry(entityClass);
		this.definition = entry.getEntityClass().getEntityDefinition(entityClass, context);
		this.repository = entry.getEntityRepository();
		this.executionContext = context;
	}

	public EntityDefinition getDefinition() {
		return definition;
	}

	public EntityRepositoryInterface<T> getRepository() {
		return repository;
	}

	/**
	 * Needs an accessible no-arg constructor; any reflective failure is rethrown as
	 * IllegalStateException.
	 */
	public T newInstance() {
		Class<?> entityClass = resolveEntityClass(repository.getClass());
		if (entityClass == null) {
			throw new IllegalStateException("Unable to resolve entity type for repository " + repository.getClass().getName());
		}
		try {
			return (T) entityClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create a new instance of " + entityClass.getName(), e);
		}
	}

	public FindResult<T> find() throws RepositoryException {
		return find(EntityQuery.none());
	}

	public FindResult<T> find(EntityQuery query) throws RepositoryException {
		return repository.find(context(UpdateOptions.defaults()), query == null ? EntityQuery.none() : query);
	}

	public T findById(Object id) throws RepositoryException {
		return repository.findById(context(UpdateOptions.defaults()), id);
	}

	public T create(T entity) throws RepositoryException {
		return repository.save(context(UpdateOptions.defaults()), entity);
	}

	public T updateById(Object id, T entity) throws RepositoryException {
		return updateById(id, entity, UpdateOptions.defaults());
	}

	/**
	 * The only path that takes caller-chosen options; every other operation uses
	 * UpdateOptions.defaults().
	 */
	public T updateById(Object id, T entity, UpdateOptions options) throws RepositoryException {
		return repository.updateById(context(options), id, entity);
	}

	public void deleteById(Object id) throws RepositoryException {
		repository.deleteById(context(UpdateOptions.defaults()), id);
	}

	public List<TelbetixDataNode> resolveActions(EntityInterface entity) {
		List<TelbetixDataNode> result = new ArrayList<>();

		// The first two characters fill [T1] and the rest [P1]: ABxyz gives AB and xyz, AB gives
		// AB and empty, and a one-character code A gives A and empty.
		String type = definition.getEntityClass().length() > 1 ? definition.getEntityClass().substring(0, 2) : definition.getEntityClass();
		String parameter = definition.getEntityClass().length() > 2 ? definition.getEntityClass().substring(2) : "";

		for (String actionKey : definition.getActionDefinitions().keySet()) {
			EntityActionDefinition action = definition.getActionDefinitions().get(actionKey);
			// Pattern.quote and Matcher.quoteReplacement make placeholder and value literal, so a
			// $ or backslash in a value is copied as is.
			String exec = action.getExec()
					.replaceAll(Pattern.quote("[T1]"), Matcher.quoteReplacement(type))
					.replaceAll(Pattern.quote("[P1]"), Matcher.quoteReplacement(parameter));
			Optional<Object> id = entity.getOavValue(definition.getIdOav());
			// Without an id value the [K1] placeholder stays in the text unchanged.
			if (id.isPresent()) {
				exec = exec.replaceAll(Pattern.quote("[K1]"), Matcher.quoteReplacement(id.get().toString()));
			}

			result.add(TelbetixDataNodeBuilder.builder()
					.obj("J1", "FUN")
					.value(exec)
					.fun(exec)
					.decode(action.getDescription())
					.icon(action.getIcon())
					.build());
		}
		return result;
	}

	private EntityRepositoryContext context(UpdateOptions options) {
		return EntityRepositoryContext.builder()
				.entityClass(definition.getEntityClass())
				.executionContext(executionContext)
				.idOav(definition.getIdOav())
				.updateOptions(options)
				.build();
	}

	/**
	 * Searches the generic interfaces first, then walks up the superclass chain; Object and
	 * interfaces have no generic superclass, which ends the walk with null.
	 */
	private Class<?> resolveEntityClass(Class<?> repositoryClass) {
		for (Type genericInterface : repositoryClass.getGenericInterfaces()) {
			Class<?> entityClass = resolveEntityClass(genericInterface);
			if (entityClass != null) {
				return entityClass;
			}
		}
		Type genericSuperclass = repositoryClass.getGenericSuperclass();
		return genericSuperclass == null ? null : resolveEntityClass(genericSuperclass);
	}

	/**
	 * Takes the first type argument of a parameterized EntityRepositoryInterface or subtype when
	 * it is a concrete class, so class R implements EntityRepositoryInterface<Foo> resolves to
	 * Foo; a type variable such as E in Base<E> is skipped and the search continues into the raw
	 * type's hierarchy.
	 */
	private Class<?> resolveEntityClass(Type type) {
		if (type instanceof ParameterizedType parameterizedType) {
			if (parameterizedType.getRawType() instanceof Class<?> rawType
					&& EntityRepositoryInterface.class.isAssignableFrom(rawType)) {
				Type entityType = parameterizedType.getActualTypeArguments()[0];
				if (entityType instanceof Class<?> resolved) {
					return resolved;
				}
			}
			return resolveEntityClass(parameterizedType.getRawType());
		}
		if (type instanceof Class<?> cls) {
			return resolveEntityClass(cls);
		}
		return null;
	}

	@Override
	public void close() throws Exception {
		if (repository != null) {
			repository.close();
		}
	}
}
