/*
 * Brings a tenant's database schema in line with a set of persistent-object classes. The classes
 * are ordered so that foreign-key targets come first. A run can drop tables in reverse order, then
 * creates missing tables and initial partitions, and gathers and runs per-table update statements
 * in a retried DDL transaction. Foreign keys, deferred alters and per-table configuration are
 * applied after that. A static cache, keyed by class array and database type, records what one run
 * created and ran so that later runs with the same key can replay it without scanning. Callers can
 * ask only whether changes exist, or collect DDL and rollback DDL into lists instead of executing
 * it.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.exceptions.SchemaValidationException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaManager {

	protected static final Log log = LogFactory.getLog(SchemaManager.class);

	/**
	 * Callbacks carry the tenant ID. In this class only tableScanned is invoked, through
	 * doCreateNotifIfReqd and doUpdateNotifIfReqd, with the table name as the message.
	 */
	public interface SchemaManagerNotificationHandler {
		public enum ScanPhase {
			TABLE_CREATE,
			TABLE_UPDATE
		}

		/**
		 * counter is the zero-based position handed in by the loops in run, and totalCount is the
		 * size of the list being walked.
		 */
		void tableScanned(int tenantID, ScanPhase phase, String message, int counter, int totalCount);

		void notifyCmdStart(int tenantID, String command);

		void notifyCmdDone(int tenantID, String command, boolean deadlock, String sqlState);
	}

	/**
	 * When true, run returns false right after its debug logging and before any database work.
	 * dropAllTables does not look at this flag.
	 */
	private static boolean disabled = false;

	/**
	 * Classes listed here are removed from the class array in run before ordering. Entries only
	 * accumulate through addDisabledClasses; nothing in this class removes them.
	 */
	private static final Set<Class<?>> disabledClasses = new HashSet<Class<?>>();

	// Limit on retries after syntax errors while updating tables
	private static final int MAX_FAILURES = 50;
	
	/**
	 * 43,200,000 ms is 12 hours. It is passed to PartitioningUtilities.createPartitions for newly
	 * created partitioned tables. It is public and mutable, and resetPartitionLeadTime restores
	 * it.
	 */
	public static long PARTITION_LEAD_TIME_MSEC = 43200000l;

	/**
	 * Identifies a schema-cache entry by the class array, compared element by element and in
	 * order, plus the database type. The same classes in a different order give a different key.
	 * The hash is computed once and the array is kept by reference, so the array must not change
	 * after the key is built.
	 */
	public static class CacheKey {
	    private Class<?>[] poClasses;
	    private Persistence1Interface.DatabaseType dbType;
	    private int hashCode;
	    public CacheKey(Class<?>[] poClasses, Persistence1Interface.DatabaseType dbType) {
	        this.poClasses = poClasses;
	        this.dbType = dbType;
	        // HashCodeBuilder hashes the array by its elements, which keeps the hash consistent
	        // with the Arrays.equals check in equals.
	        hashCode = new HashCodeBuilder().append(poClasses).append(dbType).toHashCode();
	    }
	    @Override
	    public int hashCode() {
	        return hashCode;
	    }
	    
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CacheKey other = (CacheKey) obj;
            if (!Arrays.equals(poClasses, other.poClasses))
                return false;
            if (!dbType.equals(other.dbType))
                return false;
            return true;
        }
        
        @Override
        public String toString() {
            // Produces text such as "dbType=X, classes=[A, B]", using simple class names so log
            // lines stay short.
            return new StringBuffer(128)
                    .append("dbType=").append(dbType.toString())
                    .append(", classes=").append(mapToSimpleNames(poClasses))
                    .toString();
        }
        
        private List<String> mapToSimpleNames(Class<?>[] classes) {
            return Arrays.asList(classes)
                    .stream()
                    .map(Class::getSimpleName)
                    .collect(Collectors.toList());
        }
    }
	
	/**
	 * Holds what one populating run found and did, so a later run with the same key can repeat it.
	 * It only becomes shared once run stores it in cacheForT0.
	 */
	static class CacheInfo {
        /**
         * Set by run from the dependency ordering; a replaying run reuses it instead of
         * instantiating the classes again.
         */
        List<PersistentObject<?>> tablesInCreateOrder;
	    /**
	     * Tables that did not exist and were created during the populating run. A replay creates
	     * them again without an existence check, and both kinds of run use this list to create
	     * initial partitions.
	     */
	    List<PersistentObject<?>> createdTables = new ArrayList<>();
	    /**
	     * Insertion-ordered, so a replay runs each table's statements in the same table order as
	     * the populating run.
	     */
	    Map<PersistentObject<?>, List<String>> updatesForTables = new LinkedHashMap<>();
	    /**
	     * Tables whose gathered commands were marked not cacheable. On replay these are updated by
	     * handing the object itself to doUpdateTable rather than the stored statements.
	     */
	    Set<PersistentObject<?>> tablesToSkipForUpdates = new HashSet<>();
	    /**
	     * These three sets keep first-seen order and drop duplicates, which matters because the
	     * update pass can be retried and may add the same statement twice.
	     */
	    Set<String> deferredUpdates = new LinkedHashSet<>();
	    Set<String> foreignKeyCreateStatements = new LinkedHashSet<>();
	    Set<String> rollbackStatements = new LinkedHashSet<>();
        /**
         * Volatile so the flag written by the populating thread is visible to other threads. It is
         * true only from run's decision to populate until the end of that same run.
         */
        private volatile boolean populating = false;
	    
        /**
         * Appends this table's commands to any already stored for it. A non-cacheable table still
         * has its commands stored, so they count in hasSchemaChanges, but isSchemaCacheEmpty
         * ignores them.
         */
        void addUpdatesForTable(PersistentObject<?> persistentObject, IUpdateTableResults updateTableResults) {
            List<String> updatesThisTable = updateTableResults.sqlCommands();
            updatesForTables
                .computeIfAbsent(persistentObject, key -> new ArrayList<String>())
                .addAll(updatesThisTable);
            if (!updateTableResults.sqlCommandsCacheable()) {
                // The commands cannot be reused, so this table gets a normal update when the cache is used
                tablesToSkipForUpdates.add(persistentObject);
            }
        }

	    /**
	     * @return false if nothing is to be created or updated,
	     *         e.g. nothing yet populated
	     */
	    boolean hasSchemaChanges() {
            // Any ordered table counts as a change, so this returns true whenever the cached class
            // list was non-empty, even if no update statements were recorded.
            if (!tablesInCreateOrder.isEmpty()) {
                return true;
            }
            for (List<String> updates : updatesForTables.values()) {
                if (!updates.isEmpty()) {
                    return true;
                }
            }
	        return false;
	    }

	    /**
	     * @return true iff this request is currently populating the cache
	     */
	    boolean isBeingPopulated() {
            return populating;
        }

	    void setPopulating(boolean populating) {
	        this.populating = populating;
	    }

        /**
         * Renders the skipped tables by table name, for example "[orders, items]".
         */
        String tablesToSkipToString() {
	        return tablesToSkipForUpdates.stream()
	                .map(po -> po.getSchemaTable().getTableName())
	                .collect(Collectors.joining(", ", "[", "]"));
	    }

        /**
         * Puts each table on its own line, for example "\n[orders=[s1, s2]\nitems=[s3]]".
         */
        String updatesForTablesToString() {
            StringJoiner retValue = new StringJoiner("\n", "\n[", "]");
            updatesForTables.entrySet()
                .forEach(entry ->
                    retValue.add(entry.getKey().getSchemaTable().getTableName() + "=" + entry.getValue()));
            return retValue.toString();
	    }
	}
    
    /**
     * Shared by all threads. run stores new entries under a synchronized block on this map and
     * re-checks the key there, so the first thread to finish populating a key wins.
     */
    private static Map<CacheKey, CacheInfo> cacheForT0 = new ConcurrentHashMap<>();
    
    /**
     * Replaces any existing entry for the key directly, without the lock that run uses.
     */
    public static void updateSchemaCache(CacheKey cacheKey, CacheInfo cacheInfo) {
        cacheForT0.put(cacheKey, cacheInfo);
    }

    public static void clearSchemaCache() {
        cacheForT0.clear();
    }
	
	/**
	 * Counts the stored statements of non-skipped tables across all entries. For example, an entry
	 * holding two statements for a skipped table A and one for table B gives a count of 1, so the
	 * result is false. Entries with only created tables, foreign keys or deferred updates count as
	 * empty.
	 */
	public static boolean isSchemaCacheEmpty() {
		// count the number of statements to update any cached table thus ensuring we don't skip tables being updated
		int count = cacheForT0.values().stream()
				.flatMap(cacheInfo -> cacheInfo.updatesForTables.entrySet().stream()
						.filter(entry -> !cacheInfo.tablesToSkipForUpdates.contains(entry.getKey())))
				.map(entry -> entry.getValue())
				.mapToInt(list -> list.size())
				.sum();
		return 0 == count;
	}

    /**
     * Resets the partition lead time to its default of 12 hours.
     */
	public static void resetPartitionLeadTime() {
		// 12 × 60 × 60 × 1000 = 43,200,000, the same value as the field initializer; the product
		// fits in an int.
		PARTITION_LEAD_TIME_MSEC = (12 * 60 * 60 * 1000);
    }

    /**
     * Check-only mode: nothing is reset, the cache is not used, and no DDL is run. It returns true
     * at the first missing table or the first table with update statements. Foreign-key-only
     * differences still yield true through the final result. A table whose only differences are
     * deferred commands does not set it.
     */
    public static boolean checkForChanges(
            Persistence1Interface persistence1,
            Class<? extends PersistentObject<?>>[] classes,
            IContext context) throws Exception {
        return run(persistence1, classes, null, false, false, false, context);
    }

    public static boolean run(
            Persistence1Interface persistence1,
            Class<? extends PersistentObject<?>>[] classes,
            boolean reset,
            boolean useSchemaCache,
            IContext context) throws Exception {
        // Executing mode with no pre-existing tables, no DDL collection and no rollback
        // collection.
        return run(persistence1, classes, null, reset, useSchemaCache, true, context);
    }

    public static boolean run(
            Persistence1Interface persistence1,
            Class<? extends PersistentObject<?>>[] classes,
            List<String> preExistingTables,
            boolean reset,
            boolean useSchemaCache,
            boolean actuallyUpdate,
            IContext context) throws Exception {
        return run(persistence1, classes, preExistingTables, reset, useSchemaCache, actuallyUpdate, null, null, null, context);
    }
    
	/**
	 * A non-null ddlSql makes updates, partitions, foreign keys and deferred statements be
	 * appended to that list instead of executed, and skips table configuration. A non-null
	 * rollbackDdlSql collects drop and rollback statements. createInitialPartitions can only be
	 * set to false through this object; the positional overloads leave it true.
	 */
	public static class SchemaManagerParameters {
		public List<String> preExistingTables = null;
		public boolean reset = false;
		public boolean useSchemaCache = false;
		public boolean actuallyUpdate = false;
		public List<String> ddlSql = null;
		public List<String> rollbackDdlSql = null;
		public SchemaManagerNotificationHandler notifHandler = null;
		public boolean createInitialPartitions = true;
	}
	
    @Deprecated
    public static boolean run(
            Persistence1Interface persistence1,
            Class<? extends PersistentObject<?>>[] classes,
            List<String> preExistingTables,
            boolean reset,
            boolean useSchemaCache,
            boolean actuallyUpdate,
            List<String> ddlSql,
            List<String> rollbackDdlSql,
            SchemaManagerNotificationHandler notifHandler,
            IContext context) throws Exception {
    	return run(classes, preExistingTables, reset, useSchemaCache, actuallyUpdate, ddlSql, rollbackDdlSql, notifHandler, context);
    }
    
	/**
	 * Leaves createInitialPartitions at its default of true.
	 */
	public static boolean run(
            Class<? extends PersistentObject<?>>[] classes,
            List<String> preExistingTables,
            boolean reset,
            boolean useSchemaCache,
            boolean actuallyUpdate,
            List<String> ddlSql,
            List<String> rollbackDdlSql,
            SchemaManagerNotificationHandler notifHandler,
            IContext context) throws Exception {
		// Wrap the arguments in a parameters object
		SchemaManagerParameters parms = new SchemaManagerParameters();
		parms.preExistingTables = preExistingTables;
		parms.reset = reset;
		parms.useSchemaCache = useSchemaCache;
		parms.actuallyUpdate = actuallyUpdate;
		parms.ddlSql = ddlSql;
		parms.rollbackDdlSql = rollbackDdlSql;
		parms.notifHandler = notifHandler;
		return run(classes, parms, context);
	}
		
	/**
	 * Returns whether any change was found or applied, and false when the manager is disabled. A
	 * create failure, a non-syntax SQLException or a repeated syntax error during updates, and any
	 * configure failure all propagate. Cache replay is used only when parms.useSchemaCache is set
	 * and an entry already exists.
	 */
	public static boolean run(
            Class<? extends PersistentObject<?>>[] classes,
            SchemaManagerParameters parms,
            IContext context) throws Exception {

	    // Chosen by the tenant's database type; used for partition support and for rendering
	    // deferred statements in collection mode.
	    DBInstance dbInstance = Persistence1Interface.getDBInstance(context.getTenantInfo().getDatabaseType());
		long start = System.currentTimeMillis();

		// A replay executes stored statements directly, so combining the cache with check-only or
		// DDL collection mode is rejected up front.
		if (parms.useSchemaCache && (!parms.actuallyUpdate || parms.ddlSql != null)) {
			throw new IllegalArgumentException("Method not supported to use schema cache and not actually update.");
		}

		// The key is built from the array before disabled classes are filtered out, so a filtered
		// run shares its key with an unfiltered one.
		CacheKey cacheKey = new CacheKey(classes, context.getTenantInfo().getDatabaseType());
		CacheInfo cacheInfo = null;
        // Starts true and is cleared whenever there is no usable entry. It ends true only when the
        // caller asked for the cache, an entry exists, and this run is not the one populating it.
        boolean useSchemaCache = true;
		if (parms.useSchemaCache) {
            // With no entry for the key, this run does a full scan into a fresh CacheInfo marked
            // as populating. If populating is disabled, get returns null below and the run falls
            // back to an uncached scan that is never stored.
            if (calcPopulateCache(cacheKey)) {
                cacheInfo = new CacheInfo();
                cacheInfo.setPopulating(true);
                useSchemaCache = false;
            }
            else {
                cacheInfo = cacheForT0.get(cacheKey);
            }
		}
		
		if (cacheInfo == null) {
			cacheInfo = new CacheInfo();
			useSchemaCache = false;
		}

		if (classes == null) {
			log.error("Unable to manage schema, no classes found.");
		}

		// Failures while logging are downgraded to a warning so logging cannot abort schema work.
		if (log.isDebugEnabled()) {
			log.debug("\r\n======================================\r\nPersistence1 - Schema Manager Starting\r\n======================================");
			try {
			    if (useSchemaCache) {
			        SchemaManagerCacheLogger.logUsingSchemaCache(cacheKey, context);
			    }
			    else {
		            if (cacheInfo.isBeingPopulated()) {
		                SchemaManagerCacheLogger.logPopulatingSchemaCache(cacheKey, context);
		            }
		            else {
		                SchemaManagerCacheLogger.logNotUsingSchemaCache(context);
		            }
			    }
			} catch (Exception e) {
				log.warn("Caught exception while printing debug logs: " + e.getMessage());
			}
		}

		if (disabled) {
			log.info("Schema manager is disabled, not performing schema management.");
			return false;
		}

		// removeAll drops every occurrence of each disabled class from the working list.
		if (!disabledClasses.isEmpty()) {
			List<Class<?>> filteredClasses = new ArrayList<Class<?>>();
			filteredClasses.addAll(Arrays.asList(classes));
			filteredClasses.removeAll(disabledClasses);
			classes = filteredClasses.toArray(new Class[0]);
			if (log.isDebugEnabled()) {
				log.debug("Performed class filtration, disabled: " + disabledClasses + ", newclasslist: " + classes.toString());
			}
		}

        if (useSchemaCache && !parms.actuallyUpdate && !cacheInfo.hasSchemaChanges()) {
            return false;
        }

        // A replay does not regenerate per-table rollback commands, so the ones stored by the
        // populating run are copied into the caller's list.
        if (useSchemaCache && parms.rollbackDdlSql != null && cacheInfo.rollbackStatements != null) {
            parms.rollbackDdlSql.addAll(cacheInfo.rollbackStatements);
        }
		
		boolean changesFound = false;
		List<PersistentObject<?>> tablesInCreateOrder;

		// A replay reuses the stored ordering and its object instances. Otherwise the order is
		// computed and stored in cacheInfo, which only outlives this call if this run is
		// populating.
		if(useSchemaCache){
			tablesInCreateOrder = cacheInfo.tablesInCreateOrder;
		}else {
			// Order tables by Dependencies
			tablesInCreateOrder = getPersistentObjectsByDependency(classes, parms.preExistingTables);
			cacheInfo.tablesInCreateOrder = tablesInCreateOrder;
		}

		// Every run resets the objects, including cached instances that are reused from one run to
		// the next.
		for(PersistentObject<?> o: tablesInCreateOrder){
			o.reinitialize();
		}
		
		// Keep track of the tables we create, so we know what "schema update" work to skip later
		HashSet<String> tablesCreated = new HashSet<String>();

		// Tables given as already existing; no work is done on them
		HashSet<String> skipWork = new HashSet<String>();
		// Named tables are skipped by create, update and configure. They are also passed to the
		// ordering step, so foreign keys pointing at them count as satisfied.
		if (parms.preExistingTables != null) {
			skipWork.addAll(parms.preExistingTables);
		}

		// Drops run in reverse dependency order, so referencing tables are dropped before the
		// tables they reference. Any non-empty table list makes a reset report a change.
		if (parms.reset) {

			// If we are doing a reset ... 

			// Order tables by Dependencies
			List<PersistentObject<?>> tablesInDropOrder = new ArrayList<PersistentObject<?>>(tablesInCreateOrder);
			// Reverse the Create order to get the Drop Order
			Collections.reverse(tablesInDropOrder);

			ITNTransaction transaction = null;
			try {
				transaction = context.beginTransaction();

				for (PersistentObject<?> p : tablesInDropOrder) {

					try {
						changesFound = true;
						if (!parms.actuallyUpdate) {
							// A check-only reset returns before the first drop; the finally block
							// still rolls back the transaction it opened.
							return true;
						}
						PersistentPeer.doDropTable(p.getSchemaTable(), parms.ddlSql, parms.notifHandler, transaction, true);
					}
					catch(SQLException ex) {
						if("42S02".equals(ex.getSQLState()) || "42Y55".equals(ex.getSQLState())){
							// It is OK if the table did not exist
						}else{
							log.error("Failed to drop table: " + p.getSchemaTable().getTableName(), ex);
						}
					}
					catch (Exception ex) {
						// Log issue, but keep going (One table issue should not take out all tables)
						log.error("Failed to drop table: " + p.getSchemaTable().getTableName(), ex);
					}
				}
				context.commit(transaction);
				// Clearing the reference after commit means the finally block passes null to
				// rollback rather than the committed transaction.
				transaction = null;
			}
			finally {
				context.rollback(transaction);
			}

		}

		// Create the Tables
		ITNConnection connection = null;
		try {
			// A plain connection, not a transaction, is used for existence checks and creates; it
			// is closed in the finally block below.
			connection = context.beginConnection();
			// Is the table already there?
			if (!useSchemaCache) {
			    int tableNumber = 0;
	            for (PersistentObject<?> p : tablesInCreateOrder) {
	                if (!skipWork.contains(p.getSchemaTable().getTableName())) {
	                    try {
	                        SchemaTable schemaTable = p.getSchemaTable();
	                        // The notification comes before the existence check, and its counter
	                        // skips pre-existing tables while the total does not. With 5 tables
	                        // and 1 pre-existing, counters run 0 to 3 against a total of 5.
	                        doCreateNotifIfReqd(parms.notifHandler, context, tablesInCreateOrder.size(), tableNumber++, p);
	                        if (!PersistentPeer.tableExists(schemaTable, connection, true)) {
	                            changesFound = true;
	                            // Check-only mode stops at the first missing table.
	                            if (!parms.actuallyUpdate) {
	                                return true;
	                            }
	                            tablesCreated.add(schemaTable.getTableName());
	                            if (log.isTraceEnabled()) {
	                                log.trace("Creating Table:" + p.getSchemaTable().getTableName());
	                            }
	                            long tableCreateStart = System.currentTimeMillis();
	                            PersistentPeer.doCreateTable(schemaTable, parms.ddlSql, parms.notifHandler, connection);
	                            // When rollback DDL is requested, a drop for each new table is
	                            // added to that list.
	                            if (parms.rollbackDdlSql != null) {
	                                PersistentPeer.doDropTable(schemaTable, parms.rollbackDdlSql, parms.notifHandler, connection, parms.reset);
	                            }
	                            if (log.isTraceEnabled()) {
	                                long tableCreateEnd = System.currentTimeMillis();
	                                log.trace(String.format("Creating Table %s took %,dms", p.getSchemaTable().getTableName(), (tableCreateEnd - tableCreateStart)));
	                            }
	                            // Recorded so a stored cache can repeat the create and so the
	                            // partition step below sees this table.
	                            cacheInfo.createdTables.add(p);
	                        }
	                    }
	                    catch (Exception ex) {
	                        log.error("Failed to create table: " + p.getSchemaTable().getTableName(), ex);
	                        // A create failure is logged with the table name and aborts the whole
	                        // run.
	                        throw ex;
	                    }
	                }
	            }
			}
			else {
			    int tableNumber = 0;
		        for (PersistentObject<?> p : cacheInfo.createdTables) {
                    SchemaTable schemaTable = p.getSchemaTable();
                    doCreateNotifIfReqd(parms.notifHandler, context, cacheInfo.createdTables.size(), tableNumber++, p);
                    PersistentPeer.doCreateTable(schemaTable, null, parms.notifHandler, connection);
                    tablesCreated.add(schemaTable.getTableName());
                    // Each replayed create counts as a change.
                    changesFound = true;
                    if (log.isTraceEnabled()) {
                        log.trace("Creating Table:" + p.getSchemaTable().getTableName());
                    }
                }
			}

			// Only tables created in this run or replayed from the cache get partitions, and only
			// when the database supports partitioning and the caller has not turned it off.
			if (parms.createInitialPartitions && dbInstance.supportsPartitioning() && cacheInfo.createdTables.size() > 0) {
			    List<String> createPartitionStatements = new ArrayList<>();
			    for (PersistentObject<?> po : cacheInfo.createdTables) {
			    	if (!po.getSchemaTable().isPartitionTable()) {
			    		continue;
			    	}
			    	// Partitions for T0 tables are only created for the T0 tenant
			    	if (po instanceof T0PersistentObject) {
			    		if (!context.getTenantInfo().isT0()) {
			    			if (log.isTraceEnabled()) {
			    				log.trace("Skipping partition creation for T0 object " + po.getClass().getName());
			    			}
			    			continue;
			    		}
			    	}
			    	// createPartitions fills this map and appends the statements to
			    	// createPartitionStatements; here the map is used only for its size in the
			    	// debug log. Partitions start from the current time with
			    	// PARTITION_LEAD_TIME_MSEC as lead time.
			    	SortedMap<String, DBInstance.PartitionInfo> newPartitions = new TreeMap<>();
			    	PartitioningUtilities.createPartitions(
			    			po.getSchemaTable(), new Date(),
			    			PARTITION_LEAD_TIME_MSEC,
			    			newPartitions, 
			    			dbInstance, 
			    			createPartitionStatements, 
			    			false, 
			    			null);
				    if (log.isDebugEnabled()) {
				        log.debug("Got " + newPartitions.size() + " partition create statements for " + po.getSchemaTable().getTableName());
				    }
			    }
                // The partition statements from all tables are either handed to the caller's DDL
                // list or run on the same connection, with the instance's logCreateTableWarning
                // passed as a callback.
                if (parms.ddlSql != null) {
                    parms.ddlSql.addAll(createPartitionStatements);
                }
                else {
                    PersistentPeer.runStatements(createPartitionStatements,
                            dbInstance,
                            parms.notifHandler,
                            dbInstance::logCreateTableWarning,
                            connection);
                }
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			context.close(connection);
		}

		// Update the Tables
		int failures = 0;
		// Declared outside the loop so the catch and finally blocks of each pass can roll back
		// whichever transaction that pass opened.
		ITNTransaction transaction = null;
		// Sets keep first-seen order and drop repeats, so a retried pass does not queue the same
		// statement twice.
		Set<String> deferredAlterTableStatements = new LinkedHashSet<String>();
		Set<String> foreignKeyStatements = new LinkedHashSet<String>();
		// Each pass opens a DDL-timeout transaction, processes every table and commits. A
		// SQLException whose message contains "syntax error", in any case, rolls back, waits 500
		// ms and restarts the whole pass, up to MAX_FAILURES (50) times. The 51st such error, any
		// other SQLException, and any non-SQL exception propagate.
		while (true) {
			// Only the scan path sets a table name on failure; replay failures are logged as
			// "[Unknown]".
			String failedTable = "[Unknown]";
			try {
			    if (useSchemaCache) {
	                // Begin the Transaction
	                transaction = context.beginTransaction(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL));

	                int tableNumber = 0;
	                // Loop through statements, update each table
	                for (Map.Entry<PersistentObject<?>, List<String>> updateEntry : cacheInfo.updatesForTables.entrySet()) {
                        // The counter covers every stored entry, including tables that take the
                        // non-cacheable path.
                        doUpdateNotifIfReqd(parms.notifHandler, context, cacheInfo.updatesForTables.size(), tableNumber++, updateEntry.getKey());
                        List<String> updatesList = updateEntry.getValue();
	                    if (cacheInfo.tablesToSkipForUpdates.contains(updateEntry.getKey())) {                        
	                        if (log.isDebugEnabled()) {
	                            log.debug("Skipping cache and doing a normal schema update for table: " + updateEntry.getKey());
	                        }
	                        // Non-cacheable tables get their statements regenerated from the
	                        // current object instead of reusing stored text.
	                        PersistentPeer.doUpdateTable(updateEntry.getKey(), parms.notifHandler, transaction);
	                        continue;
	                    }
                        if (updatesList != null) {
                            PersistentPeer.doUpdateTable(updatesList, parms.notifHandler, transaction);
                        }
	                }
                    context.commit(transaction);
                    break; //Out of while Loop
			    }
			    else {
			        int tableNumber = 0;
	                // Begin the Transaction
	                transaction = context.beginTransaction(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL));
			        
	                for (PersistentObject<?> p : tablesInCreateOrder) {
	                    // Unlike the create loop, the notification comes before the skip check, so
	                    // the counter covers every table in the list.
	                    doUpdateNotifIfReqd(parms.notifHandler, context, tablesInCreateOrder.size(), tableNumber++, p);
	                    if (!skipWork.contains(p.getSchemaTable().getTableName())) {
	                        try {
	                            // Tables created in this run are skipped because they were just
	                            // built from the current definition.
	                            if (!tablesCreated.contains(p.getSchemaTable().getTableName())) {
	                                if (log.isTraceEnabled()) {
	                                    log.trace("Updating Table:" + p.getSchemaTable().getTableName());
	                                }
	                                // Only gathers the statements; nothing is executed yet. The
	                                // results also carry foreign-key, deferred and rollback
	                                // commands and a cacheability flag.
	                                IUpdateTableResults updateTableResults = PersistentPeer.doUpdateTableGatherUpdateStatements(p, transaction);
	                                List<String> updatesThisTable = updateTableResults.sqlCommands();
	                                // Foreign-key-only differences mark a change but do not
	                                // trigger the check-only early return below.
	                                if (updatesThisTable.size() > 0 || updateTableResults.foreignKeyCommands().size() > 0) {
	                                    changesFound = true;
	                                }
	                                foreignKeyStatements.addAll(updateTableResults.foreignKeyCommands());
	                                // Foreign keys go to both the local set and the cache, because
	                                // a replay reads them only from the cache.
	                                cacheInfo.foreignKeyCreateStatements.addAll(updateTableResults.foreignKeyCommands());
	                                if (parms.ddlSql == null) {
	                                    if (updatesThisTable.size() > 0) {
	                                        // Check-only mode stops at the first table with update
	                                        // statements; the finally block rolls back the
	                                        // transaction.
	                                        if (!parms.actuallyUpdate)
	                                            return true;
	                                        // Statements run immediately inside the shared pass
	                                        // transaction, so a later table's failure rolls them
	                                        // back along with the rest.
	                                        PersistentPeer.doUpdateTable(updatesThisTable, parms.notifHandler, transaction);
	                                        if (log.isDebugEnabled()) {
	                                            log.debug("Found " + updatesThisTable + " for table: " + p.getSchemaTable().getTableName());
	                                        }
                                            // Recorded only after the statements ran without
                                            // error. A non-cacheable result also marks the table
                                            // for a normal update on replay.
                                            cacheInfo.addUpdatesForTable(p, updateTableResults);
	                                    }
	                                    // Deferred commands are only collected here; they run
	                                    // after all tables are updated and foreign keys are added.
	                                    if (updateTableResults.deferredCommands().size() > 0) {
	                                        if (log.isDebugEnabled()) {
	                                            log.debug("Found deferred " + updateTableResults.deferredCommands() + " for table: " + p.getSchemaTable().getTableName());
	                                        }
	                                        deferredAlterTableStatements.addAll(updateTableResults.deferredCommands());
	                                    }
	                                }
	                                else {
	                                    // Collection mode appends to the caller's list and records
	                                    // nothing in the cache.
	                                    parms.ddlSql.addAll(updatesThisTable);
	                                    deferredAlterTableStatements.addAll(updateTableResults.deferredCommands());
	                                }
                                    // Rollback commands are collected in both executing and
                                    // collection mode.
                                    if (updateTableResults.sqlRollbackCommands() != null && parms.rollbackDdlSql != null) {
                                        parms.rollbackDdlSql.addAll(updateTableResults.sqlRollbackCommands());
                                    }
	                            }
	                        }
	                        catch(Exception ex) {
	                            // Kept for the log message in the retry handler before the
	                            // exception is rethrown.
	                            failedTable = p.getSchemaTable().getTableName();
	                            throw ex;
	                        }
	                    }
	                }
                    context.commit(transaction);
                    break; //Out of while Loop
			    }
			}
			catch(SQLException e) {
			    context.rollback(transaction);
				// The message check is case-insensitive. For example, "Syntax Error near ..." with
				// failures at 3 is retried as attempt 4.
				if(e.getMessage() != null && e.getMessage().toLowerCase().contains("syntax error") && failures < MAX_FAILURES) {
					failures++;
					log.warn("Failed to update table: " + failedTable + " - trying to correct (" + failures + ").");
					// An interrupt during this wait propagates as InterruptedException, since the
					// method declares Exception.
					Thread.sleep(500);
					if (!useSchemaCache) {
					    // The failed pass had already recorded statements that were rolled back;
					    // clearing them stops the next pass from appending duplicates. A replay
					    // adds nothing, so there is nothing to clear.
					    cacheInfo.updatesForTables.clear();
					}
				} else {
					log.error("Failed to update table: " + failedTable, e);
					throw e;
				}
			} finally {
				context.rollback(transaction);
			}
		} // while true
		// Use the cached statements when the cache is used
        if (useSchemaCache) {
            // A replay has no gathered foreign keys of its own, so it uses those stored by the
            // populating run.
            foreignKeyStatements = cacheInfo.foreignKeyCreateStatements;
        }

		// Foreign keys are added only after every table has been created and updated, so
		// referenced tables and columns exist. They are all applied in one transaction and are
		// skipped entirely in check-only mode.
		if (parms.actuallyUpdate && foreignKeyStatements.size() > 0) {
			changesFound = true;
			List<String> asList = new ArrayList<String>();
			asList.addAll(foreignKeyStatements);
			if (parms.ddlSql != null) {
				parms.ddlSql.addAll(asList);
			}
			else {
				// Add Foreign Key Constraints
				try (ITNTransaction t = context.beginTransaction(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL))){
					PersistentPeer.doUpdateTable(asList, parms.notifHandler, t);
					// Re-adding statements already stored at gathering time is harmless because
					// the set drops duplicates.
					cacheInfo.foreignKeyCreateStatements.addAll(asList);
					context.commit(t);
				}
			}
		}
	   // Use the cached statements when the cache is used
        if (useSchemaCache) {
            // A replay takes its deferred statements from the cache in the same way.
            deferredAlterTableStatements = cacheInfo.deferredUpdates;
        }
		if(parms.actuallyUpdate && deferredAlterTableStatements.size() > 0){
			changesFound = true;
			List<String> asList = new ArrayList<String>();
			asList.addAll(deferredAlterTableStatements);

			if(parms.ddlSql != null){
				// In collection mode the database instance rewrites the deferred statements for
				// the schema before they are appended.
				parms.ddlSql.addAll(dbInstance.alterTableStatementsDeferredForSchema(asList, context));
			}
			else {
				// Run the deferred table updates
				PersistentPeer.doDeferredTableUpdates(asList, parms.notifHandler, context);
                // Recorded only after doDeferredTableUpdates returns without throwing.
                cacheInfo.deferredUpdates.addAll(asList);
			}
		}

		// Configuration runs only in executing mode, after all DDL. T0 and TN objects are
		// configured in separate transactions, and objects of neither type are not configured. A
		// SQLException logs the table and aborts, leaving the uncommitted transaction to the
		// try-with-resources close.
		if(parms.actuallyUpdate && parms.ddlSql == null){
			// Apply any schema level configuration to each individual table
			// (after all tables are created and updated of course)
			List<T0PersistentObject> t0objects = new ArrayList<T0PersistentObject>();
			List<TNPersistentObject> tnObjects = new ArrayList<TNPersistentObject>();
			for(PersistentObject<?> p: tablesInCreateOrder){
				if(skipWork.contains(p.getSchemaTable().getTableName())){
					continue;
				}
				if(p instanceof T0PersistentObject){
					t0objects.add((T0PersistentObject)p);
				}else if(p instanceof TNPersistentObject) {
					tnObjects.add((TNPersistentObject)p);
				}
			}
			if(!t0objects.isEmpty()){
				// T0 tables
				try (IT0Transaction t = context.beginT0Transaction(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL))) {
					for (T0PersistentObject t0obj : t0objects) {
						try {
							t0obj.configureTable(t);
						} catch (SQLException ex) {
							log.error("Failed to configure table: " + t0obj.getSchemaTable().getTableName());
							throw ex;
						}
					}
					context.commit(t);
				}
			}
			if(!tnObjects.isEmpty()){
				// TN Tables
				try (ITNTransaction t = context.beginTransaction(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL))){
					for (TNPersistentObject tnObj : tnObjects) {
						try {
							tnObj.configureTable(t);
						} catch (SQLException ex) {
							log.error("Failed to configure table: " + tnObj.getSchemaTable().getTableName());
							throw ex;
						}
					}
					context.commit(t);
				}
			}
		}
        // This point is reached only when the whole run succeeded, so a failed populating run
        // never stores its entry. The caller's entire rollback list is copied, including any
        // entries it held before the call.
        if (cacheInfo.isBeingPopulated()) {
            if (parms.rollbackDdlSql != null) {
                cacheInfo.rollbackStatements.addAll(parms.rollbackDdlSql);
            }
            cacheInfo.setPopulating(false);
            // The unlocked check avoids taking the lock once an entry exists. The check inside the
            // lock makes sure only the first of several concurrent populating threads stores its
            // CacheInfo.
            if (!cacheForT0.containsKey(cacheKey)) {
                boolean populatedCache = false;
                synchronized (cacheForT0) {
                    // only the first thread to get here stores its cache info
                    if (!cacheForT0.containsKey(cacheKey)) {
                        cacheForT0.put(cacheKey, cacheInfo);
                        populatedCache = true;
                    }
                }
                if (populatedCache) {
                    SchemaManagerCacheLogger.logPopulatedSchemaCache(cacheKey, cacheInfo, context);
                }
            }
        }
		if (log.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			long diff = (end-start);
			log.debug(String.format("Persistence1 - Schema Manager Complete, took %,dms", diff));
		}
		return changesFound;
	}

    /**
     * @return true if populating is enabled and nothing is cached in cacheForT0 for this key
     */
    static boolean calcPopulateCache(CacheKey cacheKey) {
        return !populateCacheDisabled && !cacheForT0.containsKey(cacheKey);
    }
    
    /**
     * Public and global. When true, runs that ask for the cache only use entries that already
     * exist and never add new ones.
     */
    public static boolean populateCacheDisabled = false;

    /**
     * Does nothing without a handler. Note the parameter order: entryCount comes before
     * tableNumber here, but the handler receives the table number as counter and entryCount as
     * total.
     */
    public static void doCreateNotifIfReqd(
            SchemaManagerNotificationHandler notifHandler,
            IContext context,
            int entryCount,
            int tableNumber,
            PersistentObject<?> p) {
        if (notifHandler != null) {
            notifHandler.tableScanned(
                    context.getTenantInfo().getID(),
                    SchemaManagerNotificationHandler.ScanPhase.TABLE_CREATE,
                    p.getSchemaTable().getTableName(),
                    tableNumber,
                    entryCount);
        }
    }

    /**
     * Same contract as doCreateNotifIfReqd, reporting the TABLE_UPDATE phase.
     */
    public static void doUpdateNotifIfReqd(
            SchemaManagerNotificationHandler notifHandler,
            IContext context,
            int entryCount,
            int tableNumber,
            PersistentObject<?> persistentObject) {
        if (notifHandler != null) {
            notifHandler.tableScanned(
                    context.getTenantInfo().getID(),
                    SchemaManagerNotificationHandler.ScanPhase.TABLE_UPDATE,
                    persistentObject.getSchemaTable().getTableName(),
                    tableNumber,
                    entryCount);
        }
    }
    
    public static void dropAllTables(Class<?>[] classes, IContext context) throws Exception {
		dropAllTables(classes, null, null, context);
	}

	public static void dropAllTables(Class<?>[] classes, List<String> preExistingTables, IContext context) throws Exception {
		dropAllTables(classes, preExistingTables, null, context);
	}

	/**
	 * Drops every ordered table in reverse dependency order over a single connection, not a
	 * transaction. A missing table is ignored and other per-table failures are logged while the
	 * loop continues. An ordering error is thrown before any connection is opened, and only
	 * connection-level exceptions propagate. Unlike run, neither the disabled flag nor disabled
	 * classes are consulted.
	 */
	public static void dropAllTables(Class<?>[] classes, List<String> preExistingTables,
			SchemaManagerNotificationHandler notifier, IContext context) throws Exception {

		if (classes == null) {
			log.error("Unable to manage schema, no classes found.");
		}

		if (log.isDebugEnabled()) {
			log.debug("Persistence1 - Schema Manager Starting Drop All Tables");
		}

		// Order tables by Dependencies
		List<PersistentObject<?>> tablesInCreateOrder = getPersistentObjectsByDependency(classes, preExistingTables);
		List<PersistentObject<?>> tablesInDropOrder = new ArrayList<PersistentObject<?>>(tablesInCreateOrder);
		Collections.reverse(tablesInDropOrder);

		ITNConnection connection = null;
		try {
			connection = context.beginConnection();

			for (PersistentObject<?> p : tablesInDropOrder) {
				try {
					// No DDL list is passed, so each drop is performed rather than collected.
					PersistentPeer.doDropTable(p.getSchemaTable(), null, notifier, connection, false);
				}
				catch(SQLException ex) {
					if("42S02".equals(ex.getSQLState()) || "42Y55".equals(ex.getSQLState())){
						// It is OK if the table did not exist
					}else{
						log.error("Failed to drop table: " + p.getSchemaTable().getTableName(), ex);
					}
				}
				catch (Exception ex) {
					// Log issue, but keep going (One table issue should not take out all tables)
					log.error("Failed to drop table: " + p.getSchemaTable().getTableName(), ex);
				}
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			context.close(connection);
		}

		if (log.isDebugEnabled()) {
			log.debug("Persistence1 - Schema Manager Complete");
		}
	}

	/**
	 * The full set is ordered first, so every dependency of a retained class must be in classes or
	 * validation fails. Only objects whose exact runtime class is in retainClasses are kept; a
	 * subclass does not match. Ordering is preserved.
	 */
	public static List<PersistentObject<?>> getPersistentObjectsByDependencyWithRetainedClasses(
			Class<? extends PersistentObject<?>>[] classes,
			Collection<Class<? extends PersistentObject<?>>> retainClasses)
			throws SchemaValidationException {

		List<PersistentObject<?>> orderedObjects = getPersistentObjectsByDependency(classes);

		List<PersistentObject<?>> objectsToRemove = new ArrayList<PersistentObject<?>>();

		for (PersistentObject<?> persistentObject : orderedObjects) {

			if (!retainClasses.contains(persistentObject.getClass())) {
				objectsToRemove.add(persistentObject);
			}
		}

		orderedObjects.removeAll(objectsToRemove);

		return orderedObjects;
	}

	public static List<PersistentObject<?>> getPersistentObjectsByDependency(Class<?>[] classes)
	throws SchemaValidationException {
		return getPersistentObjectsByDependency(classes, null);
	}

	/**
	 * Orders classes in rounds. Each round instantiates every remaining class and counts
	 * foreign-key columns whose target is neither already ordered nor pre-existing. Classes with a
	 * count of zero are appended, in list order, at the end of the round. For A with no foreign
	 * key, B referencing A and C referencing B, the rounds produce A, then B, then C. An empty
	 * array gives an empty list.
	 */
	public static List<PersistentObject<?>> getPersistentObjectsByDependency(Class<?>[] classes, List<String> preExistingTables)
	throws SchemaValidationException {

		// A null list is treated as empty.
		if (preExistingTables == null) {
			preExistingTables = new ArrayList<String>();
		}

		List<Class<?>> unorderedList = new ArrayList<Class<?>>();
		for (Class<?> c : classes) {
			unorderedList.add(c);
		}

		List<PersistentObject<?>> orderedList = new ArrayList<PersistentObject<?>>();
		HashSet<String> tableNamesOrdered = new HashSet<String>();

		int unorderedListSize = 0;

		boolean missingDependency = false;
		HashMap<String, List<String>> tablesMissingDependencies = new HashMap<String, List<String>>();

		while (unorderedList.size() > 0) {
			unorderedListSize = unorderedList.size();

			List<Class<?>> toRemove = new ArrayList<Class<?>>();
			for (Class<?> c : unorderedList) {

				int dependencyCount = 0;

				// See if we have done / have all referenced tables
				PersistentObject<?> o;
				try {
					// Each class needs an accessible no-argument constructor; instantiation
					// failures are wrapped in SchemaValidationException.
					o = (PersistentObject<?>) c.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new SchemaValidationException(e);
				}
				SchemaTable t = o.getSchemaTable();

				for (SchemaColumn<?> co : t.getSchemaColumns()) {
					// Each column counts separately, so two foreign keys to the same missing table
					// add 2.
					if (co.isForeignKey() && !tableNamesOrdered.contains(co.getForeignTableName()) && !preExistingTables.contains(co.getForeignTableName())) {
						// Self-references are ignored so a table that references itself is not
						// blocked.
						if (!co.getForeignTableName().equals(t.getTableName())) {
							// Keep track of dependency count
							dependencyCount++;

							// Names are recorded only on the repeat pass after a stall, so only
							// the tables that are stuck get listed.
							if (missingDependency) {
								List<String> missings = tablesMissingDependencies.get(t.getTableName());
								if (missings == null) {
									tablesMissingDependencies.put(t.getTableName(), new ArrayList<String>());
								}

								tablesMissingDependencies.get(t.getTableName()).add(co.getForeignTableName());
							}

						}
					}
				}

				// Zero Dependency ... add to the ordered list
				if (dependencyCount == 0) {
					toRemove.add(c);
				}

				t = null;
				o = null;
			}

			// Fresh instances are created here, so the returned objects are not the ones inspected
			// above.
			for (Class<?> c : toRemove) {
				unorderedList.remove(c);

				PersistentObject<?> o;
				try {
					o = (PersistentObject<?>) c.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new SchemaValidationException(e);
				}
				SchemaTable t = o.getSchemaTable();
				tableNamesOrdered.add(t.getTableName());
				orderedList.add(o);
			}

			// No class was removed this round. A cycle such as A referencing B and B referencing A
			// stalls the same way as a truly missing table and is reported with the same message.
			if (unorderedList.size() >= unorderedListSize) {
				missingDependency = true;

				// On the first stall the loop repeats once with recording on; since nothing can
				// change, the same classes stall again, the map is filled, and the exception below
				// is thrown.
				if(tablesMissingDependencies.isEmpty()){
					continue; // Gather all tables and their missing dependencies before exiting
				}

				StringBuilder exceptionMsg = new StringBuilder();

				exceptionMsg.append("The following table(s) have a foreign key that references a table that does not exist - ");
				for (String key : tablesMissingDependencies.keySet()) {
					exceptionMsg.append("[Table ");
					exceptionMsg.append(key);
					exceptionMsg.append(" cannot find the foreign table(s): ");

					List<String> tables = tablesMissingDependencies.get(key);
					for (String table : tables) {
						exceptionMsg.append(table + " ");
					}
					exceptionMsg.append("] ");
				}

				throw new SchemaValidationException(exceptionMsg.toString());
			}
		}

		return orderedList;
	}

	/**
	 * Same round-based ordering, but it returns classes, accepts no pre-existing tables, and
	 * throws IllegalStateException at the first stall without naming tables. Instantiation
	 * exceptions propagate unwrapped.
	 */
	public static List<Class<? extends PersistentObject<?>>> getClassesByDependency(
			Class<? extends PersistentObject<?>>[] classes)
	throws InstantiationException, IllegalAccessException {
		List<Class<? extends PersistentObject<?>>> unorderedList = new ArrayList<Class<? extends PersistentObject<?>>>();
		for (Class<? extends PersistentObject<?>> c : classes) {
			unorderedList.add(c);
		}

		List<Class<? extends PersistentObject<?>>> orderedList = new ArrayList<Class<? extends PersistentObject<?>>>();
		HashSet<String> tableNamesOrdered = new HashSet<String>();

		int unorderedListSize = 0;
		while (unorderedList.size() > 0) {
			unorderedListSize = unorderedList.size();

			List<Class<? extends PersistentObject<?>>> toRemove = new ArrayList<Class<? extends PersistentObject<?>>>();
			for (Class<? extends PersistentObject<?>> c : unorderedList) {

				int dependencyCount = 0;

				// See if we have done / have all referenced tables
				PersistentObject<?> o = c.newInstance();// TODO: Class must have no constructor arguments.
				SchemaTable t = o.getSchemaTable();

				for (SchemaColumn<?> co : t.getSchemaColumns()) {
					if (co.isForeignKey() && !tableNamesOrdered.contains(co.getForeignTableName())) {
                        if (!co.getForeignTableName().equals(t.getTableName())) {
						// Keep track of dependency count
                        dependencyCount++;
					}
					}
				}

				// Zero Dependency ... add to the ordered list
				if (dependencyCount == 0) {
					toRemove.add(c);
				}

				t = null;
				o = null;
			}

			for (Class<? extends PersistentObject<?>> c : toRemove) {
				unorderedList.remove(c);

				// The instance is created only to read its table name.
				PersistentObject<?> o = c.newInstance();// TODO: Class must have no constructor arguments.
				SchemaTable t = o.getSchemaTable();
				tableNamesOrdered.add(t.getTableName());
				orderedList.add(c);
			}

			if (unorderedList.size() >= unorderedListSize) {
				throw new java.lang.IllegalStateException("A Table's foreign key references a table that does not exist. (It is possible that the table referenced by the foreign key was not included in AllPersistentObjects)");
			}
		}

		return orderedList;
	}

	/**
	 * Maps each referenced column name to the set of column names that reference it, across all
	 * objects. The key is the column name alone, not the table, so same-named targets in different
	 * tables merge. For example, orders.customer_id and invoices.customer_ref, both referencing
	 * id, give {id=[customer_id, customer_ref]}.
	 */
	public static Map<String, Set<String>> getForeignKeyMap(List<PersistentObject<?>> persistentObjects) throws Exception{
		Map<String, Set<String>> foreignKeyMap = new HashMap<String, Set<String>>();
		for(PersistentObject<?> persistentObject:persistentObjects){
			SchemaTable entityTable = persistentObject.getSchemaTable();
			SchemaColumn<?>[] columns = entityTable.getSchemaColumns();

			for(int i=0;i<columns.length;i++){
				SchemaColumn<?> column = columns[i];
				if(column.isForeignKey()){
					String referingColumn=column.getName();
					String keyColumn=column.getForeignColumnName();
					if(foreignKeyMap.containsKey(keyColumn)){
						Set<String> values = foreignKeyMap.get(keyColumn);
						values.add(referingColumn);
						foreignKeyMap.put(keyColumn, values);
					}
					else{
						Set<String> values = new HashSet<String>();
						values.add(referingColumn);
						foreignKeyMap.put(keyColumn, values);
					}
				}
			}

		}
		return foreignKeyMap;

	}

	/**
	 * This is global: it affects every later run call on any thread.
	 */
	public static void setDisabled(boolean disabled) {
		SchemaManager.disabled = disabled;
	}

	/**
	 * Names are resolved with Class.forName, which loads and initializes the class. An unknown
	 * name is logged and skipped, and the remaining names are still processed.
	 */
	public static void addDisabledClasses(String[] disabledClassStrings) {
		for (String disabledClassString : disabledClassStrings) {
			Class<?> disabledClass;
			try {
				disabledClass = Class.forName(disabledClassString);
				if (disabledClass != null) {
					disabledClasses.add(disabledClass);
					log.info("Disabling schema manager for class: " + disabledClass);
				}
			}
			catch (ClassNotFoundException e) {
				log.error("Could not find schema class for name: " + disabledClassString, e);
			}
		}
	}

	/**
	 * Build a Message Digest on the content of the array of Classes.  This is
	 * handy when you want to know if two "independent" Classes instances
     * are "identical"
	 */
	public static byte[] digest(Class<?>[] classes)
	throws NoSuchAlgorithmException, InstantiationException, IllegalAccessException, UnsupportedEncodingException {

		// The digest covers each class's schema summary in array order, so the same classes in a
		// different order give a different digest.
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		// Message Digest Each Class
		for (Class<?> c : classes) {

			PersistentObject<?> o = (PersistentObject<?>) c.newInstance();// TODO: Class must have no constructor arguments.
			String s = o.getSchemaTable().toStringSummary();
			// ISO-8859-1 encodes one byte per character, so s.length() equals the byte count.
			// Characters outside that charset are replaced during encoding.
			md.update(s.getBytes("iso-8859-1"), 0, s.length());
		}

		return md.digest();
	}
}
