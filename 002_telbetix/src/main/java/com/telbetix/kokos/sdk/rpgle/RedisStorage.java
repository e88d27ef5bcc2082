/*
 * Keeps interpreter memory slices in Redis, one hash per session, activation group and program.
 * store encodes each Value to a string with ValueSerializer and writes the whole map with hset,
 * and load reads the hash back with hgetAll and decodes each field. Each read or write opens its
 * own connection from the symbol table configuration, authenticates, selects the database and
 * closes the connection afterwards. The transaction and lifecycle methods do nothing. Redis errors
 * are logged instead of being passed to the caller.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.rpgle.configuration.SymbolTableConfiguration;
import com.telbetix.rpgparser.interpreter.IMemorySliceStorage;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.interpreter.serialization.ValueSerializer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class RedisStorage implements IMemorySliceStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisStorage.class);
    /**
     * Prefix of every Redis key, which keeps the slices of different sessions apart.
     */
    private String sessionId;

    public RedisStorage(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void open() {
    }

    @Override
    public Map<String, Value> load(MemorySliceId msi) {
        Map<String, Value> map = new HashMap<>();
        Map<String, String> properties;
        try {
            properties = readFromRedis(msi);
        } catch (Exception e) {
            LOGGER.warn("Cannot load from Redis for this reason: ", e);
            return map;
        }

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Value value = ValueSerializer.decode(entry.getValue());
            map.put(entry.getKey(), value);
        }
        return map;
    }

    @Override
    public void beginTrans() {
    }

    @Override
    public void store(MemorySliceId msi, Map<String, ? extends Value> map) {
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, ? extends Value> entry : map.entrySet()) {
            properties.put(entry.getKey(), ValueSerializer.encode(entry.getValue()));
        }
        try {
            storeIntoRedis(msi, properties);
        } catch (Exception e) {
            LOGGER.warn("Cannot store to Redis for this reason: ", e);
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

    private void storeIntoRedis(MemorySliceId msi, Map<String, String> properties) {
        // Example: session "s1", activation group "AG", program "PGM" give key "s1_AG_PGM".
        // readFromRedis builds the same key, and the two must stay identical for a load to find a
        // store.
        String key = sessionId + "_" + msi.getActivationGroup() + "_" + msi.getProgramName();
        SymbolTableConfiguration config = KokosRpgleConfiguration.getInstance().getSymbolTableConfiguration();
        try (Jedis jedis = new Jedis(config.getHost(), config.getPort())) {
            jedis.connect();
            // Sends user and password when both are set, and only the password when the user is
            // empty. With an empty password, no auth is sent.
            if (!config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getUser(), config.getPassword());
            } else if (config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getPassword());
            }
            jedis.select(config.getDb());
            // HSET only sets the given fields. Fields already in the hash that are missing from
            // this map keep their old values.
            jedis.hset(key, properties);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, String> readFromRedis(MemorySliceId msi) {
        String key = sessionId + "_" + msi.getActivationGroup() + "_" + msi.getProgramName();
        SymbolTableConfiguration config = KokosRpgleConfiguration.getInstance().getSymbolTableConfiguration();
        try (Jedis jedis = new Jedis(config.getHost(), config.getPort())) {
            jedis.connect();
            if (!config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getUser(), config.getPassword());
            } else if (config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getPassword());
            }
            jedis.select(config.getDb());
            // For a key that does not exist, hgetAll returns an empty map, so load then returns an
            // empty map too.
            return jedis.hgetAll(key);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
