/*
 * Copies attribute values from a source entity onto a target during an update, driven by the
 * entity definition resolved from the repository context. mergeForUpdate first resolves the
 * definition, then checks the source's id against the requested id, and only then applies a
 * selective patch or a full replace. Both strategies skip the id attribute, so the target's id is
 * never overwritten.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;

import java.util.Set;

public final class EntityMerger {

    private EntityMerger() {
        // Utility class
    }

    public static <T extends EntityInterface> void mergeForUpdate(
            EntityRepositoryContext context,
            Object id,
            T target,
            T source,
            UpdateStrategy strategy) throws RepositoryException {
        EntityDefinition definition = resolveDefinition(context, target);
        // Runs before any copying, so a mismatched id leaves the target untouched. The mismatch
        // surfaces as an unchecked IllegalArgumentException, not as RepositoryException.
        validateIdInvariant(source, definition, id);

        switch (strategy) {
            case PATCH:
                patch(target, source, context, definition);
                break;
            case REPLACE:
                replace(target, source, definition);
                break;
            default:
                throw new RepositoryException("Unsupported update strategy " + strategy);
        }
    }

    private static EntityDefinition resolveDefinition(EntityRepositoryContext context, EntityInterface entity) throws RepositoryException {
        if (context == null || context.getEntityClass() == null) {
            throw new RepositoryException("Entity class is required in repository context to merge entities");
        }
        return entity.getEntityDefinition(context.getEntityClass(), context.getExecutionContext());
    }

    private static void validateIdInvariant(EntityInterface source, EntityDefinition definition, Object id) throws RepositoryException {
        String idOav = definition.getIdOav();
        if (idOav == null) {
            return;
        }

        source.getOavValue(idOav).ifPresent(value -> {
            // The string forms of id and source value must be equal. A source with no id value passes.
            if (!String.valueOf(id).equals(String.valueOf(value))) {
                throw new IllegalArgumentException("Entity id cannot change during update");
            }
        });
    }

    private static <T extends EntityInterface> void patch(T target, T source, EntityRepositoryContext context, EntityDefinition definition) {
        String idOav = definition.getIdOav();
        // A null or empty updated-attribute set means every defined attribute is considered;
        // otherwise only the named ones are.
        Set<String> updateScope = (context.getUpdatedOavs() == null || context.getUpdatedOavs().isEmpty())
                ? definition.getOavs().keySet()
                : context.getUpdatedOavs();

        for (String oavId : updateScope) {
            // Names that are not in the definition are ignored. Values absent from the source
            // leave the target's value as it was, so a patch never clears a field.
            if (oavId.equals(idOav) || !definition.getOavs().containsKey(oavId)) {
                continue;
            }

            source.getOavValue(oavId).ifPresent(value -> target.setOavValue(oavId, value));
        }
    }

    private static <T extends EntityInterface> void replace(T target, T source, EntityDefinition definition) {
        String idOav = definition.getIdOav();
        for (String oavId : definition.getOavs().keySet()) {
            if (oavId.equals(idOav)) {
                continue;
            }

            // Replace writes every defined non-id attribute and sets null wherever the source has
            // no value.
            target.setOavValue(oavId, source.getOavValue(oavId).orElse(null));
        }
    }
}
