package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.exception.EntityDefinitionException;

import java.util.Map;

/**
 * Enforces structural invariants of OAV definitions: a {@code KS} is always an inline
 * {@code OBJECT} with nested OAVs; a {@code KL} is always an {@code ARRAY}; an {@code ARRAY}
 * always declares its element shape in {@code items}.
 * Throws {@link EntityDefinitionException} on violation.
 */
public final class EntityOavDefinitionValidator {

  // Entity class of an inline object OAV.
  private static final String KS = "KS";

  // Entity class of an array OAV.
  private static final String KL = "KL";

  /**
   * Static helpers only; not instantiable.
   */
  private EntityOavDefinitionValidator() {
  }

  /**
   * Checks each top-level OAV in map order and stops at the first violation. The entity class is
   * only used in exception messages. An empty map passes.
   */
  public static void validate(String entityClass, Map<String, EntityOavDefinition> oavs) {
    for (Map.Entry<String, EntityOavDefinition> entry : oavs.entrySet()) {
      validateNode(entityClass, entry.getKey(), entry.getValue());
    }
  }

  /**
   * The path grows with ".items" and ".<key>", e.g. "addr.items.city", so the exception points at
   * the failing node. Items are checked first, then the KS/KL rules, then nested OAVs.
   */
  private static void validateNode(String entityClass, String path, EntityOavDefinition def) {
    if (def.getDataType() == DataTypeDefinition.ARRAY) {
      if (def.getItems() == null) {
        throw new EntityDefinitionException(entityClass, path,
            "an ARRAY must declare items");
      }
      validateNode(entityClass, path + ".items", def.getItems());
    } else if (def.getItems() != null) {
      throw new EntityDefinitionException(entityClass, path,
          "items is only valid on an ARRAY");
    }

    // A KS is matched before a KL; a KL is only accepted with dataType ARRAY.
    if (KS.equals(def.getEntityClass())) {
      if (def.getDataType() != DataTypeDefinition.OBJECT) {
        throw new EntityDefinitionException(entityClass, path,
            "a KS must have dataType OBJECT");
      }

      if (def.getOavs().isEmpty()) {
        throw new EntityDefinitionException(entityClass, path,
            "a KS must declare at least one nested OAV");
      }
    } else if (KL.equals(def.getEntityClass())
        && def.getDataType() != DataTypeDefinition.ARRAY) {
      throw new EntityDefinitionException(entityClass, path,
          "a KL must have dataType ARRAY");
    }

    // Nested OAVs are walked on every node, not only on a KS.
    for (Map.Entry<String, EntityOavDefinition> sub : def.getOavs().entrySet()) {
      validateNode(entityClass, path + "." + sub.getKey(), sub.getValue());
    }
  }
}
