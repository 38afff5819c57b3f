/*
 * Remembers, per tenant, which temporary table definitions have been recorded, keyed by table
 * name, in a static map shared across the JVM. add and contains reach the tenant's inner map
 * through getTempTablesCache, which creates it on first use, and info logs row counts for the
 * session tenant's tables.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-memory cache, per tenant, of temporary tables that have been created.
 */
public class TemporaryTableCache {

    private static final Log log = LogFactory.getLog(TemporaryTableCache.class);

    private static final ConcurrentHashMap<ITenantInfo, Map<String, TemporaryTable>> tempTablesCreated = new ConcurrentHashMap<>();
    private static Map<String, TemporaryTable> getTempTablesCache(ITenantInfo tenantInfo) {
        Map<String, TemporaryTable> tempTables = tempTablesCreated.get(tenantInfo);
        if (tempTables == null) {
            tempTables = new ConcurrentHashMap<>();
            // putIfAbsent keeps any map another thread installed between the get and here, so
            // concurrent first calls for one tenant all use the same inner map.
            Map<String, TemporaryTable> other = tempTablesCreated.putIfAbsent(tenantInfo, tempTables);
            if (other != null) {
                tempTables = other;
            }
        }
        return tempTables;
    }
    public static void add(TemporaryTable temporaryTable, ITenantInfo tenantInfo) {
        getTempTablesCache(tenantInfo).put(temporaryTable.getTableName(), temporaryTable);
    }
    public static boolean contains(TemporaryTable temporaryTable, ITenantInfo tenantInfo) {
        return getTempTablesCache(tenantInfo).containsKey(temporaryTable.getTableName());
    }

    public static void info(IDBSession session) {
        // This size counts tenants that have a map, not tables.
        log.info("Total temp tables in cache: " + tempTablesCreated.size());
        for (TemporaryTable tt : TemporaryTableCache.getTempTablesCache(session.getTenantInfo()).values()) {
            try {
                log.info("TempTable " + tt.getTableName() + " count: " + PersistentPeer.doCount(tt.getTemporaryObject(), new Criteria(), session));
            } catch (SQLException e) {
                log.warn("Error caught checking size of " + tt.getTableName() + ", ignoring.");
            }
        }
    }
}
