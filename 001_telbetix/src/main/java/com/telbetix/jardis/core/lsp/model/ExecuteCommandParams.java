/*
 * Holds a command execution request: the command name, an argument array and a work done token.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * ProgressToken fixes the token type that WorkDoneProgressParams requires, and T fixes the element
 * type of the arguments.
 */
public class ExecuteCommandParams<ProgressToken,T> implements WorkDoneProgressParams<ProgressToken> {
    private ProgressToken workDoneToken;
    private String command;
    private T[] arguments;

    @Override
    public ProgressToken getWorkDoneToken() {
        return workDoneToken;
    }

    @Override
    public void setWorkDoneToken(ProgressToken workDoneToken) {
        this.workDoneToken = workDoneToken;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public T[] getArguments() {
        return arguments;
    }

    /**
     * The array itself is stored, so later changes to it show through getArguments.
     */
    public void setArguments(T[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return "ExecuteCommandParams{" +
                "workDoneToken=" + workDoneToken +
                ", command=" + command +
                ", arguments=" + arguments +
                '}';
    }
}
