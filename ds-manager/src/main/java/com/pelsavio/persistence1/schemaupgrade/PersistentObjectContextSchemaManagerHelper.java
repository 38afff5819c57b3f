/*
 * Runs the SchemaManager for one persistent object context at a time and keeps the DDL it executed
 * and the rollback DDL it reported in two lists that are reset on every run, so callers read them
 * through the getters before the next run. A separate method replays rollback statements one by
 * one, each on its own connection, and reports full or partial failure to a SchemaUpgraderMonitor
 * instead of throwing. The inner notifier records each started command and forwards every callback
 * to an optional outside handler.
 */
package com.pelsavio.persistence1.schemaupgrade;

import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs schema upgrades/rollbacks on POs.<br>
 * <br>
 */
public class PersistentObjectContextSchemaManagerHelper {
    protected static final Log log = LogFactory.getLog(PersistentObjectContextSchemaManagerHelper.class);
	private final boolean useSchemaCache;
	private final SchemaManager.SchemaManagerNotificationHandler internalNotifier;
	private final List<String> upgradeQueries;
	private final List<String> rollbackQueries;
	private final Set<String> preExistingTables;

	PersistentObjectContextSchemaManagerHelper(boolean useSchemaCache, SchemaManager.SchemaManagerNotificationHandler internalNotifier, Set<String> preExistingTables) {
		this.useSchemaCache = useSchemaCache;
		this.internalNotifier = internalNotifier;
		this.upgradeQueries = new ArrayList<>();
		this.rollbackQueries = new ArrayList<>();
		this.preExistingTables = preExistingTables;
	}

	/**
	 * Returns the live list, not a copy; its contents change on the next upgradeSchemaForContext
	 * call.
	 */
	List<String> getUpgradeQueries() {
		return upgradeQueries;
	}
	
	List<String> getRollbackQueries() {
		return rollbackQueries;
	}
	
	/** 
	 * Runs the {@link SchemaManager} on the POs of the given context, collecting the executed
	 * upgrade queries and the corresponding rollback queries.
	 */
	void upgradeSchemaForContext(IPersistentObjectContext poContext) throws Exception {
		// The notifier appends to the same list object that is cleared next, so clearing after
		// creating it still leaves only this run's commands.
		SchemaUpgraderNotifier notifier = new SchemaUpgraderNotifier(upgradeQueries, internalNotifier);
		// Clear the lists so that only the queries from the current SchemaManager run get included
		upgradeQueries.clear();
		rollbackQueries.clear();
		SchemaManager.SchemaManagerParameters params = new SchemaManager.SchemaManagerParameters();
		params.rollbackDdlSql = rollbackQueries;
		params.actuallyUpdate = true;
		params.useSchemaCache = useSchemaCache;
		params.notifHandler = notifier;
		// A fresh list is built on each run, so the SchemaManager never receives the shared set
		// itself.
		params.preExistingTables = new ArrayList<String>(preExistingTables);
		SchemaManager.run(poContext.getPersistentObjectsArray(), params, poContext.getContext());
		
		if (log.isDebugEnabled()) {
			// Errors while building the debug text are only logged, so debug output cannot fail an
			// upgrade that already ran.
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("SchemaManager Results").append(System.lineSeparator());
				sb.append("upgradeQueries: ").append(upgradeQueries.size()).append(System.lineSeparator());
				for (String q: upgradeQueries) {
					sb.append("    ").append(q).append(System.lineSeparator());
				}
				sb.append("rollbackQueries: ").append(rollbackQueries.size());
				for (String q: rollbackQueries) {
					sb.append(System.lineSeparator()).append("    ").append(q);
				}
				log.debug(sb.toString());
			} catch (Exception e) {
				log.warn("Caught exception while printing debug logs: " + e.getMessage());
			}
		}
	}

	/** Apply the given rollback statements and record any SQL failures in the monitor instead of throwing */
	void applyRollbackStatementsForContext(IPersistentObjectContext context, List<String> rollbackSqls, SchemaUpgraderMonitor upgraderMonitor) {
		SQLException lastException = null;
		List<String> failedRollbackSqls = new ArrayList<String>();
		// Statements run independently; a failure is recorded and the loop continues with the next
		// one.
		for (String rollbackSql: rollbackSqls) {
			// Each statement opens and closes its own connection through try-with-resources.
			try (ITNConnection con = context.getContext().beginConnection()) {
				PersistentPeer.runStatements(Arrays.asList(rollbackSql), con.getPersistenceInstance().getDBInstance(), null, null, con);
			} catch (SQLException e) {
				lastException = e;
				failedRollbackSqls.add(rollbackSql);
			}
		}
		if (lastException != null) {
			// Example: with three statements where only the second fails, the monitor gets a
			// partial failure listing that one statement and its exception; if all three fail it
			// gets a full failure with the last exception. An empty list records nothing.
			if (rollbackSqls.size() == failedRollbackSqls.size()) {
				upgraderMonitor.recordTenantRollbackFailureForContext(context, lastException);	
			} else {
				upgraderMonitor.recordTenantRollbackPartialFailureForContext(context, failedRollbackSqls, lastException);
			}
		}
	}
	
	private class SchemaUpgraderNotifier implements SchemaManager.SchemaManagerNotificationHandler {

		
		private final List<String> sqlList;
		private final SchemaManager.SchemaManagerNotificationHandler internalNotifier;
		
		SchemaUpgraderNotifier(List<String> sqlList, SchemaManager.SchemaManagerNotificationHandler internal) {
			this.sqlList = sqlList;
			this.internalNotifier = internal;
		}
		
		@Override
		public void tableScanned(int tenantId, SchemaManager.SchemaManagerNotificationHandler.ScanPhase scanPhase, String tableName, int tableIndex, int tableCount) {
			if (internalNotifier != null) {
				internalNotifier.tableScanned(tenantId, scanPhase, tableName, tableIndex, tableCount);
			}
		}

		@Override
		public void notifyCmdStart(int tenantId, String sql) {
			// Recorded at start, so a command that later fails still appears in the upgrade query
			// list.
			sqlList.add(sql);
			if (internalNotifier != null) {
				internalNotifier.notifyCmdStart(tenantId, sql);
			}
		}

		@Override
		public void notifyCmdDone(int tenantId, String sql, boolean errorOccured, String errorMessage) {
			if (internalNotifier != null) {				
				internalNotifier.notifyCmdDone(tenantId, sql, errorOccured, errorMessage);
			}
		}
		
	}
}
