/*
 * Operations that Program calls for each instruction. Boolean methods return true to report an
 * error, which makes a file-driven run throw and an iterator-driven run stop; void methods cannot
 * report failure this way. Implementations are created reflectively, so they need an accessible
 * no-arg constructor.
 */
package com.telbetix.runtimeproto.core;

import java.util.Map;

public interface ProgramExecutor {
    public void URLtoProperties(String propertiesFilePath);
    public void call(String instruction, ExecutionContext executionContext);
    public void writefile(String parameter, ExecutionContext executionContext);
    public void readfile(String parameter, ExecutionContext executionContext);
    public void get(String parameter, ExecutionContext executionContext);
    /**
     * Takes an int and an ExecutionContext, so it overloads rather than overrides Object.wait.
     */
    public void wait(int timeSleep, ExecutionContext executionContext);
    public void submit(String instruction, ExecutionContext executionContext);
    /**
     * dbParam is null when OPEN has no third operand.
     */
    public boolean open(String tableName, String[] dbParam, ExecutionContext executionContext);
    public boolean close(String tableName, ExecutionContext executionContext);
    public void key(String keyName, ExecutionContext executionContext, String... keyValues);
    public void var(String varName, String value, ExecutionContext executionContext);
    public void add(String varName, String value, ExecutionContext executionContext);    
    public boolean chain(String tableName, String key, ExecutionContext executionContext);
    public boolean setll(String tableName, String key, ExecutionContext executionContext);
    public boolean setgt(String tableName, String key, ExecutionContext executionContext);
    /**
     * key is null for READ and READP.
     */
    public boolean read(Instruction instruction, String tableName, String key, ExecutionContext executionContext);
    public boolean recfmt(String value, String tableName, ExecutionContext executionContext);
    public boolean recfld(String recordFormat, String key, String value, ExecutionContext executionContext);
    public boolean write(String tableName, String recordFormat, ExecutionContext executionContext);
    public boolean delete(String tableName, String recordFormat, ExecutionContext executionContext);
    public boolean update(String tableName, String recordFormat, ExecutionContext executionContext);
    /**
     * params is the full token array with the instruction name at index 0 and operands already
     * resolved, except params[1] for assertionVar.
     */
    public boolean assertion(Assertions assertType, String[] params, ExecutionContext executionContext);
    public boolean assertionVar(Assertions assertType, String[] params, ExecutionContext executionContext);
    public void returnStatement(String value, ExecutionContext executionContext);
    /**
     * programParams is null unless a non-deprecated execute overload set it.
     */
    public void entryStatement(Map<String, Object> programParams, String[] parameter, ExecutionContext executionContext);
    public void createTelbetixTableStatement(String columnName, ExecutionContext executionContext);
    /**
     * Receives the whole token array, including the instruction name.
     */
    public void createTelbetixTableColumnStatement(String[] params, ExecutionContext executionContext);
    public void createTelbetixTableRowStatement(String[] params, ExecutionContext executionContext);
}
