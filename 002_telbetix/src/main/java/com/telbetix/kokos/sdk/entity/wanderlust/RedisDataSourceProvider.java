/*
 * Provider that copies all of its slices into Redis as JSON at construction and reads them back
 * one key at a time. Keys are scoped by the user's session id, app and data source id, so close
 * can delete the keys this provider wrote before closing the client and the repository. ObjectId
 * values are written as hex strings and turned back into ObjectId on read, guided by the slice
 * definition's data types.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

import redis.clients.jedis.RedisClient;

public class RedisDataSourceProvider extends DataSourceProvider {

    private static final String REDIS_KEY_PATTERN = "%s_%s:%s:%s";

    private final RedisClient client;

    public RedisDataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition, Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) throws Exception {
        super(context, definition, iterator, oavKey, dao);
        this.client = RedisClientFactory.create(entityCacheDataSource());
        while (iterator.hasNext()) {
            EntitySlice e = iterator.next();
            // The key OAV value is stripped of trailing whitespace, matching the stripped value
            // EntityIterator passes to get.
            String redisKey = getKey(e.getOavs().get(oavKey).toString().stripTrailing());
            for (Map.Entry<String, Object> entry : e.getOavs().entrySet()) {
                // ObjectId values, alone or inside a list, are replaced by strings so the stored
                // JSON holds plain text that get converts back.
                if (entry.getValue() instanceof ObjectId) {
                    e.getOavs().put(entry.getKey(), ((ObjectId) entry.getValue()).toHexString());
                }

                if (entry.getValue() instanceof List) {

                    e.getOavs().put(entry.getKey(), ((List<Object>) entry.getValue()).stream().map(val -> {
                            if (val instanceof ObjectId) {
                                return val.toString();
                            }
                            return val;
                        }
                    ).collect(Collectors.toList()));
                }
            }
            // A write replaces any value already stored under the same key, so of two slices with
            // the same key value the last one wins.
            client.set(redisKey, new ObjectMapper().writeValueAsString(e));
        }
    }

        private static KeyValueDatabaseDataSource entityCacheDataSource() {
            KeyValueDatabaseDataSource defaultDs = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
            KeyValueDatabaseDataSource ds = new KeyValueDatabaseDataSource();
            ds.setUri(defaultDs.getUri());
            ds.setHost(defaultDs.getHost());
            ds.setPort(defaultDs.getPort());
            ds.setUser(defaultDs.getUser());
            ds.setPassword(defaultDs.getPassword());
            // Copies the configured connection settings but selects database 1 instead of the
            // configured database.
            ds.setDatabase(String.valueOf(1));
            return ds;
        }

    @Override
    public EntitySlice get(String valueOfKey) throws Exception {
        String redisKey = getKey(valueOfKey);
        String redisValue = client.get(redisKey);
        // A missing or blank entry yields null, which EntityIterator treats as no matching slice.
        if (redisValue != null && !redisValue.isBlank()) {
            EntitySlice slice = new ObjectMapper().readValue(redisValue.getBytes(), EntitySlice.class);
            for (Map.Entry<String, Object> entry : slice.getOavs().entrySet()) {
                // Every stored OAV must have a definition here; its data type decides the
                // conversions below.
                EntityOavDefinition oavDefinition = getDefinition().getOavs().get(entry.getKey()).getEntityOavDefinition();

                // Conversion
                if (oavDefinition.getDataType().equals(DataTypeDefinition.OBJECT_ID) && entry.getValue() instanceof String) {
                    slice.getOavs().put(entry.getKey(), new ObjectId(entry.getValue().toString()));
                }

                // In an ARRAY of OBJECT_ID, each String element becomes an ObjectId and any other
                // element becomes null.
                if (oavDefinition.getDataType() == DataTypeDefinition.ARRAY && oavDefinition.getItems().getDataType().equals(DataTypeDefinition.OBJECT_ID) && entry.getValue() instanceof List) {
                    slice.getOavs().put(entry.getKey(), ((List<Object>) entry.getValue()).stream().map(val -> {
                        if (val instanceof String) {
                           return new ObjectId(val.toString());
                        }
                        return null;
                        }
                    ).collect(Collectors.toList()));
                }
            }
            return slice;
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        if (client != null) {
            try {
                // getKey("*") gives a pattern like session_app:dataSourceId:* that covers every
                // key this provider wrote for the session.
                String keyPattern = getKey("*");
                String[] keys = client.keys(keyPattern).toArray(new String[0]);
                if (keys.length > 0) {
                    client.del(keys);
                }
            } finally {
                // The finally block closes the client even if the KEYS or DEL call throws.
                client.close();
            }
        }
        getDao().close();
    }

    public String getKey(String valueOfKey) {
        // Builds session_app:dataSourceId:value; for session s1, app a, data source d and value 42
        // the key is s1_a:d:42.
        return String.format(REDIS_KEY_PATTERN, getContext().getUser().getSessionId(), getContext().getUser().getApp(), getDefinition().getDataSourceDefinition().getId(), valueOfKey);
    }
}
