/*
 * Runs Locks against a real PostgreSQL database that is recreated for the class and holds only the
 * ManagerLock table. otherNodeHolds writes a row as node 99 would. The tests then call
 * withLockIfNotLocked, withLock and withLockNoExceptions and count rows to see when the lock is
 * skipped, taken over, re-entered and released. Both tests share the table, and each ends with it
 * empty.
 */
package com.dranotix.manager.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The manager nodes share a lock through a row of the locks table: a synchronization that finds
 * another node's row skips its work (or waits), the row goes when the work ends, even when the
 * work fails, and a row left by a node that died is taken over once it is stale.
 */
class LocksTest
{
    /**
     * The database is dropped and recreated on each run, so rows left from an earlier run cannot
     * change the outcome.
     */
    private static final String DB = "ds_test_c2_locks";

    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase()
        throws Exception
    {
        // Connects to the server's postgres database, because PostgreSQL cannot drop or create a
        // database over a connection to that same database.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
            Statement s = c.createStatement())
        {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        // Points the platform at the fresh database before the context is built and the schema is
        // created.
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { ManagerLock.class };
        // Only the ManagerLock table is created, so these tests depend on no other table.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
    }

    @AfterAll
    static void shutdown()
    {
        // Shuts down the persistence instance the tests used, once all of them have run.
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /** The row another manager node leaves while it holds the lock. */
    private static void otherNodeHolds(Locks.LockInstance lockInstance, int objectID, Date acquired)
        throws Exception
    {
        try (TNTransaction transaction = context.beginTransaction())
        {
            ManagerLock row = new ManagerLock();
            // The row fills the key (instance id, a slash, then the object ID), the instance, the
            // object, the holding node and the acquisition time; node 99 is what the assertions
            // treat as another node.
            row.setProperty(ManagerLock.LOCKKEY, lockInstance.getId() + "/" + objectID);
            row.setProperty(ManagerLock.LOCKINSTANCEID, Integer.valueOf(lockInstance.getId()));
            row.setProperty(ManagerLock.OBJECTID, Integer.valueOf(objectID));
            row.setProperty(ManagerLock.MANAGERNODEID, Integer.valueOf(99));
            row.setProperty(ManagerLock.ACQUIRED, acquired);
            row.save(transaction);
            // Committed, so the row is visible to later connections, including the ones Locks
            // opens from the context.
            transaction.commit();
        }
    }

    private static int rows()
        throws Exception
    {
        try (TNConnection connection = context.beginConnection())
        {
            // An empty Criteria selects every row, so this counts all locks held.
            return PersistentPeer.doSelect(ManagerLock.class, new Criteria(), connection).size();
        }
    }

    @Test
    void aLockHeldByAnotherNodeIsSkippedUntilItIsGoneOrStale()
        throws Exception
    {
        Locks.LockInstance sync = Locks.LockInstance.SYNCHRONIZING_VIRTUAL;
        AtomicInteger runs = new AtomicInteger();
        otherNodeHolds(sync, 7, new Date());

        // The fresh row for object 7 blocks: withLockIfNotLocked returns false and never runs the
        // work.
        assertFalse(Locks.withLockIfNotLocked(sync, Integer.valueOf(7), context, "synchronize", runs::incrementAndGet));
        assertEquals(0, runs.get());
        assertTrue(Locks.withLockIfNotLocked(sync, Integer.valueOf(8), context, "synchronize", runs::incrementAndGet),
            "another object's lock is free");
        assertEquals(1, runs.get());

        // Removes the fresh row with plain SQL, so that the only row for object 7 is the stale one
        // written next.
        try (TNConnection connection = context.beginConnection(); Statement s = connection.getConnection().createStatement())
        {
            s.execute("DELETE FROM locks");
        }
        // Acquired a minute more than STALE_AFTER_MS ago, so the row is past the stale limit by a
        // margin, not at the boundary.
        otherNodeHolds(sync, 7, new Date(System.currentTimeMillis() - Locks.STALE_AFTER_MS - 60000L));
        assertTrue(Locks.withLockIfNotLocked(sync, Integer.valueOf(7), context, "synchronize", runs::incrementAndGet),
            "a stale row is taken over");
        assertEquals(2, runs.get());
        // Zero rather than one shows that the takeover did not leave the old row beside its own.
        assertEquals(0, rows(), "the row goes when the work ends");
    }

    @Test
    void theHolderMayTakeItsLockAgainAndAFailureStillReleasesIt()
        throws Exception
    {
        Locks.LockInstance nsx = Locks.LockInstance.SYNCHRONIZING_NSX;
        AtomicInteger inner = new AtomicInteger();
        // Re-entry: locking the same instance and object inside withLock succeeds, runs the inner
        // work once and keeps the single row.
        Locks.withLock(nsx, Integer.valueOf(3), context, "synchronize NSX", () -> {
            assertTrue(Locks.withLockIfNotLocked(nsx, Integer.valueOf(3), context, "nested", inner::incrementAndGet));
            assertEquals(1, rows(), "the nested use keeps the row");
        });
        assertEquals(1, inner.get());
        // Only the outer withLock removes the row, once its work has ended.
        assertEquals(0, rows());

        // withLock rethrows the work's exception as it was thrown, here an
        // IllegalArgumentException, after releasing the lock.
        assertThrows(IllegalArgumentException.class, () -> Locks.withLock(nsx, Integer.valueOf(3), context, "fail", () -> {
            throw new IllegalArgumentException("broken");
        }));
        assertEquals(0, rows(), "a failed work releases the lock");
        // withLockNoExceptions swallows even a checked SQLException and returns false instead.
        assertFalse(Locks.withLockNoExceptions(nsx, Integer.valueOf(3), context, "fail quietly", () -> {
            throw new java.sql.SQLException("broken");
        }));
        assertEquals(0, rows());
    }
}
