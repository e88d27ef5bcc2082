/*
 * A request's user; JsProgramCaller looks up configuration by its environment.
 */
package com.telbetix.kokos.model;

public class KokosUser {
    private String username;
    private String environment;

    public String getUsername() {
        return username;
    }

    public String getEnvironment() {
        return environment;
    }
}
