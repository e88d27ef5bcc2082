/*
 * Holds the shared state of one program run: opened files, operation results, variables, keys,
 * record format fields, positioning outcomes and the results of each instruction. The getters
 * return the live collections, so callers add and read entries directly. Each subclass decides
 * where writeResponse sends its output.
 */
package com.telbetix.runtimeproto.core;

import com.telbetix.dbnative.file.DBFile;
import com.telbetix.dbnative.file.RecordField;
import com.telbetix.dbnative.file.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ExecutionContext {

    private final Map<String, DBFile> dbFiles = new LinkedHashMap<>();
    private final Map<String, Result> results = new LinkedHashMap<>();
    private final Map<String, String> variables = new LinkedHashMap<>();
    private final Map<String, LinkedList<RecordField>> keys = new LinkedHashMap<>();
    /**
     * Unlike the other maps, this one is a HashMap, so iterating it gives no insertion order.
     */
    private final Map<String, Map<String, RecordField>> recordFormatFields = new HashMap<>();
    private final Map<String, Boolean> positioningResults = new LinkedHashMap<>();
    private final List<ProgramInstructionsResults> programInstructionsResults = new ArrayList<>();
    /**
     * Set and read as a plain Object. It stays null until setProgramOutput is called.
     */
    private Object programOutput;

    public abstract void writeResponse(String response);

    public Map<String, DBFile> getDbFiles() {
        return dbFiles;
    }

    public  Map<String, Result> getResults() {
        return results;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public Map<String, LinkedList<RecordField>> getKeys() {
        return keys;
    }

    public Map<String, Boolean> getPositioningResults() {
        return positioningResults;
    }

    public List<ProgramInstructionsResults> getProgramInstructionsResults() {
        return programInstructionsResults;
    }

    public Map<String, Map<String, RecordField>> getRecordFormatFields() {
        return recordFormatFields;
    }

    public void setProgramOutput(Object value) {
        programOutput = value;
    }

    public Object getProgramOutput() {
        return programOutput;
    }

}
