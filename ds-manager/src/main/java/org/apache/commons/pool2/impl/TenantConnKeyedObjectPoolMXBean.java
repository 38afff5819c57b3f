/*
 * Adds read-only counters to the generic keyed pool JMX view: waits, reaping, parking, timeouts,
 * abandoned and lost objects, and retries. It also adds text listings of per-tenant counts and
 * object details.
 */
package org.apache.commons.pool2.impl;

public interface TenantConnKeyedObjectPoolMXBean<K> extends GenericKeyedObjectPoolMXBean<K> {

    long getWaitCount();

    long getWaitTotalMillis();

    long getReapingCount();

    int getNumParked();

    long getParkedCount();

    long getUnparkedCount();

    long getMoves();

    long getBorrowTimeoutCount();

    long getAbandonedConnCount();

    int getAbandonTimeoutInSec();

    long getLostIdleCount();

    int getNumOpen();

    long getRetryCount();
    
    String listPerTenantCounts();
    
    String listObjInfo(int tenantId);

    String listAllObjInfo();
}
