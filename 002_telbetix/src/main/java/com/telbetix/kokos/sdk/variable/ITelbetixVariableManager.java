package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Replaces the [NAME] variables of a script line: first the variables set while interpreting, then
 * [T1]..[K6] (the FUN's objects; object 1 is the entity set up), [I/oav] (an OAV of that entity), and
 * any other name from the cache. A variable with no value stays as written.
 */
public abstract class ITelbetixVariableManager {
    private final Fun fun;
    private final ExecutionContext context;
    private final Map<String, String> variables = new HashMap<>();
    private String type = "";
    private String parameter = "";
    private String code = "";

    protected ITelbetixVariableManager(Fun fun, ExecutionContext context) {
        this.fun = fun;
        this.context = context;
    }

    public abstract Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oavId) throws Exception;

    public abstract String resolveFromCache(ExecutionContext context, String variableName) throws Exception;

    public void setupEntity(String t, String p, String k) {
        type = Objects.toString(t, "");
        parameter = Objects.toString(p, "");
        code = Objects.toString(k, "");
    }

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public String resolve(String line) throws Exception {
        for (String name : RegexManager.parseExpressionBetweenSquareBrackets(line)) {
            String value = valueOf(name);
            if (value != null) {
                line = line.replace("[" + name + "]", value);
            }
        }
        return line;
    }

    private String valueOf(String name) throws Exception {
        if (variables.containsKey(name)) {
            return variables.get(name);
        }
        if (name.matches("[TPK][1-6]")) {
            int index = name.charAt(1) - '1';
            if (index == 0) {
                return name.charAt(0) == 'T' ? type : name.charAt(0) == 'P' ? parameter : code;
            }
            FunObject obj = List.of(fun.getObj1(), fun.getObj2(), fun.getObj3(), fun.getObj4(), fun.getObj5(), fun.getObj6()).get(index);
            return Objects.toString(name.charAt(0) == 'T' ? obj.getT() : name.charAt(0) == 'P' ? obj.getP() : obj.getK(), "");
        }
        if (name.startsWith("I/")) {
            return resolveFromEntityOav(context, type, parameter, code, name.substring(2)).get(name.substring(2));
        }
        return resolveFromCache(context, name);
    }
}
