package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves ${NAME} in a text: from the given variables, then USERNAME, SESSION_ID and APP of the
 * user, then the environment. Names found nowhere stay as they are.
 */
public class VariableManager {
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
            if (value == null && user != null) {
                value = switch (name) {
                    case "USERNAME" -> user.getUsername();
                    case "SESSION_ID" -> user.getSessionId();
                    case "APP" -> user.getApp();
                    default -> null;
                };
            }
            if (value == null) {
                value = System.getenv(name);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }
}
