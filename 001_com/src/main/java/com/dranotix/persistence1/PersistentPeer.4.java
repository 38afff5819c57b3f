package com.dranotix.persistence1;

import com.google.common.collect.Lists;
import com.dranotix.persistence1.db.DBInstance;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentPeer
{

    private static final Log log = LogFactory.getLog(PersistentPeer.class);

    private static  SQLExceptionLogHandler sqlExceptionHandler = null;

    @FunctionalInterface
    private interface InsertExecutor {
        void execute(String savepointName) throws SQLException;

    }

    @FunctionalInterface
    private interface ExecutorWithConfirmation {
        boolean execute() throws SQLException;
    }

    @FunctionalInterface
    private interface ExecutorWithException {
        void execute() throws SQLException;
    }

    protected static void doInsert(PersistentObject<?> object, IDBSession session) throws SQLException
    {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = object.getSchemaTable();
        Map<String, Object> properties = object.getProperties();

        List<SchemaColumn> columnsForInsertStatement = dbInstance.schemaColumnsForInsertStatement(schemaTable.getSchemaColumns());

        String tableName = schemaTable.getTableName();
        SchemaColumn<?> primaryKeySchemaColumn = PersistentPeer.getPrimaryKeySchemaColumn(schemaTable.getSchemaColumns());

        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        int primaryKeyColumnNumber = getPrimaryKeySchemaColumnNumber(columnsForInsertStatement); //just primary ID column

        //set table for partition
        if (dbInstance.supportsPartitioning() && schemaTable.isPartitionTable()) {
            tableName = getPartitionTableName(schemaTable, object, dbInstance);
        }

        StringBuilder buffer = new StringBuilder(512);
        buffer.append(tracebackData.getSQLComment());
        buffer.append("INSERT INTO ").append(dbInstance.sqlIdentifier(tableName));
        buffer.append(" (");
        boolean first = true;

        for(SchemaColumn schemaColumn : columnsForInsertStatement)
        {
            //do not insert into the primary key field
            if(!schemaColumn.isPrimaryKey()) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(dbInstance.sqlIdentifier(schemaColumn.getName()));
            }
        }
        buffer.append(") VALUES (");

        // add equals and values
        Iterator<SchemaColumn> iter = columnsForInsertStatement.iterator();
        while(iter.hasNext())
        {
            SchemaColumn schemaColumn = iter.next();
            if(!schemaColumn.isPrimaryKey()) {
                buffer.append('?');
                if(iter.hasNext())
                {
                    buffer.append(", ");
                }
            }
        }
        buffer.append(')');

        String spName = null;
        String s = buffer.toString();

        boolean useSavepoint = shouldUseSavepoint(session, schemaTable, dbInstance);

        if (useSavepoint) {
            spName = "sp";
        }

        if(log.isDebugEnabled())
        {
            log.debug("doInsert - " + s);
        }

        // put the data into the db
        try{
            // With a primary key, the statement is prepared to return the generated key at that
            // column position.
            try (PreparedStatement ps = primaryKeySchemaColumn == null
                    ? session.getPersistenceInstance().getPreparedStatement(session, s, tracebackData)
                    : session.getPersistenceInstance().getDBInstance().getPreparedStatementWithKeys(session.getConnection(), s, primaryKeyColumnNumber)) {
                s = null;

                // JDBC parameters are 1-based. Only non-key columns advance the index, so the
                // order must match the column list built above.
                int i = 1;

                for (SchemaColumn schemaColumn : columnsForInsertStatement)
                    if(!schemaColumn.isPrimaryKey()) {

                        session.getPersistenceInstance().getDBInstance().setPropertyForPreparedStatement(schemaColumn.getType(), ps, i++, properties.get(schemaColumn.getName()),
                                schemaColumn.getTrimOption()
                        );
                    }

                executeInsertStatement(
                sp -> executeInsertStatementImpl(ps::executeUpdate, sp, session),
                () -> PartitioningUtilities.handleNoPartitionForObject(object, session),
                    spName,
                    schemaTable, dbInstance, session);
                // if we have a autoincrement field then we need to retrieve the key from the db

                if(primaryKeySchemaColumn != null) {
                    try (ResultSet rs = ps.getGeneratedKeys();) {
                        if (rs != null) {
                            // Each returned row overwrites the key property, so if several rows
                            // come back the last one wins.
                            while (rs.next()) {
                                properties.put(primaryKeySchemaColumn.getName(),

                                        session.getPersistenceInstance().getDBInstance().getPropertyFromResultSet(
                                                tableName, primaryKeySchemaColumn, rs, 1));
                            }
                        }
                    }
                }


            }
        }catch(SQLException sqlEX)
        {
            // The handler is optional. The original exception is always rethrown, even if logging
            // it fails.
            if(sqlExceptionHandler != null){
                try {
                    sqlExceptionHandler.handleLogException(object, sqlEX, "sqlLog");
                }catch(IOException ex){
                    log.warn("Exception caught while writing to log files", ex);
                }
            }
            throw sqlEX;
        }

        // The object is marked as no longer new only after the insert and key retrieval have
        // succeeded.
        object.setNew(false);

        // Invalidates under the partition table name when one was chosen above.
        PersistentObjectCache.invalidate(tableName, session);
    }

    private static boolean shouldUseSavepoint(IDBSession session, SchemaTable schemaTable, DBInstance dbInstance) throws SQLException
    {
        // A savepoint is used only inside an open transaction (auto-commit off) and only for
        // partitioned tables. That way a failed insert into a missing partition can be rolled back
        // to the savepoint without ending the enclosing transaction.
        return !session.getConnection().getAutoCommit() && dbInstance.supportsPartitioning() && schemaTable.isPartitionTable();
    }

    private static String getPartitionTableName(SchemaTable schemaTable, PersistentObject<?> object, DBInstance dbInstance) {
        Date date = object.getPropertyAsDate(schemaTable.getPartitioningCriteriaColumnName());
        try {
            return dbInstance.getPartitionInfo(schemaTable, date).getTableName();
        } catch (SQLException ex) {
            log.warn("Error determining partition name for " + schemaTable.getTableName() + " at " + date, ex);
            return dbInstance.getDatabaseIdentifier(schemaTable.getTableName());
        }
    }

    protected static void doBatchInsert(List<? extends PersistentObject<?>> list, IDBSession session) throws SQLException {
        Connection connection = session.getConnection();
        // Only when auto-commit is on and the database prefers it: the whole batch runs in one
        // transaction, which is committed once, and auto-commit is then restored. If the
        // transaction is already open, the caller's transaction is used as is.
        if (connection.getAutoCommit()) {
            if (session.getPersistenceInstance().getDBInstance().isMoreEfficientToRunBatchInsertWithAutoCommitOff()) {
                connection.setAutoCommit(false);
                try {
                    doBatchInsertImpl(list, session);
                } catch (SQLException e) {
                    // Rolls back the partial batch and restores auto-commit before rethrowing.
                    connection.rollback();
                    connection.setAutoCommit(true);
                    throw e;
                }
                connection.commit();
                connection.setAutoCommit(true);
                // An empty list touched no table, so there is nothing to invalidate.
                if (list.size() > 0) {
                    PersistentObjectCache.invalidate(list.get(0).getSchemaTable().getTableName(), session);
                }
            } else {
                doBatchInsertImpl(list, session);
            }
        } else {
            doBatchInsertImpl(list, session);
        }
    }

    /**
     * Inserts a list of entities of the same table in batches. For partitioned tables
     * the entities are grouped by partition first and each group is inserted separately.
     * @param list a list of entities to insert
     * @param session currently open session to the database
     * @throws SQLException
     */
    private static <X extends PersistentObject<?>> void doBatchInsertImpl(List<X> list, IDBSession session) throws SQLException {
        // An empty list is a no-op.
        if (list.size() <= 0) {
            return;
        }
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // All objects are treated as belonging to the first object's table.
        SchemaTable schemaTable = list.get(0).getSchemaTable();
        dbInstance.schemaColumnsForInsertStatement(schemaTable.getSchemaColumns());

        //set table for partition
        if (dbInstance.supportsPartitioning() && schemaTable.isPartitionTable()) {
            String partitioningColumn = schemaTable.getPartitioningCriteriaColumnName();
            Map<DBInstance.PartitionInfo, List<X>> partitionedObjects = new HashMap<>();

            for (X dbObj : list) {
                Date date = dbObj.getPropertyAsDate(partitioningColumn);
                boolean match = false;
                // Each object is first checked against partitions already found, so
                // getPartitionInfo is only called for dates not yet covered.
                for (Map.Entry<DBInstance.PartitionInfo, List<X>> entry : partitionedObjects.entrySet()) {
                    if (entry.getKey().includes(date)) {
                        entry.getValue().add(dbObj);
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    DBInstance.PartitionInfo partition = dbInstance.getPartitionInfo(schemaTable, date);
                    List<X> objects = new ArrayList<>();
                    objects.add(dbObj);
                    partitionedObjects.put(partition, objects);
                }
            }

            for (Map.Entry<DBInstance.PartitionInfo, List<X>> entry : partitionedObjects.entrySet()) {
                // Each partition group is inserted separately under that partition's table name.
                doBatchInsertImplNonPartitioned(entry.getValue(), schemaTable.asPartition(entry.getKey().getTableName()), session);
            }
        } else {
            doBatchInsertImplNonPartitioned(list, schemaTable, session);
        }
    }

    /**
     * Returns the 1-based position of the primary key within the insert column list, counting the
     * key itself, or 0 if there is none. For example, [name, id, date] gives 2. This position is
     * used to ask for the generated key.
     */
    private static int getPrimaryKeySchemaColumnNumber(List<SchemaColumn> schemaColumns ) {
        int i = 0;
        for(SchemaColumn col: schemaColumns){
            i++;
            if(col.isPrimaryKey()){ //factor in offset when getting column to pull generated key
                return i;
            }
        }
        return 0;
    }

    private static void doBatchInsertImplNonPartitioned(List<? extends PersistentObject<?>> list, SchemaTable schemaTable, IDBSession session) throws SQLException {

        //break in to smaller batches if needed
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        for (List<? extends PersistentObject<?>> subList : getSubListsToInsert(list, schemaTable, dbInstance)) {
            doSubBatchInsertImplNonPartitioned(subList, schemaTable, session);
        }
    }

    /**
     * This will return a list of sub-lists that are chunked to be under the bind parameter limit for the target
     * database. If the target database does not support multirow insert or has no bind parameter limit, the
     * whole list is returned as a single chunk.
     */
    @SuppressWarnings("unchecked")
    private static List<List<PersistentObject<?>>> getSubListsToInsert(List<? extends PersistentObject<?>> list, SchemaTable schemaTable, DBInstance dbInstance) {
        final int paramLimit = dbInstance.getBindParameterLimit();
        if (dbInstance.hasMultirowInsertSupport() && dbInstance.hasBindParameterLimit()) {
            int insertedColumnCount = schemaTable.getSchemaColumns().length;
            boolean hasPk = PersistentPeer.getPrimaryKeySchemaColumn(schemaTable.getSchemaColumns()) != null;
            if (hasPk) {
                insertedColumnCount--;
            }

            // The primary key is not bound, so it does not count toward the bind parameter limit.
            if (list.size() * insertedColumnCount > paramLimit) {
                // Example: a 10-column table with a primary key binds 9 values per row; with a
                // limit of 2100 that gives floorDiv(2100, 9) = 233 rows per chunk, so 500 rows
                // split into chunks of 233, 233 and 34.
                int maxRows = Math.floorDiv(paramLimit, insertedColumnCount);
                // The chunks are views over a copy of the list, so later changes to the caller's
                // list do not shift them.
                return Lists.partition(new ArrayList<>(list), maxRows);
            }

        }

        List<List<PersistentObject<?>>> subLists = new ArrayList<>();
        // The single-chunk path returns the caller's own list, not a copy.
        subLists.add((List<PersistentObject<?>>) list);

        return subLists;
    }

    private static void doSubBatchInsertImplNonPartitioned(List<? extends PersistentObject<?>> list, SchemaTable schemaTable, IDBSession session) throws SQLException {
        String tableName = schemaTable.getTableName();
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        List<SchemaColumn> columnsForInsertStatement = dbInstance.schemaColumnsForInsertStatement(schemaTable.getSchemaColumns());

        StringBuilder buffer = new StringBuilder(512);
        buffer.append(tracebackData.getSQLComment());
        buffer.append("INSERT INTO ").append(dbInstance.sqlIdentifier(tableName));

        buffer.append(" (");

        boolean first = true;
        for(SchemaColumn schemaColumn : columnsForInsertStatement)
        {
            if(!schemaColumn.isPrimaryKey()) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(dbInstance.sqlIdentifier(schemaColumn.getName()));
            }
        }
        buffer.append(") VALUES ");

        // Without multirow support, only one VALUES group is built. Each object is then bound into
        // it and queued with addBatch.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append('(');
            Iterator<SchemaColumn> iter = columnsForInsertStatement.iterator();
            while(iter.hasNext())
            {
                SchemaColumn schemaColumn = iter.next();
                if (!schemaColumn.isPrimaryKey()) {
                    buffer.append('?');
                    if (iter.hasNext()) {
                        buffer.append(", ");
                    }
                }
            }
            buffer.append(')');
            //break out if the db instance doesn't support multi insert
            if (!dbInstance.hasMultirowInsertSupport()) {
                break;
            }
        }

        String sql = buffer.toString();

        String spName = null;

        boolean useSavepoint = shouldUseSavepoint(session, schemaTable, dbInstance);

        if (useSavepoint) {
            spName = "sp";
            // For batches, the savepoint is written into the SQL itself. On failure,
            // executeBatchInsertStatementImpl rolls back to it by the same name.
            sql = dbInstance.updateStatementWithSavepoint(sql, spName);
         }

        if(log.isDebugEnabled())
        {
            log.debug("doBatchInsert\n\t" + sql);
        }

        //Create Statement
        try (PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, sql, tracebackData)) {
            sql = null;
            int i = 1;
            for (PersistentObject<?> object : list) {
                Map<String, Object> properties = object.getProperties();
                for(SchemaColumn schemaColumn : columnsForInsertStatement)
                    if(!schemaColumn.isPrimaryKey()) {
                        session.getPersistenceInstance().getDBInstance().setPropertyForPreparedStatement(schemaColumn.getType(), ps, i++, properties.get(schemaColumn.getName()),
                                schemaColumn.getTrimOption()
                        );
                    }
                // With multirow support, the index keeps growing across objects, matching the
                // placeholder groups built above in the same order.
                if (!dbInstance.hasMultirowInsertSupport()) {
                    ps.addBatch();
                    // The next object binds into the same single row of placeholders, so indexing
                    // restarts at 1.
                    i = 1;
                }
            }


            executeInsertStatement(
                sp -> executeBatchInsertStatementImpl(() -> {
                    if (dbInstance.hasMultirowInsertSupport()) {
                        ps.executeUpdate();
                    } else {
                        ps.executeBatch();
                    }
                }, sp, session),

            () -> PartitioningUtilities.handleNoPartitionForObjects(list, session),
            spName,
            schemaTable, dbInstance, session);

        }

        PersistentObjectCache.invalidate(tableName, session);
    }

    private static void executeInsertStatement(InsertExecutor insertExecutor, ExecutorWithConfirmation noPartitionHandler, String spName, SchemaTable schemaTable, DBInstance dbInstance, IDBSession session) throws SQLException {

        boolean executeStatement = true;

        // If the partition table doesn't exist yet, let the handler deal with it and
        // run the statement again if it says so.
        if (dbInstance.supportsPartitioning() && schemaTable.isPartitionTable()) {
            try {
                // Cleared before the attempt so that a successful first run is not repeated below.
                executeStatement = false;
                insertExecutor.execute(spName);
            } catch (SQLException e) {
                if (dbInstance.isTableDoesNotExistException(e)) {
                    executeStatement = noPartitionHandler.execute();
                } else {
                    throw e;
                }
            }
        }

        if (executeStatement) {
            insertExecutor.execute(spName);
        }
    }

    private static void executeInsertStatementImpl(ExecutorWithException insertExecutor, String spName, IDBSession session) throws SQLException {
        if (spName != null) {
            // The savepoint is released only after the insert succeeds. If the insert throws,
            // commit is skipped and closing the savepoint handles the failure.
            try (ISavepoint sp = session.createSavepoint()) {
                insertExecutor.execute();
                sp.commit();
            }
        } else {
            insertExecutor.execute();
        }
    }

    private static void executeBatchInsertStatementImpl(ExecutorWithException insertExecutor, String spName, IDBSession session) throws SQLException {
        try {
            insertExecutor.execute();
        } catch (SQLException error) {
            // The rollback runs before the original error is rethrown, so the caller still sees
            // the insert failure.
            if (spName != null) {
                try (PreparedStatement rollbackStatement = session.getPersistenceInstance().getPreparedStatement(session,
                        session.getPersistenceInstance().getDBInstance().rollbackSavepointStatement(spName))) {
                    rollbackStatement.execute();
                }
            }
            throw error;
        }
    }

    /**
     * Runs the table creation statements for the given table.
     */
    public static void doCreateTable(SchemaTable schemaTable, IDBSession session) throws SQLException {
        doCreateTable(schemaTable, null, null, session);
    }

    /**
     * All table creation statements get stored in the passed in List object if one
     * is passed in.  Otherwise the statements are run.  If the List is passed in, the
     * caller is responsible for persisting the information.
     * @throws SQLException
     */
    public static void doCreateTable(SchemaTable schemaTable, List<String> sqlCommands, SchemaManager.SchemaManagerNotificationHandler notifHandler,  IDBSession session) throws SQLException {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        String queries[] = dbInstance.createTableStatementsForSchemaTable(schemaTable, session.getTenantInfo());

        // Temporary tables are rejected here and must go through doCreateTemporaryTable.
        if(schemaTable.isTemporary())
        {
            throw new IllegalArgumentException("Shouldn't do this.");
        }

        // If the database produces no statements, nothing is collected or run.
        if(queries == null)
        {
            return;
        }

        // If the sql commands list was passed in the information is added to the list
        // and the caller is responsible for running the commands.  Otherwise
        // they get run.
        if(sqlCommands != null) {
            sqlCommands.addAll(Arrays.asList(queries));
        } else {
            runStatements(Arrays.asList(queries), dbInstance, notifHandler, dbInstance::logCreateTableWarning, session);
        }
    }

    public static void doCreateTemporaryTable(TemporaryTable temporaryTable, IDBSession session) throws SQLException {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        Connection ddlConnection = null;
        try {
            //for autoCommit ddl
            if (dbInstance.implicitCommitOnDDLSQL()) {
                ddlConnection = session.getPersistenceInstance().getConnection(session.getTenantInfo());
            } else {
                ddlConnection = session.getConnection();
            }

            if (ddlConnection.isReadOnly()) {
                if (log.isDebugEnabled()) {
                    log.debug(
                            "Connection marked as read only, changing to read/write to perform ddl change for temp table - stack trace being noted for info purposes only, this is not an error.",
                            new Exception());
                }
                // DDL cannot run on a read-only connection, so it is switched to read/write.
                ddlConnection.setReadOnly(false);
            }

            // Set when the table is already known to exist, either from the cache, from the
            // database check, or from an "already exists" error on create.
            boolean attemptCleanup = false;
            if (!TemporaryTableCache.contains(temporaryTable, session.getTenantInfo())) {
                // Not cached: ask the database whether the table already exists.
                if(!temporaryTableExists(temporaryTable, session))
                {
                    String queries[] = dbInstance.createTableStatementsForTemporaryTable(temporaryTable);

                    if (queries != null) {
                        try {
                            runStatements(Arrays.asList(queries), dbInstance, null,
                                    log.isWarnEnabled() ?
                                    (w, q) -> log.warn( "doCreateTemporaryTable - query was: " +q, w) : null,
                                    session);
                        } catch (SQLException e) {
                            // Losing a creation race to an existing table is tolerated. Any other
                            // error propagates.
                            if (dbInstance.isAlreadyExistsException(e)) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Caught exception creating temp table, will delete rows: " + e
                                        .getMessage());
                                }
                                attemptCleanup = true;
                            } else {
                                log.warn("Caught unexpected exception creating temp table, throwing.", e);
                                throw e;
                            }
                        }
                    }
                } else {
                    if(log.isDebugEnabled()) {
                        log.debug("Temporary table already flagged as existing, not creating: "
                                + temporaryTable.getTableName());
                    }
                    attemptCleanup = true;
                }
            } else {
                if(log.isDebugEnabled()) {
                    log.debug("Temporary table already flagged as existing, not creating: "
                            + temporaryTable.getTableName());
                }
                attemptCleanup = true;
            }

            // Rows left over in an existing table are deleted only when its rows survive commit.
            if (attemptCleanup && temporaryTable.isPreserveOnCommit()) {
                doCleaupTemporaryTable(temporaryTable, session);
            }

            // The table is cached only when the database keeps temporary tables, so later calls
            // skip the existence check.
            if (dbInstance.temporaryTablesPersist()) {
                if (log.isDebugEnabled()) {
                    log.debug("Temporary table has been created and persists, will not check for it again: "
                            + temporaryTable.getTableName());
                }
                TemporaryTableCache.add(temporaryTable, session.getTenantInfo());
            }
        } finally {
            if (dbInstance.implicitCommitOnDDLSQL()) {
                session.getPersistenceInstance().closeConnection(ddlConnection, session.getTenantInfo());
            }
        }


    }

    public static void doDropTable(SchemaTable schemaTable, IDBSession session) throws SQLException {
        doDropTable(schemaTable, null, null, session, false);
    }

}
