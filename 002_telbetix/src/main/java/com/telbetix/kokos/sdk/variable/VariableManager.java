package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves ${NAME} in a text: from the given variables, then USERNAME, SESSION_ID and APP of the
 * user, then the environment. Names found nowhere stay as they are. As the variable callback of the
 * DSL interpreters it reads the session variables, then the same names of the user.
 */
public class VariableManager implements ITelbetixVariableCallback {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    public static String resolveRuntimeVariables(String text, KokosUser user) {
        return resolveRuntimeVariables(text, user, Map.of());
    }

    public static String resolveRuntimeVariables(String text, KokosUser user, Map<String, String> variables) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = variables.get(name);
            if (value == null) {
                value = userValue(name, user);
            }
            if (value == null) {
                value = System.getenv(name);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }

    private static String userValue(String name, KokosUser user) {
        return user == null ? null : switch (name) {
            case "USERNAME" -> user.getUsername();
            case "SESSION_ID" -> user.getSessionId();
            case "APP" -> user.getApp();
            default -> null;
        };
    }

    @Override
    public String resolveFromCache(ExecutionContext context, String variableName) {
        String value = context.getVariableContext().getVariables().get(variableName);
        return value != null ? value : userValue(variableName, context.getUser());
    }

    /**
     * The OAV of the entity type+parameter with the given code, read through its registered repository.
     */
    @Override
    public Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oavId) throws Exception {
        EntityInterface entity = new EntityManager<>(type + parameter, context).findById(code);
        return entity.getOavValue(oavId).map(value -> Map.of(oavId, value.toString())).orElse(Map.of());
    }
}
