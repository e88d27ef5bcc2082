/*
 * Fluent builder that fills one TelbetixSetup, each componentSetup call handing one component name
 * and its settings map to the setup; build returns that same setup.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixSetup;

import java.util.Map;

public class TelbetixSetupBuilder {
    private final TelbetixSetup setup = new TelbetixSetup();

    public static TelbetixSetupBuilder builder() {
        return new TelbetixSetupBuilder();
    }

    public TelbetixSetupBuilder componentSetup(String component, Map<String, String> componentSetup) {
        setup.setComponentSetup(component, componentSetup);
        return this;
    }

    public TelbetixSetup build() {
        return setup;
    }
}
