package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Map;

/**
 * Where the variable managers of the DSL interpreters read the values they don't hold themselves.
 */
public interface ITelbetixVariableCallback {

    /**
     * The OAVs of the entity type/parameter/code, by OAV id.
     */
    Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oavId) throws Exception;

    /**
     * The value of a variable of the user's session, or null.
     */
    String resolveFromCache(ExecutionContext context, String variableName) throws Exception;
}
