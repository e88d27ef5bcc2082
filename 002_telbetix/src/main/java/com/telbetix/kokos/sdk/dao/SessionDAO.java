/*
 * Keeps per-session data as Redis hashes and owner-tagged locks as Redis string keys, naming every
 * key from the session id, the app and a context. Each storage call opens a new client through
 * RedisClientFactory and closes it on exit. If building or using the client throws any exception,
 * the method logs a warning and switches to static in-memory maps shared by all instances in the
 * JVM. clear and refresh find keys with SCAN on the session-id prefix.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.RedisClient;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;

public class SessionDAO {

	private static final Logger LOGGER = LoggerFactory.getLogger(SessionDAO.class.getName());

	private static final String VARIABLE_CONTEXT = "variables";
	private static final String LOCK_CONTEXT_PREFIX = "lock";

	/**
	 * Fallback data keyed by the full session key; entries get no expiry and stay until replaced,
	 * removed by clear, or the JVM stops.
	 */
	private static final Map<String, Map<String, String>> inMemorySession = new HashMap<>();
	/**
	 * Acquire and release check and update this map inside synchronized (inMemoryLocks), so two
	 * threads in this JVM cannot both take a free lock.
	 */
	private static final Map<String, InMemoryLock> inMemoryLocks = new ConcurrentHashMap<>();

	private final KeyValueDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
	private final KokosUser session;

	public SessionDAO(KokosUser session) {
		this.session = session;
	}

	/**
	 * HSET merges the fields into any existing hash and EXPIRE then restarts its TTL; the fallback
	 * instead replaces the stored map with this same map object and ignores ttlInSeconds.
	 */
	public void save(String context, Map<String, String> data, int ttlInSeconds) {
		String key = getKey(context);
		try (var client = RedisClientFactory.create(ds)) {
			client.hset(key, data);
			client.expire(key, ttlInSeconds);
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to save data into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
					e.getMessage());
			inMemorySession.put(key, data);
		}
	}

	public void saveVariables(Map<String, String> variables, int ttlInSeconds) {
		save(VARIABLE_CONTEXT, variables, ttlInSeconds);
	}

	/**
	 * The fallback returns the stored map itself, so caller changes alter the in-memory session;
	 * it returns a new empty map when the key is absent.
	 */
	public Map<String, String> read(String context) {
		String key = getKey(context);
		try (var client = RedisClientFactory.create(ds)) {
			return client.hgetAll(key);
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to read session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
					e.getMessage());
			return inMemorySession.getOrDefault(key, new HashMap<>());
		}
	}

	public Map<String, String> readVariables() {
		Map<String, String> response = read(VARIABLE_CONTEXT);
		if (response == null)
			response = new HashMap<>();
		return response;
	}

	/**
	 * Deletes every key starting with the session id, across all apps and contexts including lock
	 * keys, walking SCAN in batches of about 100 until the cursor is back at "0"; the fallback
	 * clears only session data, not inMemoryLocks.
	 */
	public void clear() {
		try (var client = RedisClientFactory.create(ds)) {
			String cursor = "0";
			ScanParams scanParams = new ScanParams()
					.match(session.getSessionId() + "*")
					.count(100);

			do {
				ScanResult<String> scanResult = client.scan(cursor, scanParams);
				List<String> keys = scanResult.getResult();
				cursor = scanResult.getCursor();

				// DEL needs at least one key, and a SCAN batch may be empty while the cursor is
				// not yet "0".
				if (!keys.isEmpty()) {
					client.del(keys.toArray(new String[0]));
				}
			} while (!cursor.equals("0"));
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to clear session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
					e.getMessage());
			inMemorySession.keySet().removeIf((entry) -> entry.startsWith(session.getSessionId()));
		}
	}

	/**
	 * Restarts the TTL on the session's keys so they expire together; on failure it only logs, as
	 * fallback entries have no expiry.
	 */
	public void refresh(int ttlInSeconds) {
		try (var client = RedisClientFactory.create(ds)) {
			String cursor = "0";
			ScanParams scanParams = new ScanParams()
					.match(session.getSessionId() + "*")
					.count(100);
			// Session s1 and app A give s1_A_lock_, so this app's locks keep the millisecond TTL
			// from acquisition.
			String lockKeyPrefix = getKey(LOCK_CONTEXT_PREFIX + "_");

			do {
				ScanResult<String> scanResult = client.scan(cursor, scanParams);
				List<String> keys = scanResult.getResult();
				cursor = scanResult.getCursor();

				for (String key : keys) {
					if (key.startsWith(lockKeyPrefix)) {
						continue;
					}
					client.expire(key, ttlInSeconds);
				}
			} while (!cursor.equals("0"));
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to refresh session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
					e.getMessage());
		}
	}

	public boolean tryAcquireLock(String context, String ownerId, long ttlInMillis) {
		if (ownerId == null || ownerId.isBlank()) {
			throw new IllegalArgumentException("ownerId is mandatory");
		}
		if (ttlInMillis <= 0) {
			throw new IllegalArgumentException("ttlInMillis must be > 0");
		}
		String lockKey = getLockKey(context);
		try (var client = RedisClientFactory.create(ds)) {
			// NX writes only if the key is absent and PX sets its life in milliseconds; Redis
			// replies OK only on a write, so a held lock yields false.
			String response = client.set(lockKey, ownerId, SetParams.setParams().nx().px(ttlInMillis));
			return "OK".equalsIgnoreCase(response);
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to acquire lock into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}",
					e.getMessage());
			// With ttlInMillis 5000 at time 1000 the lock expires at 6000; an entry expiring at or
			// before now counts as free.
			long expiresAt = System.currentTimeMillis() + ttlInMillis;
			synchronized (inMemoryLocks) {
				InMemoryLock currentLock = inMemoryLocks.get(lockKey);
				if (currentLock == null || currentLock.expiresAt() <= System.currentTimeMillis()) {
					inMemoryLocks.put(lockKey, new InMemoryLock(ownerId, expiresAt));
					return true;
				}
				return false;
			}
		}
	}

	public boolean releaseLock(String context, String ownerId) {
		if (ownerId == null || ownerId.isBlank()) {
			throw new IllegalArgumentException("ownerId is mandatory");
		}
		String lockKey = getLockKey(context);
		try (var client = RedisClientFactory.create(ds)) {
			// GET and DEL run as one Lua script, so a lock that expired and was taken by another
			// owner in between is not deleted by this caller; the script returns 1 after deleting
			// and 0 otherwise.
			String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
			Object response = client.eval(script, List.of(lockKey), List.of(ownerId));
			return response instanceof Long deletedCount && deletedCount > 0;
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to release lock from session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}",
					e.getMessage());
			synchronized (inMemoryLocks) {
				InMemoryLock currentLock = inMemoryLocks.get(lockKey);
				if (currentLock == null) {
					return false;
				}
				// Expired entries are purged whoever owns them and report false.
				if (currentLock.expiresAt() <= System.currentTimeMillis()) {
					inMemoryLocks.remove(lockKey);
					return false;
				}
				if (currentLock.ownerId().equals(ownerId)) {
					inMemoryLocks.remove(lockKey);
					return true;
				}
				return false;
			}
		}
	}

	public boolean isLockOwnedBy(String context, String ownerId) {
		if (ownerId == null || ownerId.isBlank()) {
			throw new IllegalArgumentException("ownerId is mandatory");
		}
		String lockKey = getLockKey(context);
		try (var client = RedisClientFactory.create(ds)) {
			// GET gives null for a missing or expired key, which never equals ownerId.
			return ownerId.equals(client.get(lockKey));
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to read lock from session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}",
					e.getMessage());
			InMemoryLock currentLock = inMemoryLocks.get(lockKey);
			if (currentLock == null || currentLock.expiresAt() <= System.currentTimeMillis()) {
				inMemoryLocks.remove(lockKey);
				return false;
			}
			return currentLock.ownerId().equals(ownerId);
		}
	}

	private String getLockKey(String context) {
		return getKey(LOCK_CONTEXT_PREFIX + "_" + context);
	}

	/**
	 * Example: s1_A_variables; since every key begins with the session id, clear and refresh can
	 * reach them all with one SCAN pattern.
	 */
	private String getKey(String context) {
		return session.getSessionId() + "_" + session.getApp() + "_" + context;
	}

	private record InMemoryLock(String ownerId, long expiresAt) {
	}

}
