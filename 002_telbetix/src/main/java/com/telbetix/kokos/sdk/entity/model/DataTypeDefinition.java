package com.telbetix.kokos.sdk.entity.model;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * Each constant is bound to one exact Java class. Lookups compare with ==, so primitives such as
 * int, and subclasses such as a Date subtype, match nothing.
 */
public enum DataTypeDefinition {
	LONG(Long.class), INTEGER(Integer.class), DECIMAL(Double.class), STRING(String.class), BOOLEAN(Boolean.class),
	OBJECT(Object.class), DATE(Date.class), OBJECT_ID(ObjectId.class), ARRAY(List.class);

    private final Class<?> classType;

	DataTypeDefinition(Class<?> classType) {
		this.classType = classType;
    }

    /**
     * Returns the Telbetix data type for a field: {@link #ARRAY} for a {@link List}
     * field, otherwise the data type whose class matches the field type exactly, or
     * null if there is none.
     *
     * @param field field from a Java class with an {@code TelbetixOav} annotation to get the
     *               Telbetix {@link DataTypeDefinition} from
     * @return Telbetix {@link DataTypeDefinition} for the field
     */
	public static DataTypeDefinition getDataTypeFromField(Field field) {
        Class<?> classType = field.getType();
		// Only the List interface itself maps to ARRAY. An ArrayList field falls through and gets
		// null.
		if (classType == List.class) {
			return ARRAY;
        }
        return getDataTypeFromClass(classType);
    }

	/**
	 * Telbetix data type of the items of an array field. The item type must be a
	 * declared generic parameter (a raw {@link List} isn't supported) and a
	 * single-valued DataTypeDefinition.
	 *
	 * @param field the {@link List} field with an {@code TelbetixOav} annotation
	 * @return the {@link DataTypeDefinition} of each item
	 */
	static DataTypeDefinition getArrayItemDataType(Field field) {
		if (field.getGenericType() instanceof ParameterizedType listType) {
			// A wildcard or type-variable argument, such as List<?>, is not a Class, so this cast
			// throws ClassCastException.
			Class<?> listArgumentClass = (Class<?>) listType.getActualTypeArguments()[0];
			DataTypeDefinition dt = getDataTypeFromClass(listArgumentClass);
			if (dt == null) {
				throw new UnsupportedOperationException("Data type can't be null");
			}
			// A raw inner List maps to ARRAY and is rejected here, so lists can't nest.
			if (dt.isArray()) {
				throw new UnsupportedOperationException("Data type " + dt + " not supported in Array");
			}
			return dt;
		}
		throw new UnsupportedOperationException("a raw List isn't supported; declare its element type");
	}

    /**
     * Returns the Telbetix data type whose class is exactly the given class, or null
     * if no data type matches.
     *
     * @param classType Java class to get the Telbetix {@link DataTypeDefinition} from
     * @return Telbetix {@link DataTypeDefinition} for the class, or null
     */
    static DataTypeDefinition getDataTypeFromClass(Class<?> classType) {
        // Each class appears once among the constants, so the first match is the only match.
        for (DataTypeDefinition t : DataTypeDefinition.values()) {
            if (classType == t.getClassType()) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns the Java class bound to this data type.
     *
     * @return the corresponding {@link Class} in the definition list
     */
    public Class<?> getClassType() {
        return classType;
    }

	public boolean isNumeric() {
		return equals(INTEGER) || equals(LONG) || equals(DECIMAL);
	}

	public boolean isArray() {
		return this == ARRAY;
    }
}
