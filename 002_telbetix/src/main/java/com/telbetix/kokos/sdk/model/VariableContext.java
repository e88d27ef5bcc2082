/*
 * Session variables as name-to-value strings, empty at first.
 */
package com.telbetix.kokos.sdk.model;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class VariableContext {
    private Map<String, String> variables = new HashMap<>();
}
