/*
 * Fluent builder that fills one TelbetixAction; build returns that same instance rather than a
 * copy, so an exec call made after build still changes the action already returned.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;

public class TelbetixActionBuilder {
    private final TelbetixAction action = new TelbetixAction();

    public static TelbetixActionBuilder builder() {
        return new TelbetixActionBuilder();
    }

    public TelbetixActionBuilder exec(String exec) {
        action.setExec(exec);
        return this;
    }

    public TelbetixAction build() {
        return action;
    }
}
