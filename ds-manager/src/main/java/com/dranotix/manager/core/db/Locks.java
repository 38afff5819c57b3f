package com.dranotix.manager.core.db;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locks shared by the manager nodes of a tenant: a row of the tenant's "locks" table for each
 * held lock (the lock instance and the object it guards, 0 for none), inserted by the holder and
 * deleted when it is done. The unique LockKey ("instance/object") makes the insert the test. A lock held longer than {@link #STALE_AFTER_MS} (its holder died) is taken over.
 * Within a node the holding thread may take the lock again (the count is kept in memory).
 */
public final class Locks
{
    private static final Log log = LogFactory.getLog(Locks.class);

    /** A lock held this long is taken to be left by a manager node that stopped. */
    public static final long STALE_AFTER_MS = 6L * 60L * 60L * 1000L;

    /** How often withLock tries again while another holds the lock. */
    static final long RETRY_MS = 500L;

    private static final Map<String, Holder> held = new ConcurrentHashMap<String, Holder>();

    private Locks()
    {
    }

    /**
     * Work done holding a lock.
     */
    @FunctionalInterface
    public interface LockedRunnable<E extends Exception>
    {
        void run() throws E;
    }

    /**
     * A kind of lock, by name and number (the number is what the table stores).
     */
    public static final class LockInstance
    {
        private static final Map<Integer, LockInstance> registered = new ConcurrentHashMap<Integer, LockInstance>();

        public static final LockInstance SYNCHRONIZING_VIRTUAL = createAndRegisterLockInstance("SYNCHRONIZING_VIRTUAL", 1);
        public static final LockInstance SYNCHRONIZING_NSX = createAndRegisterLockInstance("SYNCHRONIZING_NSX", 2);
        public static final LockInstance SYNCHRONIZING_CLOUD = createAndRegisterLockInstance("SYNCHRONIZING_CLOUD", 3);
        public static final LockInstance PROCESS_SUSPICIOUS_OJBECTS = createAndRegisterLockInstance("PROCESS_SUSPICIOUS_OJBECTS", 4);
        public static final LockInstance PREVIEW_DSRU = createAndRegisterLockInstance("PREVIEW_DSRU", 5);
        public static final LockInstance UPDATE_CCTRL_IMAGE_ACTION = createAndRegisterLockInstance("UPDATE_CCTRL_IMAGE_ACTION", 6);

        private final String name;
        private final int id;

        private LockInstance(String name, int id)
        {
            this.name = name;
            this.id = id;
        }

        /**
         * Registers a plug-in's lock; the number must be its own.
         */
        public static synchronized LockInstance createAndRegisterLockInstance(String name, int id)
        {
            LockInstance existing = registered.get(id);
            if (existing != null)
            {
                if (!existing.name.equals(name))
                {
                    throw new IllegalArgumentException("Lock instance " + id + " is " + existing.name + ", not " + name);
                }
                return existing;
            }
            LockInstance instance = new LockInstance(name, id);
            registered.put(id, instance);
            return instance;
        }

        /**
         * The lock of the number (a job scheduler's lock is its type number); registered on first use.
         */
        public static synchronized LockInstance getLockInstance(int id)
        {
            LockInstance existing = registered.get(id);
            return existing != null ? existing : createAndRegisterLockInstance("LOCK_" + id, id);
        }

        public String getName()
        {
            return name;
        }

        public int getId()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return name + "(" + id + ")";
        }
    }

    /**
     * A lock instance with the object it guards (null for the whole tenant).
     */
    public static final class LockContract
    {
        private final LockInstance lockInstance;
        private final Integer objectID;

        public LockContract(LockInstance lockInstance, Integer objectID)
        {
            this.lockInstance = lockInstance;
            this.objectID = objectID;
        }

        public LockInstance getLockInstance()
        {
            return lockInstance;
        }

        public Integer getObjectID()
        {
            return objectID;
        }
    }

    private static final class Holder
    {
        final Thread thread;
        int count;

        Holder(Thread thread)
        {
            this.thread = thread;
        }
    }

    /**
     * Takes the lock when free (or held by this thread); false when another holds it.
     */
    public static boolean lock(LockInstance lockInstance, Integer objectID, ILimitedContext context)
    {
        String key = key(lockInstance, objectID, context);
        synchronized (held)
        {
            Holder holder = held.get(key);
            if (holder != null)
            {
                if (holder.thread != Thread.currentThread())
                {
                    return false;
                }
                holder.count++;
                return true;
            }
            try
            {
                if (!insertRow(lockInstance, objectID, context))
                {
                    return false;
                }
            }
            catch (SQLException e)
            {
                throw new IllegalStateException("Could not take lock " + lockInstance + " of " + objectID, e);
            }
            Holder mine = new Holder(Thread.currentThread());
            mine.count = 1;
            held.put(key, mine);
            return true;
        }
    }

    /**
     * Gives the lock back (when the thread took it as often as it gives it back).
     */
    public static void unlock(LockInstance lockInstance, Integer objectID, ILimitedContext context)
    {
        String key = key(lockInstance, objectID, context);
        synchronized (held)
        {
            Holder holder = held.get(key);
            if (holder != null && holder.thread == Thread.currentThread() && --holder.count > 0)
            {
                return;
            }
            held.remove(key);
            try (TNConnection connection = context.beginConnection())
            {
                PersistentPeer.doDelete(ManagerLock.TABLE_NAME, whereOf(lockInstance, objectID), connection);
            }
            catch (SQLException e)
            {
                log.error("Could not release lock " + lockInstance + " of " + objectID + "; it is taken over when stale", e);
            }
        }
    }

    /**
     * Runs the work holding the lock, waiting while another holds it.
     */
    public static <E extends Exception> void withLock(LockInstance lockInstance, Integer objectID, ILimitedContext context, String description,
        LockedRunnable<E> runnable) throws E
    {
        long start = System.currentTimeMillis();
        boolean logged = false;
        while (!lock(lockInstance, objectID, context))
        {
            if (!logged && System.currentTimeMillis() - start > 10000L)
            {
                log.info("Waiting for lock " + lockInstance + " of " + objectID + " to " + description);
                logged = true;
            }
            try
            {
                Thread.sleep(RETRY_MS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for lock " + lockInstance + " to " + description, e);
            }
        }
        try
        {
            runnable.run();
        }
        finally
        {
            unlock(lockInstance, objectID, context);
        }
    }

    public static <E extends Exception> void withLock(LockContract contract, ILimitedContext context, String description, LockedRunnable<E> runnable)
        throws E
    {
        withLock(contract.getLockInstance(), contract.getObjectID(), context, description, runnable);
    }

    /**
     * Runs the work holding the lock when it is free; returns false (and does nothing) when another
     * holds it.
     */
    public static <E extends Exception> boolean withLockIfNotLocked(LockInstance lockInstance, Integer objectID, ILimitedContext context,
        String description, LockedRunnable<E> runnable) throws E
    {
        if (!lock(lockInstance, objectID, context))
        {
            log.debug("Lock " + lockInstance + " of " + objectID + " is held; not running " + description);
            return false;
        }
        try
        {
            runnable.run();
            return true;
        }
        finally
        {
            unlock(lockInstance, objectID, context);
        }
    }

    /**
     * As withLock, logging a failure of the work instead of throwing it.
     *
     * @return whether the work ran to its end
     */
    public static boolean withLockNoExceptions(LockInstance lockInstance, Integer objectID, ILimitedContext context, String description,
        LockedRunnable<? extends Exception> runnable)
    {
        try
        {
            withLock(lockInstance, objectID, context, description, runnable);
            return true;
        }
        catch (Exception e)
        {
            log.error("Failed to " + description + " holding lock " + lockInstance + " of " + objectID, e);
            return false;
        }
    }

    public static boolean withLockNoExceptions(LockContract contract, ILimitedContext context, String description,
        LockedRunnable<? extends Exception> runnable)
    {
        return withLockNoExceptions(contract.getLockInstance(), contract.getObjectID(), context, description, runnable);
    }

    private static String key(LockInstance lockInstance, Integer objectID, ILimitedContext context)
    {
        Integer tenantID = context.getTenantInfo() == null ? null : context.getTenantInfo().getID();
        return tenantID + "/" + lockInstance.getId() + "/" + (objectID == null ? 0 : objectID.intValue());
    }

    private static String lockKey(LockInstance lockInstance, Integer objectID)
    {
        return lockInstance.getId() + "/" + (objectID == null ? 0 : objectID.intValue());
    }

    private static Where whereOf(LockInstance lockInstance, Integer objectID)
    {
        return new Where(ManagerLock.LOCKKEY, lockKey(lockInstance, objectID));
    }

    /**
     * Inserts the lock's row; false when another holder's row is there (and not stale).
     */
    private static boolean insertRow(LockInstance lockInstance, Integer objectID, ILimitedContext context) throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            List<ManagerLock> rows = PersistentPeer.doSelect(ManagerLock.class, new Criteria().where(whereOf(lockInstance, objectID)), connection);
            if (!rows.isEmpty())
            {
                ManagerLock row = rows.get(0);
                Date acquired = row.getAcquired();
                if (acquired != null && System.currentTimeMillis() - acquired.getTime() < STALE_AFTER_MS)
                {
                    return false;
                }
                log.warn("Taking over stale lock " + lockInstance + " of " + objectID + " held by manager node " + row.getManagerNodeID()
                    + " since " + acquired);
                PersistentPeer.doDelete(ManagerLock.TABLE_NAME, whereOf(lockInstance, objectID), connection);
            }
            ManagerLock row = new ManagerLock();
            row.setProperty(ManagerLock.LOCKKEY, lockKey(lockInstance, objectID));
            row.setProperty(ManagerLock.LOCKINSTANCEID, Integer.valueOf(lockInstance.getId()));
            row.setProperty(ManagerLock.OBJECTID, Integer.valueOf(objectID == null ? 0 : objectID.intValue()));
            row.setProperty(ManagerLock.MANAGERNODEID, ManagerGlobals.getManagerNodeID());
            row.setProperty(ManagerLock.ACQUIRED, new Date());
            try
            {
                row.save(connection);
            }
            catch (SQLException e)
            {
                if ("23505".equals(e.getSQLState()))
                {
                    return false;
                }
                throw e;
            }
            return true;
        }
    }
}
