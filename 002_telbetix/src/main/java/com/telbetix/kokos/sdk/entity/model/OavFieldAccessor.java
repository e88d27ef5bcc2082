package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads and writes OAV values on an entity POJO or on a map. On a POJO, a target is resolved by
 * exact OAV id among the {@code @TelbetixOav} fields declared directly on its class.
 *
 * <p>When a map value is assigned to a field whose type is not a map, the map entries are
 * populated on the {@code @TelbetixOav} fields of the field's type by id; list elements that are maps
 * are converted the same way into the list's declared element type.</p>
 */
public final class OavFieldAccessor {

  /**
   * Static helpers only; not instantiable.
   */
  private OavFieldAccessor() {}

  /**
   * Returns the value stored under the given OAV id: the map entry when {@code instance} is a
   * map, otherwise the value of the {@code @TelbetixOav} field with that id.
   * {@link Optional#empty()} if there is no such field, the value is {@code null} or the field
   * cannot be read.
   */
  public static Optional<Object> getValue(Object instance, String oavId) {
    // For maps the id is used as the key directly, with no @TelbetixOav lookup.
    if (instance instanceof Map<?, ?> map) {
      return Optional.ofNullable(map.get(oavId));
    }

    // Only fields declared directly on the runtime class are considered; inherited fields are
    // never matched.
    Field field = findField(instance.getClass(), oavId);

    if (field == null) {
      return Optional.empty();
    }

    // Needed to read private fields.
    field.setAccessible(true);

    try {
      return Optional.ofNullable(field.get(instance));
    } catch (IllegalAccessException e) {
      return Optional.empty();
    }
  }

  /**
   * Sets the value stored under the given OAV id: the map entry when {@code instance} is a map,
   * otherwise the {@code @TelbetixOav} field with that id. A map value assigned to a non-map field is
   * merged into the existing field value (or a new instance of the field type). A no-op when no
   * field matches.
   */
  public static void setValue(Object instance, String oavId, Object value) {
    // The map is written unchecked, whatever its declared key and value types.
    if (instance instanceof Map<?, ?> rawMap) {
      @SuppressWarnings("unchecked")
      Map<Object, Object> map = (Map<Object, Object>) rawMap;
      map.put(oavId, value);
      return;
    }

    Field field = findField(instance.getClass(), oavId);

    if (field == null) {
      return;
    }

    field.setAccessible(true);

    try {
      // The current value is passed so that a map value merges into the existing object instead of
      // replacing it.
      field.set(instance, adapt(field, value, field.get(instance)));
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot set OAV " + oavId + " on "
          + instance.getClass().getSimpleName(), e);
    }
  }

  /**
   * Deep-copies {@code value} according to its runtime shape: a {@code List} is copied element-wise,
   * a {@code Map} is copied entry-wise, and an instance exposing {@code @TelbetixOav} fields is rebuilt
   * via {@link #newInstance} with its {@code @TelbetixOav} fields deep-copied. A scalar or any other
   * value is shared as-is.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Object deepCopy(Object value) {
    // Null copies to null.
    if (value == null) {
      return null;
    }

    if (value instanceof List<?> list) {
      // Copies are always ArrayList or LinkedHashMap, whatever the source implementation; element
      // order is kept.
      List<Object> copy = new ArrayList<>();

      for (Object element : list) {
        copy.add(deepCopy(element));
      }

      return copy;
    }

    if (value instanceof Map<?, ?> map) {
      Map<Object, Object> copy = new LinkedHashMap<>();

      for (Map.Entry<?, ?> entry : map.entrySet()) {
        copy.put(entry.getKey(), deepCopy(entry.getValue()));
      }

      return copy;
    }

    // Non-annotated fields of the copy keep their no-arg constructor defaults.
    if (!telbetixOavFields(value.getClass()).isEmpty()) {
      Object copy = newInstance(value.getClass());

      for (Field field : telbetixOavFields(value.getClass())) {
        field.setAccessible(true);

        try {
          field.set(copy, deepCopy(field.get(value)));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException("Cannot copy field " + field.getName() + " of "
              + value.getClass().getSimpleName(), e);
        }
      }

      return copy;
    }

    // Scalars and objects without @TelbetixOav fields are shared, so mutating them affects both
    // copies.
    return value;
  }

  /** Coerces a written value to the declared Java type of {@code field} (objects/lists, not scalars). */
  private static Object adapt(Field field, Object value, Object existingValue) {
    if (value == null) {
      return null;
    }

    Class<?> fieldType = field.getType();

    // Only fields declared exactly as List take this path; lists are always rebuilt into a new
    // ArrayList.
    if (fieldType == List.class && value instanceof List<?> list) {
      return adaptList(field, list);
    }

    // An already compatible value is assigned unchanged.
    if (fieldType.isInstance(value)) {
      return value;
    }

    // Keys absent from the map leave the current sub-field values untouched.
    if (value instanceof Map<?, ?> map) {
      return mergeMapIntoInstance(fieldType, existingValue, map);
    }

    // Other mismatches pass through unchanged, and field.set rejects incompatible types with
    // IllegalArgumentException.
    return value;
  }

  /** Converts the Map elements of a list into instances of the list's declared element type. */
  private static List<Object> adaptList(Field field, List<?> source) {
    Class<?> itemClass = listItemClass(field);
    List<Object> result = new ArrayList<>();

    for (Object element : source) {
      // Each map element becomes a fresh instance. Elements that are already of the item type, or
      // are not maps, are kept.
      if (element instanceof Map<?, ?> map && !itemClass.isInstance(element)) {
        result.add(mergeMapIntoInstance(itemClass, null, map));
      } else {
        result.add(element);
      }
    }

    return result;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object mergeMapIntoInstance(Class<?> type, Object existingValue, Map<?, ?> source) {
    // When an existing value is present it is mutated in place rather than copied.
    Object target = existingValue != null ? existingValue : newInstance(type);

    for (Field subField : telbetixOavFields(type)) {
      String subId = subField.getAnnotation(TelbetixOav.class).id();

      // containsKey, not a null check: an explicit null entry sets the field to null.
      if (!source.containsKey(subId)) {
        continue;
      }

      subField.setAccessible(true);

      try {
        subField.set(target, adapt(subField, source.get(subId), subField.get(target)));
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Cannot set OAV " + subId + " on " + type.getSimpleName(), e);
      }
    }

    return target;
  }

  /** Finds the {@code @TelbetixOav} field carrying {@code oavId} on {@code type} (direct scan). */
  private static Field findField(Class<?> type, String oavId) {
    for (Field field : telbetixOavFields(type)) {
      // On duplicate ids, the first field in declaration order wins.
      if (field.getAnnotation(TelbetixOav.class).id().equals(oavId)) {
        return field;
      }
    }

    return null;
  }

  private static List<Field> telbetixOavFields(Class<?> type) {
    List<Field> fields = new ArrayList<>();

    for (Field field : type.getDeclaredFields()) {
      if (field.isAnnotationPresent(TelbetixOav.class)) {
        fields.add(field);
      }
    }

    return fields;
  }

  @SuppressWarnings("rawtypes")
  private static Class<?> listItemClass(Field field) {
    // The field must declare a concrete class argument such as List<Foo>. A raw List, a wildcard
    // or a nested generic makes these casts throw ClassCastException.
    ParameterizedType listType = (ParameterizedType) field.getGenericType();
    return (Class<?>) listType.getActualTypeArguments()[0];
  }

  /**
   * Instantiates {@code type} through its no-arg constructor, whatever its access level
   * (package-private, protected or private included).
   */
  private static Object newInstance(Class<?> type) {
    try {
      Constructor<?> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot instantiate " + type.getSimpleName()
          + ": it must declare a no-arg constructor", e);
    }
  }

}
