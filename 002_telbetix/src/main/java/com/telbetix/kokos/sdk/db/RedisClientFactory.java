/*
 * Builds a fresh RedisClient from a key-value data source on every call, using the configured
 * external-call timeout for both connecting and socket reads; the caller owns and closes it.
 */
package com.telbetix.kokos.sdk.db;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.RedisClient;

public final class RedisClientFactory {
	private static final int DEFAULT_PORT = 6379;

	private RedisClientFactory() {
	}

	public static RedisClient create(KeyValueDatabaseDataSource ds) {
		int timeout = MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall();
		// A blank port falls back to 6379; a non-numeric port or database makes Integer.parseInt
		// throw, which SessionDAO's catch turns into its in-memory fallback.
		int port = isNotBlank(ds.getPort()) ? Integer.parseInt(ds.getPort()) : DEFAULT_PORT;

		var config = DefaultJedisClientConfig.builder()
				.connectionTimeoutMillis(timeout)
				.socketTimeoutMillis(timeout);

		// Credentials are applied only when a password is set; a user without a password is
		// ignored.
		if (isNotBlank(ds.getPassword())) {
			if (isNotBlank(ds.getUser())) {
				config.user(ds.getUser());
			}
			config.password(ds.getPassword());
		}

		if (isNotBlank(ds.getDatabase())) {
			config.database(Integer.parseInt(ds.getDatabase()));
		}

		return RedisClient.builder()
				.hostAndPort(new HostAndPort(ds.getHost(), port))
				.clientConfig(config.build())
				.build();
	}

	private static boolean isNotBlank(String value) {
		return value != null && !value.isBlank();
	}
}
