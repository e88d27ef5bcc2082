package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;
import java.util.Optional;

/**
 * The main interface that should be implemented (at least partially) in a
 * strong type class definition, in order to bind the representation to Telbetix
 * specific data models.
 */
public interface EntityInterface {

	/**
	 * Provides a value based on the provided Telbetix operational attribute id.
	 *
	 * @param oavId Telbetix OAV to load the value from
	 * @return optional value found for the Telbetix OAV
	 */
	Optional<Object> getOavValue(String oavId);

	/**
	 * Performs the value set based on the provided Telbetix operational attribute id.
	 * It should correctly update the value in the Java class data structure, that
	 * corresponds to the value from the Telbetix object.
	 *
	 * @param oavId    Telbetix OAV to set the value of
	 * @param oavValue new value for the Telbetix OAV
	 */
	void setOavValue(String oavId, Object oavValue);

	/**
	 * Provides a view on {@link EntityDefinition} for the provided entity class, which
	 * should define minimal information about the Java object representation. The
	 * {@link ExecutionContext} will be passed to better produce the definition, if
	 * needed.
	 *
	 * @param entityClass  entity class of the requested definition
	 * @param context 	   context in which the request was performed
	 * @return definition of the requested entity
	 *
	 * @throws RepositoryException
	 */
	EntityDefinition getEntityDefinition(String entityClass, ExecutionContext context) throws RepositoryException;

	/**
	 * This asks for a single definition with a null entityClass. List.of rejects null, so an
	 * implementation that returns null makes this throw NullPointerException.
	 */
	default List<EntityDefinition> getEntityDefinitions(ExecutionContext executionContext) throws RepositoryException {
		return List.of(getEntityDefinition(null, executionContext));
	}

}
