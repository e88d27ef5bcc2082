/*
 * Gives the interpreter per-session storage of program memory slices, one instance per execution
 * context, bound to the user's session id. Without Redis, slices live in a static map shared by
 * all instances in the process, keyed by session, activation group and program name. Open, close
 * and the transaction methods do nothing, so each store takes effect at once.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.rpgparser.interpreter.IMemorySliceStorage;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The memory of the programs of a user session: in Redis when the symbol table is configured,
 * else in this process.
 */
public class ProgramMemoryStorageManager implements IMemorySliceStorage {
    /**
     * Static, so a slice outlives this instance and is seen by later instances with the same
     * session id.
     */
    private static final Map<String, Map<String, Value>> IN_MEMORY = new ConcurrentHashMap<>();

    private final String sessionId;
    private final RedisStorage redis;

    public ProgramMemoryStorageManager(ExecutionContext context) {
        sessionId = context.getUser().getSessionId();
        redis = KokosRpgleConfiguration.getInstance().getSymbolTableConfiguration() != null ? new RedisStorage(sessionId) : null;
    }

    @Override
    public void open() {
    }

    @Override
    public Map<String, Value> load(MemorySliceId memorySliceId) {
        // Returns a copy, so the caller's changes reach storage only through store. An unknown
        // slice gives an empty map.
        return redis != null ? redis.load(memorySliceId) : new HashMap<>(IN_MEMORY.getOrDefault(key(memorySliceId), Map.of()));
    }

    @Override
    public void beginTrans() {
    }

    @Override
    public void store(MemorySliceId memorySliceId, Map<String, ? extends Value> values) {
        if (redis != null) {
            redis.store(memorySliceId, values);
        } else {
            // putAll merges into the existing slice: stored variables missing from values keep
            // their old entries.
            IN_MEMORY.computeIfAbsent(key(memorySliceId), k -> new ConcurrentHashMap<>()).putAll(values);
        }
    }

    @Override
    public void commitTrans() {
    }

    @Override
    public void rollbackTrans() {
    }

    @Override
    public void close() {
    }

    private String key(MemorySliceId memorySliceId) {
        // For example, session S1, activation group G and program P give the key S1_G_P.
        return sessionId + "_" + memorySliceId.getActivationGroup() + "_" + memorySliceId.getProgramName();
    }
}
