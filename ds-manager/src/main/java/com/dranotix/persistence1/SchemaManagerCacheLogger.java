/*
 * Writes debug messages about the schema cache: when a tenant uses it, populates it, has finished
 * populating it, or does not use it. The message for a finished population adds a multi-line dump
 * of the cache entry. In that dump, each created table appears as the CREATE statements that the
 * tenant's database type would issue.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SchemaManagerCacheLogger {

    static final Log log = LogFactory.getLog(SchemaManagerCacheLogger.class);

    static void logUsingSchemaCache(SchemaManager.CacheKey cacheKey, IContext context) {
        log.debug("Using schema cache for " + context.getTenantInfo() + " with CacheKey: " + cacheKey);
    }

    static void logPopulatingSchemaCache(SchemaManager.CacheKey cacheKey, IContext context) {
        log.debug("Tenant " + context.getTenantInfo() + " populating the cache with CacheKey: " + cacheKey);
    }

    static void logPopulatedSchemaCache(SchemaManager.CacheKey cacheKey, SchemaManager.CacheInfo cacheInfo, IContext context) {
        logCacheInfo("Tenant " + context.getTenantInfo() + " populated the cache with CacheKey: " + cacheKey, cacheInfo, context);
    }

    static void logNotUsingSchemaCache(IContext context) {
        log.debug("Not using schema cache for " + context.getTenantInfo());
    }

    /**
     * The header and the dump are assembled first and written in a single debug call, so the lines
     * of one cache entry stay together in the log.
     */
    private static void logCacheInfo(String logHeader, SchemaManager.CacheInfo cacheInfo, IContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append(logHeader);
        appendCacheInfo(cacheInfo, sb, context);
        log.debug(sb.toString());
    }

    private static void appendCacheInfo(SchemaManager.CacheInfo cacheInfo, StringBuilder sb, IContext context) {
        sb.append(System.lineSeparator()).append("Cache entry contains:").append(System.lineSeparator());
        sb.append("    createdTables:              ").append(appendCreatedTablesSql(cacheInfo.createdTables, context)).append(System.lineSeparator());
        sb.append("    updatesForTables:           ").append(cacheInfo.updatesForTablesToString()).append(System.lineSeparator());
        sb.append("    foreignKeyCreateStatements: ").append(cacheInfo.foreignKeyCreateStatements).append(System.lineSeparator());
        sb.append("    tablesToSkipForUpdates:     ").append(cacheInfo.tablesToSkipToString()).append(System.lineSeparator());
        sb.append("    deferredUpdates:            ").append(cacheInfo.deferredUpdates).append(System.lineSeparator());
        sb.append("    rollbackStatements:         ").append(cacheInfo.rollbackStatements);

    }

    /**
     * Each table's statements are rendered by Arrays.toString as "[stmt1, stmt2]" on a line of
     * their own, and the whole list is wrapped as "\n[...]"; an empty list yields "\n[]".
     */
    private static String appendCreatedTablesSql(List<PersistentObject<?>> pos, IContext context) {
        // The DBInstance is chosen by the tenant's database type, so the SQL shown follows that
        // database's dialect.
        DBInstance dbInstance = Persistence1Interface.getDBInstance(context.getTenantInfo().getDatabaseType());
        StringJoiner joiner = new StringJoiner("\n", "\n[", "]");
        pos.forEach( po -> {
            String createSQL;
            try {
                createSQL = Arrays.toString(dbInstance.createTableStatementsForSchemaTable(po.getSchemaTable(), context.getTenantInfo()));
            } catch (SQLException e) {
                log.error("Unable to get create table statement for " + po.getSchemaTable().toString() + ". Using default statement.", e);
                createSQL = "(FAILED TO GET ACTUAL SQL STATEMENT) CREATE TABLE " + po.getSchemaTable().toString();
            }
            joiner.add(createSQL);
        });
        return joiner.toString();
    }

}
