/*
 * Program base whose sessionValues survive between calls. executeWithCache loads the map stored
 * under a slice keyed by this class's name and the program name, runs execute, then stores the map
 * back. Subclasses read and write sessionValues during execute.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.rpgle.ProgramMemoryStorageManager;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class KokosStatefulProgram extends KokosProgram {

    /**
     * Shared by every stateful program, so the program name alone keeps their slices apart.
     */
    private final static String ACTIVATION_GROUP = KokosStatefulProgram.class.getName();

    protected Map<String, Value> sessionValues = new LinkedHashMap<>();

    public LinkedHashMap<String, Value> executeWithCache(LinkedHashMap<String, Value> params,
                                                         ProgramCaller programCaller,
                                                         String programName) throws Exception {
        try (ProgramMemoryStorageManager redis = new ProgramMemoryStorageManager(programCaller.getExecutionContext())) {
            MemorySliceId memorySliceId = new MemorySliceId(ACTIVATION_GROUP, programName);
            // Retrieve values if exist
            this.sessionValues = redis.load(memorySliceId);

            LinkedHashMap<String, Value> paramsOut = this.execute(params, programCaller);

            // Store values
            redis.store(memorySliceId, this.sessionValues);

            return paramsOut;
        }
    }
}
