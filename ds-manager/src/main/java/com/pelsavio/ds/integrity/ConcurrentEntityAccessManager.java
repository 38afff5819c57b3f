/*
 * Hands out a bounded set of per-tenant EntityLock tokens from a commons-pool GenericObjectPool,
 * with one manager per tenant kept in a static multi-tenant cache. The manager is also the pool's
 * object factory, so every token it creates is numbered from its own counter. Callers take a token
 * with acquireEntityLock and give it back with releaseEntityLock, passing a context of the same
 * tenant both times, because the pool is found through that context. Between purgeOngoing and
 * purgeStopped, acquisitions fail with PurgeOngoingException until the purge timeout runs out.
 * Pool size comes from the manager node count and optional hidden settings.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.MultiTenantCache;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.profiling.TimingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class ConcurrentEntityAccessManager implements java.io.Serializable, PoolableObjectFactory {
    private static final long serialVersionUID = 1L;
    protected static final Log log=LogFactory.getLog(ConcurrentEntityAccessManager.class);
    /**
     * Default purge window of 600000 ms, used when no override setting is present or when it
     * cannot be read.
     */
    private static final long PURGE_TIMEOUT_MS=10*60*1000;//10 minute timeout

    /**
     * Shared by all tenants and keyed by TenantInfo; getManager is the only method that puts
     * managers into it.
     */
    private static ConcurrentEntityAccessManagerCache cache= new ConcurrentEntityAccessManagerCache("ConcurrentEntityAccessManager",-1);

    protected Context context=null;
    /**
     * Zero means no purge is in progress; otherwise it holds the wall-clock ms of the last purge
     * notification. Always read and written through the synchronized accessors.
     */
    protected long purgeOngoingMS=0;
    /**
     * Counter behind token numbers; makeObject increments before use, so the first token is 1 and
     * numbers are never reused for this manager.
     */
    protected AtomicInteger lockNumber = new AtomicInteger(0);
    /**
     * Stays null when pool setup fails in the constructor, and getManager treats null as a reason
     * to build a new manager.
     */
    protected GenericObjectPool entityLockPool = null;

    public static void purgeOngoing (Context context) {
        ConcurrentEntityAccessManager manager=getManager(context);
        // A repeated notification overwrites the timestamp, which restarts the timeout window.
        manager.setPurgeOngoing(System.currentTimeMillis());
    }

    public static void purgeStopped (Context context) {
        ConcurrentEntityAccessManager manager=getManager(context);
        manager.setPurgeOngoing(0);
    }

    public static EntityLock acquireEntityLock(Context context) throws Exception {
        ConcurrentEntityAccessManager manager=getManager(context);

        //Refuse locks while a purge is ongoing, unless the purge notification has timed out
        long purgeStart=manager.getPurgeOngoing();
        if (purgeStart > 0) {
            long currentTime=System.currentTimeMillis();
            // Example: with the default timeout and a purge noted at time T, a call at T+599999
            // throws, while a call at T+600001 clears the flag and continues.
            if (currentTime - purgeStart <= manager.getPurgeTimeout()) {
                throw new PurgeOngoingException();
            } else {
                // Check-and-clear under the manager's monitor, the same one setPurgeOngoing uses,
                // so a newer purge notification arriving meanwhile is not wiped out.
                synchronized (manager) {
                    if (manager.getPurgeOngoing() == purgeStart) {
                        manager.setPurgeOngoing(0);
                    }
                }
                log.info("The last purge notification was ourside of our timout range. Resuming issuing of locks assuming that purge failed or the node purging was shutdown.");
            }
        }

        // When the pool is in block mode, borrowing can wait up to maxWait. A timed-out wait
        // surfaces as NoSuchElementException and is rethrown unchanged; any other failure,
        // including a missing pool, is wrapped.
        try {
            EntityLock el=manager.obtainLock();

            if (log.isTraceEnabled()&&el!=null) {
                log.trace("Issued EntityLock: "+el.lockNumber);
            }

            return el;
        } catch (NoSuchElementException ex) {
            log.debug("Caught no such element exception while waiting for an engine, likely ran out of time. ", ex);
            throw ex;
        } catch(Exception ex) {
            throw new EntityLockExceptionWrapper(ex);
        }
    }

    public static void releaseEntityLock (EntityLock el,Context context) throws Exception {
        // A null token is ignored, so callers can release in a finally block even if acquisition
        // failed.
        if (el==null) {
            return;
        }
        ConcurrentEntityAccessManager manager=getManager(context);

        if (log.isTraceEnabled()) log.trace("Released EntityLock: "+el.lockNumber);
        manager.releaseLock(el);
    }

    /**
     * Static synchronized, so two threads cannot each create a manager for the same tenant. When a
     * manager without a pool is replaced, its purge timestamp is copied over so that a pending
     * purge still blocks acquisitions.
     */
    private static synchronized ConcurrentEntityAccessManager getManager(Context context) {
        ConcurrentEntityAccessManager manager=ConcurrentEntityAccessManager.cache.get(context.getTenantInfo());
        if (manager==null || manager.entityLockPool==null) {
            ConcurrentEntityAccessManager previous=manager;
            manager=new ConcurrentEntityAccessManager(context);
            if (previous!=null) {
                manager.setPurgeOngoing(previous.getPurgeOngoing());
            }
            ConcurrentEntityAccessManager.cache.put(context.getTenantInfo(),manager);
        }
        return manager;
    }

    /**
     * Stores the context that getPurgeTimeout later uses to read settings.
     */
    private ConcurrentEntityAccessManager(Context context) {
        this.context=context;

        //Keep initialization in a try block so the manager can be obtained
        //regardless of configuration/db problems.
        try {
            // If this throws, entityLockPool stays null. Acquires on this manager then fail inside
            // obtainLock and reach the caller wrapped, and getManager replaces it on the next call.
            this.entityLockPool=new GenericObjectPool(this, loadPoolConfig(context));

            if (log.isDebugEnabled()) {
                log.debug("ConcurrentEntityAccessManager has completed initialization");
                log.debug("  entityLockPool.maxActive             = "+this.entityLockPool.getMaxActive());
                log.debug("  entityLockPool.whenExhaustedAction   = "+this.entityLockPool.getWhenExhaustedAction());
                log.debug("  entityLockPool.maxWait               = "+this.entityLockPool.getMaxWait());
                log.debug("  entityLockPool.maxIdle               = "+this.entityLockPool.getMaxIdle());
                log.debug("  entityLockPool.minIdle               = "+this.entityLockPool.getMinIdle());
            }
        } catch(Exception ex) {
            log.error("Unable to init ConcurrentEntityAccessManager, heartbeats will be unable to collect Integrity Monitoring information.",ex);
        }
    }

    /**
     * The override is read again on every call. A null or empty value, or any failure such as a
     * non-numeric value, gives the 10-minute default.
     */
    private long getPurgeTimeout() {
        try {
            String entityLockPurgeTimeoutOverride=Settings.loadSystemSetting(IntegritySettingHidden.entityLockPurgeTimeoutOverride,context).getValueAsString();
            if (entityLockPurgeTimeoutOverride!=null&&entityLockPurgeTimeoutOverride.length()>0) {
                return Long.parseLong(entityLockPurgeTimeoutOverride);
            } else {
                return PURGE_TIMEOUT_MS;
            }
        } catch(Exception e) {
        }
        return PURGE_TIMEOUT_MS;
    }

    private synchronized void setPurgeOngoing(long value) {
        this.purgeOngoingMS=value;
    }

    private synchronized long getPurgeOngoing() {
        return this.purgeOngoingMS;
    }

    private EntityLock obtainLock() throws Exception {
        long start = System.nanoTime();
        // Timing is recorded only when the borrow succeeds; a throwing borrow skips the recording.
        EntityLock entityLock =(EntityLock)this.entityLockPool.borrowObject();
        TimingService.getService().recordEventTime("ConcurrentEntityAccessManager-obtainLock", start);
        return entityLock;
    }

    private void releaseLock(EntityLock el) throws Exception {
        this.entityLockPool.returnObject(el);
    }

    //===========================================================================================================
    //Pool code
    //===========================================================================================================

    public static class EntityLock implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The only state a token carries; tokens are compared by reference, and this number serves
         * only for trace logging.
         */
        int lockNumber;

        public EntityLock(int ln) {
            this.lockNumber=ln;
        }

        /**
         * A plain method that returns the token number; it does not override Object.hashCode.
         */
        public int getHashCode() {
            return this.lockNumber;
        }
    }

    public Object makeObject() throws Exception {
        // Called by the pool whenever it needs a new token, including to top up idle tokens to
        // minIdle.
        return new EntityLock(this.lockNumber.incrementAndGet());
    }

    /**
     * Tokens hold no resources, so destroy, validate, activate and passivate have nothing to do,
     * and validation always passes.
     */
    public void destroyObject(Object obj) throws Exception {
        return;
    }

    public boolean validateObject(Object obj) {
        return true;
    }

    public void activateObject(Object obj) throws Exception {
        return;
    }

    public void passivateObject(Object obj) throws Exception {
        return;
    }

    /**
     * Splits a total token budget across manager nodes, with a floor of 3 per node.
     */
    private static GenericObjectPool.Config loadPoolConfig(Context context) throws Exception {
        // Get a global T0Connection to set up our size
        T0Connection t0Connection = null;
        int managerNodes = 0;
        try {
            t0Connection = context.beginT0Connection();
            // The node count is taken from a global connection rather than a tenant one, because
            // it sizes the pool across all nodes.
            managerNodes = ManagerNodePeer.doCount(new Criteria(), t0Connection);
        }
        finally {
            // Runs even if doCount throws, so the connection is closed before the exception
            // reaches the constructor's catch.
            context.close(t0Connection);
        }

        GenericObjectPool.Config poolConfig=new GenericObjectPool.Config();

        // Integer division, for example 10/2 = 5 and 10/4 = 2, which is then raised to 3. With
        // zero node rows it throws ArithmeticException, and the constructor catches that, leaving
        // the pool null.
        int max = 10 / managerNodes;

        if (max<3) max=3;

        poolConfig.maxActive=max;
        poolConfig.whenExhaustedAction=GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        poolConfig.maxWait=10000;
        poolConfig.maxIdle = max;
        // With minIdle equal to maxActive, the pool tries to keep every token it may hand out
        // created and idle.
        poolConfig.minIdle = max;

        String maxActivePerCPUString=Settings.loadSystemSetting(IntegritySettingHidden.entityLockPoolOverrideMaxActivePerCPU,context).getValueAsString();
        String whenExhaustedActionString=Settings.loadSystemSetting(IntegritySettingHidden.entityLockPoolOverrideWhenExhaustedAction,context).getValueAsString();
        String maxWaitString=Settings.loadSystemSetting(IntegritySettingHidden.entityLockPoolOverrideMaxWait,context).getValueAsString();

        if (maxActivePerCPUString!=null&&maxActivePerCPUString.length()>0) {
            // The override replaces the base budget of 10 and is divided the same way: 24 over 4
            // nodes gives 6, and 8 over 4 gives 2, which is raised to 3.
            max = Integer.parseInt(maxActivePerCPUString) / managerNodes;
            if (max<3) max=3;

            poolConfig.maxActive=max;
            poolConfig.maxIdle = max;
            poolConfig.minIdle = max;
        }

        if (whenExhaustedActionString!=null&&whenExhaustedActionString.length()>0) {
            // Parsed as a byte because the pool's exhausted-action constants are bytes.
            poolConfig.whenExhaustedAction=Byte.parseByte(whenExhaustedActionString);
        }

        if (maxWaitString!=null&&maxWaitString.length()>0) {
            // Value in milliseconds, replacing the 10000 ms default wait in block mode.
            poolConfig.maxWait=Long.parseLong(maxWaitString);
        }

        return poolConfig;
    }

    //===========================================================================================================
    //Cache code
    //===========================================================================================================

    public static class ConcurrentEntityAccessManagerCache extends MultiTenantCache<ConcurrentEntityAccessManager> {
        private static final long serialVersionUID = -2557245189164469230L;

        public ConcurrentEntityAccessManagerCache(String cacheName,int staleTimeMinutes) {
            super(cacheName, staleTimeMinutes, tenantValue -> 1L);
        }

        /**
         * Estimates a tenant entry's size by serializing its context, its counter and one
         * placeholder token per active or idle pooled object. An absent tenant gives 0. After an
         * IOException it returns the bytes written so far plus 8.
         */
        public int getCacheSize(TenantInfo tenantInfo) {
            ConcurrentEntityAccessManager manager = this.get(tenantInfo);
            if (manager == null) {
                return 0;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(manager.context);
                oos.writeObject(manager.lockNumber);
                int numObjectsInPool = manager.entityLockPool.getNumActive() + manager.entityLockPool.getNumIdle();

                for (int x = 0; x < numObjectsInPool; x++) {
                    oos.writeObject(new EntityLock(0));
                }

                oos.close();
            } catch (IOException e) {
                if (e instanceof NotSerializableException) {
                    log.warn("Unable to determine " + this.getName() + " cache size: " + e.getMessage() + " is not serializable");
                } else {
                    log.warn("Unable to determine " + this.getName() + " cache size:", e);
                }
            }
            return bos.size() + 8;
        }
    }

    //===========================================================================================================
    //Exceptions
    //===========================================================================================================

    public static class PurgeOngoingException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class EntityLockExceptionWrapper extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * No message or cause is passed to Exception, so callers must use getOriginalException to
         * see what failed.
         */
        private final Exception originalException;
        public EntityLockExceptionWrapper(Exception originalException) {
            this.originalException = originalException;
        }

        public Exception getOriginalException(){
            return originalException;
        }
    }
}
