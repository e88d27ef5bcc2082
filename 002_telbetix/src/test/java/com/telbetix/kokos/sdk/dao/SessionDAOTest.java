/*
 * Each test sets a global configuration pointing at one host and port and uses a random session
 * id, so keys never collide between runs. The tests cover variables that expire, exclusive locks
 * per owner, refresh and clear, and the same behaviour when nothing listens on the port.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.KokosUser;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On the Redis of 127.0.0.1:6379 (started by .ci/run), and on a port where nothing listens.
 */
class SessionDAOTest {

    /**
     * setInstance replaces the global configuration, so each call overrides the host and port of
     * the previous test.
     */
    static KokosUser session(String port) {
        MicroExecutorBaseConfiguration configuration = new MicroExecutorBaseConfiguration();
        configuration.getKeyValueDBDataSource().setHost("127.0.0.1");
        configuration.getKeyValueDBDataSource().setPort(port);
        MicroExecutorBaseConfiguration.setInstance(configuration);
        KokosUser user = new KokosUser();
        user.setSessionId(UUID.randomUUID().toString());
        user.setApp("APP");
        return user;
    }

    /**
     * The sequence requires that a second owner is refused while the first holds "ORD", even
     * through a new DAO. Releasing with the wrong owner must return false, and releasing with the
     * right one frees the lock for "two".
     */
    static void assertLocks(KokosUser user) {
        SessionDAO dao = new SessionDAO(user);
        assertTrue(dao.tryAcquireLock("ORD", "one", 60000));
        assertFalse(new SessionDAO(user).tryAcquireLock("ORD", "two", 60000));
        assertTrue(dao.isLockOwnedBy("ORD", "one"));
        assertFalse(dao.releaseLock("ORD", "two"));
        assertTrue(dao.releaseLock("ORD", "one"));
        assertTrue(dao.tryAcquireLock("ORD", "two", 60000));
    }

    @Test
    void variablesAreReadBackByANewDaoUntilTheyExpire() throws Exception {
        KokosUser user = session("6379");
        // The TTL of 1 appears to be in seconds: the 1500 ms sleep outlasts it, and the next read
        // is empty.
        new SessionDAO(user).saveVariables(Map.of("CLIENT", "C01", "YEAR", "2026"), 1);
        assertEquals(Map.of("CLIENT", "C01", "YEAR", "2026"), new SessionDAO(user).readVariables());
        Thread.sleep(1500);
        assertEquals(Map.of(), new SessionDAO(user).readVariables());
    }

    @Test
    void locksAreTakenRefusedToAnotherOwnerAndReleased() {
        assertLocks(session("6379"));
    }

    @Test
    void refreshKeepsTheVariablesButNotTheLocksAndClearDropsAll() throws Exception {
        KokosUser user = session("6379");
        SessionDAO dao = new SessionDAO(user);
        dao.saveVariables(Map.of("CLIENT", "C01"), 1);
        // The lock uses a 1000 ms TTL. After refresh(60) and a 1500 ms sleep, the variables are
        // still there while the lock has expired, so "two" can take it.
        dao.tryAcquireLock("ORD", "one", 1000);
        dao.refresh(60);
        Thread.sleep(1500);
        assertEquals(Map.of("CLIENT", "C01"), dao.readVariables());
        assertTrue(dao.tryAcquireLock("ORD", "two", 60000));
        // After clear, both the variables and the lock taken by "two" are gone.
        dao.clear();
        assertEquals(Map.of(), dao.readVariables());
        assertFalse(dao.isLockOwnedBy("ORD", "two"));
    }

    @Test
    void withoutRedisTheInMemoryFallbackAnswers() throws Exception {
        // The port is closed before use, so the DAO cannot connect and must answer from its
        // in-memory fallback with the same lock rules.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        KokosUser user = session(String.valueOf(port));
        new SessionDAO(user).saveVariables(Map.of("CLIENT", "C01"), 60);
        assertEquals(Map.of("CLIENT", "C01"), new SessionDAO(user).readVariables());
        assertLocks(user);
    }
}
