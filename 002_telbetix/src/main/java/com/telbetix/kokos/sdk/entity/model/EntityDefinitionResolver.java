/*
 * Builds the OAV definition tree for an annotated Java class by reading its declared @TelbetixOav
 * fields into EntityOavDefinitions keyed by OAV id. KS fields recurse into their class and KL
 * fields into their list item class. Other fields map to one data type or to an array of one data
 * type. A deque of the classes being resolved is shared down the recursion to reject self-nesting.
 * The dotted path built on the way is used only in error messages.
 */
package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.exception.EntityDefinitionException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the OAVs of a Java entity class: scalar fields, array fields and nested
 * objects (KS/KL).
 */
final class EntityDefinitionResolver {

	// OAV "physical types" used to tell a nested object from a scalar value.
	private static final String KS = "KS";
	private static final String KL = "KL";

	private EntityDefinitionResolver() {
	}

	/**
	 * The recursion starts with an empty prefix and ancestry, and validate receives only the root
	 * map once the whole tree is built.
	 */
	static Map<String, EntityOavDefinition> resolveOavs(String entityClass, Class<?> type) {
		Map<String, EntityOavDefinition> oavs = resolveOavs(entityClass, type, "", new ArrayDeque<>());
		EntityOavDefinitionValidator.validate(entityClass, oavs);
		return oavs;
	}

	private static Map<String, EntityOavDefinition> resolveOavs(String entityClass, Class<?> type, String pathPrefix,
			Deque<Class<?>> ancestry) {
		Map<String, EntityOavDefinition> oavs = new LinkedHashMap<>();
		// Only fields declared on this class are read, not inherited ones, and the LinkedHashMap
		// keeps the order getDeclaredFields returns.
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(TelbetixOav.class)) {
				TelbetixOav annotation = field.getAnnotation(TelbetixOav.class);
				String id = annotation.id();
				// The path joins ids with dots: for example, prefix "address" and id "city" give
				// "address.city". Map keys stay the bare id.
				String path = pathPrefix.isEmpty() ? id : pathPrefix + "." + id;
				boolean isKsOrKl = KS.equals(annotation.type()) || KL.equals(annotation.type());
				boolean isInsideNestedClass = !pathPrefix.isEmpty();
				// @Id and @Description are accepted only on top-level scalar or array fields of
				// the root class.
				if ((isKsOrKl || isInsideNestedClass)
						&& (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(Description.class))) {
					throw new EntityDefinitionException(entityClass, path,
							"@Id/@Description are not supported on a KS/KL OAV, or on a field inside a nested class");
				}
				// Duplicates are checked per object level by bare id, so the same id may appear in
				// different nested objects.
				if (oavs.containsKey(id)) {
					throw new EntityDefinitionException(entityClass, path, "duplicate OAV id in the same object");
				}
				oavs.put(id, resolveOav(entityClass, annotation, field, path, ancestry));
			}
		}
		return oavs;
	}

	private static EntityOavDefinition resolveOav(String entityClass, TelbetixOav annotation, Field field, String path,
			Deque<Class<?>> ancestry) {
		EntityOavDefinition def = new EntityOavDefinition();
		def.setEntityClass(annotation.type());
		def.setDescription(annotation.description());
		switch (annotation.type()) {
		case KS:
			resolveKs(entityClass, def, field, path, ancestry);
			break;
		case KL:
			resolveKl(entityClass, def, field, path, ancestry);
			break;
		default:
			resolveScalarOrArray(entityClass, def, field, path);
			break;
		}
		return def;
	}

	// KS: a single nested object, with its own OAV tree.
	private static void resolveKs(String entityClass, EntityOavDefinition def, Field field, String path,
			Deque<Class<?>> ancestry) {
		if (field.getType() == List.class) {
			throw new EntityDefinitionException(entityClass, path,
					"type=KS on a List field; use type=KL for a list of nested objects");
		}
		// A KS field must have a class with no Telbetix data type. For example, a String field is
		// rejected.
		if (DataTypeDefinition.getDataTypeFromClass(field.getType()) != null) {
			// A field declared as Object is rejected here as well, since Object.class matches
			// OBJECT.
			throw new EntityDefinitionException(entityClass, path,
					"type=KS on a scalar field; KS needs a nested class with @TelbetixOav fields");
		}
		def.setDataType(DataTypeDefinition.OBJECT);
		def.setOavs(resolveNestedClass(entityClass, field.getType(), path, ancestry));
	}

	// KL: a list of nested objects, described by a single KS items definition.
	private static void resolveKl(String entityClass, EntityOavDefinition def, Field field, String path,
			Deque<Class<?>> ancestry) {
		if (field.getType() != List.class) {
			throw new EntityDefinitionException(entityClass, path, "type=KL on a field that isn't a List");
		}
		Class<?> itemClass = listItemClass(entityClass, field, path);
		if (DataTypeDefinition.getDataTypeFromClass(itemClass) != null) {
			throw new EntityDefinitionException(entityClass, path,
					"type=KL on a list of scalars; KL is for a list of nested objects");
		}
		// The KL OAV itself is an ARRAY. Its items definition is a KS object whose OAVs come from
		// the item class under the ".items" path suffix, e.g. "addresses.items.street".
		def.setDataType(DataTypeDefinition.ARRAY);
		EntityOavDefinition items = new EntityOavDefinition();
		items.setEntityClass(KS);
		items.setDataType(DataTypeDefinition.OBJECT);
		items.setOavs(resolveNestedClass(entityClass, itemClass, path + ".items", ancestry));
		def.setItems(items);
	}

	// A scalar value, or a list of scalars: not a nested object.
	private static void resolveScalarOrArray(String entityClass, EntityOavDefinition def, Field field, String path) {
		if (field.getType() == List.class) {
			DataTypeDefinition itemType;
			try {
				itemType = DataTypeDefinition.getArrayItemDataType(field);
			} catch (UnsupportedOperationException e) {
				// Failures from the item type lookup, such as a raw List, are reported with this
				// OAV's path.
				throw new EntityDefinitionException(entityClass, path, e.getMessage(), e);
			}
			// Items of a scalar list get only a data type, with no entity class or nested OAVs.
			def.setDataType(DataTypeDefinition.ARRAY);
			EntityOavDefinition items = new EntityOavDefinition();
			items.setDataType(itemType);
			def.setItems(items);
		} else {
			DataTypeDefinition dataType = DataTypeDefinition.getDataTypeFromClass(field.getType());
			// Matching is by exact class, so a primitive int or long field finds no data type and
			// is rejected, like any class not in the enum.
			if (dataType == null) {
				throw new EntityDefinitionException(entityClass, path,
						"field type " + field.getType().getSimpleName()
								+ " has no matching Telbetix data type; use type=KS for a nested object");
			}
			def.setDataType(dataType);
		}
	}

	private static Map<String, EntityOavDefinition> resolveNestedClass(String entityClass, Class<?> nestedClass,
			String path, Deque<Class<?>> ancestry) {
		// The root entity carries @TelbetixObj and is never pushed on ancestry. Nesting it is caught
		// by this check, not by the cycle check below.
		if (nestedClass.isAnnotationPresent(TelbetixObj.class)) {
			throw new EntityDefinitionException(entityClass, path,
					"a KS/KL nested class must not be annotated @TelbetixObj: nested entities aren't public");
		}
		// Ancestry holds only the classes on the current branch, so two sibling KS fields of one
		// class are allowed. A class reached again inside itself is a cycle.
		if (ancestry.contains(nestedClass)) {
			throw new EntityDefinitionException(entityClass, path,
					"cycle detected: " + nestedClass.getSimpleName() + " nests itself");
		}
		ancestry.push(nestedClass);
		try {
			return resolveOavs(entityClass, nestedClass, path, ancestry);
		} finally {
			// Popping in finally removes the class when its branch ends, even on error, which is
			// what lets siblings reuse it.
			ancestry.pop();
		}
	}

	private static Class<?> listItemClass(String entityClass, Field field, String path) {
		if (field.getGenericType() instanceof ParameterizedType parameterizedType) {
			return (Class<?>) parameterizedType.getActualTypeArguments()[0];
		}
		throw new EntityDefinitionException(entityClass, path, "a raw List isn't supported; declare its element type");
	}
}
