/*
 * Drives the tenant-keyed pool through its plain borrow and return calls. The tenant comes from a
 * per-thread setting that borrowAs sets and clears around each borrow. The tests check that
 * returned connections land in their own tenant's sub-pool, that the total limit is met by closing
 * another tenant's idle connection, and that an external evictor can find long-held connections
 * with their properties and invalidate them.
 */
package org.apache.commons.pool2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The per-tenant connection pool as Persistence1DBPoolInstance drives it: the JDBC driver borrows
 * through the plain ObjectPool methods while the thread's tenant is set.
 */
class TenantConnKeyedObjectPoolTest {

    static final class Conn {
    }

    /**
     * JUnit creates a new test instance for each method by default, so this count starts at zero
     * in every test; the factory adds one each time the pool destroys a connection.
     */
    private final AtomicInteger destroyed = new AtomicInteger();

    private TenantConnKeyedObjectPool<Integer, Conn> pool() {
        return new TenantConnKeyedObjectPool<Integer, Conn>(new BasePooledObjectFactory<Conn>() {
            @Override
            public Conn create() {
                // A fresh object on each create lets the tests tell connections apart by identity.
                return new Conn();
            }

            @Override
            public PooledObject<Conn> wrap(Conn c) {
                return new DefaultPooledObject<Conn>(c);
            }

            @Override
            public void destroyObject(PooledObject<Conn> p) {
                destroyed.incrementAndGet();
            }
        }, "dbPool-test");
    }

    private static Conn borrowAs(TenantConnKeyedObjectPool<Integer, Conn> pool, Integer tenant) throws Exception {
        TenantConnKeyedObjectPool.setThreadTenantInfo(tenant);
        try {
            return pool.borrowObject();
        } finally {
            // Cleared in finally so the tenant never leaks into a later borrow on this thread,
            // even when borrowObject throws.
            TenantConnKeyedObjectPool.setThreadTenantInfo(null);
        }
    }

    @AfterEach
    void clearThread() {
        TenantConnKeyedObjectPool.setThreadTenantInfo(null);
    }

    @Test
    void connectionsGoBackToTheSubPoolOfTheirTenant() throws Exception {
        TenantConnKeyedObjectPool<Integer, Conn> pool = pool();
        try {
            Conn a = borrowAs(pool, 1);
            Conn b = borrowAs(pool, 2);
            // No tenant is set here, yet a still goes back under key 1, so the return must find
            // the key from the connection itself.
            pool.returnObject(a);
            assertEquals(1, pool.getNumIdle(1));
            assertEquals(0, pool.getNumIdle(2));
            assertEquals(1, pool.getNumActive(2));
            pool.returnObject(b);
            assertSame(a, borrowAs(pool, 1), "tenant 1 gets its own idle connection back");
            // Tenant 3 has no idle connection of its own and must not be handed tenant 1's, so it
            // gets a new one.
            assertNotSame(a, borrowAs(pool, 3));
            pool.invalidateObject(a);
            assertEquals(0, pool.getNumActive(1));
            assertEquals(1, destroyed.get());
        } finally {
            pool.close();
        }
    }

    @Test
    void theSharedMaximumIsMadeByClosingAnotherTenantsIdleConnection() throws Exception {
        TenantConnKeyedObjectPool<Integer, Conn> pool = pool();
        try {
            pool.setMaxTotal(1);
            // With a total of one and no per-tenant limit, tenant 2's borrow can only proceed by
            // closing tenant 1's idle connection: idle for key 1 drops to 0, the reaping count
            // becomes 1, and the open count stays at 1.
            pool.setMaxTotalPerKey(-1);
            pool.returnObject(borrowAs(pool, 1));
            borrowAs(pool, 2);
            assertEquals(0, pool.getNumIdle(1));
            assertEquals(1, pool.getReapingCount());
            assertEquals(1, pool.getNumOpen());
        } finally {
            pool.close();
        }
    }

    @Test
    void theExternalEvictorFindsAndInvalidatesConnectionsHeldTooLong() throws Exception {
        TenantConnKeyedObjectPool<Integer, Conn> pool = pool();
        try {
            Conn held = borrowAs(pool, 7);
            pool.returnObject(borrowAs(pool, 8));
            pool.setObjectProperty(held, "stackTrace", "at here");
            pool.setExternalEvictor(() -> {
                // A cutoff one second in the future makes every currently allocated connection
                // count as old; only held qualifies, because tenant 8's connection is idle, not
                // allocated.
                List<PooledObject<Conn>> old = pool.listOldObjects(PooledObjectState.ALLOCATED, System.currentTimeMillis() + 1000);
                for (PooledObject<Conn> p : old) {
                    assertEquals(7, pool.getObjectProperties(p.getObject()).get("key"));
                    assertEquals("at here", pool.getObjectProperties(p.getObject()).get("stackTrace"));
                    pool.incrAbandonedConnCount();
                    try {
                        pool.invalidateObject(p.getObject());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            pool.evict();
            assertEquals(1, pool.getAbandonedConnCount());
            assertEquals(0, pool.getNumActive());
            assertEquals(1, pool.getNumIdle(8), "idle connections are not taken for leaks");
            assertTrue(pool.listPerTenantCounts().contains("tenant 8: active=0 idle=1"));
        } finally {
            pool.close();
        }
    }
}
