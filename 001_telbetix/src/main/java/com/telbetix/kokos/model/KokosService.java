package com.telbetix.kokos.model;

/**
 * A service entry of the program registry: the program that serves it and the interpreter that runs it.
 */
public class KokosService {
    private final String name;
    private final String interpreter;

    public KokosService(String name, String interpreter) {
        this.name = name;
        this.interpreter = interpreter;
    }

    public String getName() {
        return name;
    }

    public String getInterpreter() {
        return interpreter;
    }
}
