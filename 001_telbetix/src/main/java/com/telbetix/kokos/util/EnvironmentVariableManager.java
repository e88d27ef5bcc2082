package com.telbetix.kokos.util;

import com.telbetix.kokos.model.KokosUser;

/**
 * Resolves the user's variables in a path: ${USERNAME} and ${ENVIRONMENT}. A variable the user has no value for
 * stays as written.
 */
public class EnvironmentVariableManager {

    public static String resolveRuntimeVariables(String path, KokosUser user) {
        if (user == null) {
            return path;
        }
        if (user.getUsername() != null) {
            path = path.replace("${USERNAME}", user.getUsername());
        }
        if (user.getEnvironment() != null) {
            path = path.replace("${ENVIRONMENT}", user.getEnvironment());
        }
        return path;
    }
}
