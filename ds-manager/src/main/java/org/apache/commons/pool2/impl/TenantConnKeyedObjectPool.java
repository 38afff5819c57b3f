package org.apache.commons.pool2.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.PooledObjectState;

/**
 * A database connection pool with one sub-pool per tenant. It is a keyed pool (the key is the
 * tenant id) that also serves as a plain {@link ObjectPool}, so that the JDBC pooling driver and
 * the poolable connections can use it: {@link #borrowObject()} takes a connection from the sub-pool
 * of the tenant the current thread set with {@link #setThreadTenantInfo(Integer)}, and a returned
 * or invalidated connection goes back to the sub-pool it came from. All sub-pools share
 * {@link #getMaxTotal()}; when it is reached, idle connections of other tenants are destroyed to
 * make room (counted by {@link #getReapingCount()}).
 * <p>
 * Besides the generic keyed pool's settings it counts waits, timeouts, abandoned and lost
 * connections and retries, keeps properties per connection (the stack trace of where a connection
 * was taken, for example), lists connections older than a time, and runs an
 * {@link ExternalEvictor} with each eviction run.
 *
 * @param <K> the key (the tenant id, an Integer)
 * @param <V> the pooled objects
 */
public class TenantConnKeyedObjectPool<K, V> extends GenericKeyedObjectPool<K, V>
        implements ObjectPool<V>, TenantConnKeyedObjectPoolMXBean<K> {

    private static final Log log = LogFactory.getLog(TenantConnKeyedObjectPool.class);

    /** Key of the sub-pool of connections taken without tenant. */
    public static final Integer NO_TENANT_KEY = Integer.valueOf(-1);

    /** Borrowing longer than this counts as a wait. */
    private static final long WAIT_THRESHOLD_MILLIS = 10L;

    /**
     * Work run with each eviction run of the pool (before the pool's own idle eviction), for
     * example to find leaked connections.
     */
    public interface ExternalEvictor {
        void evict();
    }

    private static final ThreadLocal<Integer> threadTenant = new ThreadLocal<Integer>();

    /** The key the current thread is borrowing for (while it borrows). */
    private final ThreadLocal<K> borrowingKey = new ThreadLocal<K>();

    /** Per pooled object: its key and its properties. */
    private static final class ObjectInfo<K, V> {
        final K key;
        final PooledObject<V> pooledObject;
        final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

        ObjectInfo(K key, PooledObject<V> pooledObject) {
            this.key = key;
            this.pooledObject = pooledObject;
        }
    }

    private final String name;
    private final Map<V, ObjectInfo<K, V>> objects = Collections.synchronizedMap(new IdentityHashMap<V, ObjectInfo<K, V>>());

    private volatile ExternalEvictor externalEvictor;
    private volatile boolean highLoggingDuringWait;
    private volatile int abandonTimeoutInSec;

    private final AtomicLong waitCount = new AtomicLong();
    private final AtomicLong waitTotalMillis = new AtomicLong();
    private final AtomicLong reapingCount = new AtomicLong();
    private final AtomicLong borrowTimeoutCount = new AtomicLong();
    private final AtomicLong abandonedConnCount = new AtomicLong();
    private final AtomicLong lostIdleCount = new AtomicLong();
    private final AtomicLong retryCount = new AtomicLong();

    /**
     * @param factory makes the pooled objects (the same for every tenant)
     * @param name    the pool's name (also its JMX name)
     */
    public TenantConnKeyedObjectPool(PooledObjectFactory<V> factory, String name) {
        this(new KeyedFactory<K, V>(factory), name);
    }

    private TenantConnKeyedObjectPool(KeyedFactory<K, V> keyedFactory, String name) {
        super(keyedFactory, config(name));
        this.name = name;
        keyedFactory.pool = this;
    }

    private static <V> GenericKeyedObjectPoolConfig<V> config(String name) {
        GenericKeyedObjectPoolConfig<V> config = new GenericKeyedObjectPoolConfig<V>();
        config.setJmxNamePrefix(name == null ? "tenantPool" : name.replaceAll("[,=:\"*?]", "_"));
        return config;
    }

    /**
     * The keyed factory over the plain one; it tracks the objects made for each key.
     */
    private static final class KeyedFactory<K, V> implements org.apache.commons.pool2.KeyedPooledObjectFactory<K, V> {
        private final PooledObjectFactory<V> factory;
        TenantConnKeyedObjectPool<K, V> pool;

        KeyedFactory(PooledObjectFactory<V> factory) {
            this.factory = factory;
        }

        @Override
        public PooledObject<V> makeObject(K key) throws Exception {
            PooledObject<V> p = factory.makeObject();
            if (pool != null && p != null) {
                pool.objects.put(p.getObject(), new ObjectInfo<K, V>(key, p));
            }
            return p;
        }

        @Override
        public void destroyObject(K key, PooledObject<V> p) throws Exception {
            if (pool != null) {
                K borrowing = pool.borrowingKey.get();
                if (borrowing != null && !borrowing.equals(key)) {
                    // another tenant's idle connection made room for this borrow
                    pool.reapingCount.incrementAndGet();
                }
            }
            try {
                factory.destroyObject(p);
            } finally {
                if (pool != null) {
                    pool.objects.remove(p.getObject());
                }
            }
        }

        @Override
        public boolean validateObject(K key, PooledObject<V> p) {
            return factory.validateObject(p);
        }

        @Override
        public void activateObject(K key, PooledObject<V> p) throws Exception {
            factory.activateObject(p);
        }

        @Override
        public void passivateObject(K key, PooledObject<V> p) throws Exception {
            factory.passivateObject(p);
        }
    }

    /**
     * Sets the tenant whose sub-pool the current thread borrows from; null for none.
     */
    public static void setThreadTenantInfo(Integer tenantID) {
        if (tenantID == null) {
            threadTenant.remove();
        } else {
            threadTenant.set(tenantID);
        }
    }

    public static Integer getThreadTenantInfo() {
        return threadTenant.get();
    }

    @SuppressWarnings("unchecked")
    private K currentKey() {
        Integer id = threadTenant.get();
        return (K) (id == null ? NO_TENANT_KEY : id);
    }

    private K keyOf(V obj) {
        ObjectInfo<K, V> info = objects.get(obj);
        if (info == null) {
            throw new IllegalStateException("Object is not part of the pool " + name);
        }
        return info.key;
    }

    // ObjectPool, per the thread's tenant

    @Override
    public V borrowObject() throws Exception {
        K key = currentKey();
        long start = System.currentTimeMillis();
        borrowingKey.set(key);
        try {
            return super.borrowObject(key);
        } catch (NoSuchElementException e) {
            borrowTimeoutCount.incrementAndGet();
            throw e;
        } finally {
            borrowingKey.remove();
            long waited = System.currentTimeMillis() - start;
            if (waited > WAIT_THRESHOLD_MILLIS) {
                waitCount.incrementAndGet();
                waitTotalMillis.addAndGet(waited);
                if (highLoggingDuringWait) {
                    log.info("Waited " + waited + " ms for a connection of tenant " + key + " from " + name
                            + " (active " + getNumActive() + ", idle " + getNumIdle() + ", max " + getMaxTotal() + ")");
                }
            }
        }
    }

    @Override
    public void returnObject(V obj) {
        returnObject(keyOf(obj), obj);
    }

    @Override
    public void invalidateObject(V obj) throws Exception {
        invalidateObject(keyOf(obj), obj);
    }

    @Override
    public void addObject() throws Exception {
        addObject(currentKey());
    }

    // eviction

    @Override
    public void evict() throws Exception {
        ExternalEvictor e = externalEvictor;
        if (e != null) {
            try {
                e.evict();
            } catch (RuntimeException ex) {
                log.error("External evictor of " + name + " failed", ex);
            }
        }
        super.evict();
    }

    public void setExternalEvictor(ExternalEvictor externalEvictor) {
        this.externalEvictor = externalEvictor;
    }

    public ExternalEvictor getExternalEvictor() {
        return externalEvictor;
    }

    public void setHighLoggingDuringWait(boolean highLoggingDuringWait) {
        this.highLoggingDuringWait = highLoggingDuringWait;
    }

    public boolean isHighLoggingDuringWait() {
        return highLoggingDuringWait;
    }

    public void setAbandonTimeoutInSec(int abandonTimeoutInSec) {
        this.abandonTimeoutInSec = abandonTimeoutInSec;
    }

    @Override
    public int getAbandonTimeoutInSec() {
        return abandonTimeoutInSec;
    }

    // object information

    /**
     * The pooled objects in the state older than the time: borrowed before it (ALLOCATED), or
     * idle since before it (IDLE); for other states, created before it.
     */
    public List<PooledObject<V>> listOldObjects(PooledObjectState state, long olderThanMillis) {
        List<PooledObject<V>> result = new ArrayList<PooledObject<V>>();
        List<ObjectInfo<K, V>> infos;
        synchronized (objects) {
            infos = new ArrayList<ObjectInfo<K, V>>(objects.values());
        }
        for (ObjectInfo<K, V> info : infos) {
            PooledObject<V> p = info.pooledObject;
            if (p.getState() != state) {
                continue;
            }
            long time;
            if (state == PooledObjectState.ALLOCATED) {
                time = p.getLastBorrowTime();
            } else if (state == PooledObjectState.IDLE) {
                time = Math.max(p.getLastReturnTime(), p.getCreateTime());
            } else {
                time = p.getCreateTime();
            }
            if (time < olderThanMillis) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The object's properties (a copy) with its "key"; empty for an object not of the pool.
     */
    public Map<String, Object> getObjectProperties(V obj) {
        ObjectInfo<K, V> info = objects.get(obj);
        Map<String, Object> props = new java.util.HashMap<String, Object>();
        if (info != null) {
            props.putAll(info.properties);
            props.put("key", info.key);
        }
        return props;
    }

    public void setObjectProperty(V obj, String property, Object value) {
        ObjectInfo<K, V> info = objects.get(obj);
        if (info != null) {
            if (value == null) {
                info.properties.remove(property);
            } else {
                info.properties.put(property, value);
            }
        }
    }

    // counters

    public void incrAbandonedConnCount() {
        abandonedConnCount.incrementAndGet();
    }

    public void incrLostIdleCount() {
        lostIdleCount.incrementAndGet();
    }

    public void incrRetryCount() {
        retryCount.incrementAndGet();
    }

    @Override
    public long getWaitCount() {
        return waitCount.get();
    }

    @Override
    public long getWaitTotalMillis() {
        return waitTotalMillis.get();
    }

    @Override
    public long getReapingCount() {
        return reapingCount.get();
    }

    /** Connections are not parked in this pool: 0. */
    @Override
    public int getNumParked() {
        return 0;
    }

    @Override
    public long getParkedCount() {
        return 0L;
    }

    @Override
    public long getUnparkedCount() {
        return 0L;
    }

    /** Connections do not move between tenants in this pool: 0. */
    @Override
    public long getMoves() {
        return 0L;
    }

    @Override
    public long getBorrowTimeoutCount() {
        return borrowTimeoutCount.get();
    }

    @Override
    public long getAbandonedConnCount() {
        return abandonedConnCount.get();
    }

    @Override
    public long getLostIdleCount() {
        return lostIdleCount.get();
    }

    /** Connections that exist now (borrowed or idle). */
    @Override
    public int getNumOpen() {
        return objects.size();
    }

    @Override
    public long getRetryCount() {
        return retryCount.get();
    }

    @Override
    public String listPerTenantCounts() {
        Map<String, int[]> counts = new TreeMap<String, int[]>();
        synchronized (objects) {
            for (ObjectInfo<K, V> info : objects.values()) {
                int[] c = counts.computeIfAbsent(String.valueOf(info.key), k -> new int[2]);
                if (info.pooledObject.getState() == PooledObjectState.ALLOCATED) {
                    c[0]++;
                } else {
                    c[1]++;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            sb.append("tenant ").append(e.getKey()).append(": active=").append(e.getValue()[0])
                    .append(" idle=").append(e.getValue()[1]).append('\n');
        }
        return sb.toString();
    }

    @Override
    public String listObjInfo(int tenantId) {
        return listObjInfo(Integer.valueOf(tenantId));
    }

    @Override
    public String listAllObjInfo() {
        return listObjInfo((Integer) null);
    }

    private String listObjInfo(Integer tenantId) {
        StringBuilder sb = new StringBuilder();
        List<ObjectInfo<K, V>> infos;
        synchronized (objects) {
            infos = new ArrayList<ObjectInfo<K, V>>(objects.values());
        }
        for (ObjectInfo<K, V> info : infos) {
            if (tenantId != null && !tenantId.equals(info.key)) {
                continue;
            }
            PooledObject<V> p = info.pooledObject;
            sb.append("tenant=").append(info.key).append(" state=").append(p.getState())
                    .append(" created=").append(p.getCreateTime()).append(" lastBorrow=").append(p.getLastBorrowTime())
                    .append(" lastReturn=").append(p.getLastReturnTime()).append(" borrowed=").append(p.getBorrowedCount());
            Object trace = info.properties.get("stackTrace");
            if (trace != null) {
                sb.append(" stackTrace=").append(trace);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }
}
