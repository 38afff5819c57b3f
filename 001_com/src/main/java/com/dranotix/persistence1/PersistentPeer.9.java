package com.dranotix.persistence1;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each database accessor implementation oriented class should extend this one in order to be able to correctly
 * interact with the Persistence model.
 */
public class PersistentPeer {
    private static final Log log = LogFactory.getLog(PersistentPeer.class);

    public static java.util.Date getMinDate(SchemaColumn<?> column, IDBSession s) throws SQLException {
        return getMinDate(column.getTableName(), column.getName(), s);
    }

        /**
     * Method that retrieves the minimum date value from Persistence given a table and field name and where clause.
     * @param tableName String - The table's name that we want the minimum date-time value from.
     * @param fieldName String - The field's (column's) name that we want the minimum date-time value from.
     * @param where Where - The Where to determine which date values to pick from.
     * @param s db connection issued at run time.
     * @return Date - Minimum date value from Persistence table field.
     * @throws SQLException Database connection related error.
     */
    public static java.util.Date getMinDate(String tableName, String fieldName, Where where, IDBSession s) throws SQLException {
        // Traceback data is looked up per table and tenant, and its SQL comment is embedded in the
        // generated query text.
        QueryTracebackData tracebackData = getQueryTraceback(tableName, s.getTenantInfo());
        preWhere(where, s);
        Date d = null;
        String query = "SELECT " +
                       tracebackData.getSQLComment() +
                       " min(" + s.getPersistenceInstance().getDBInstance().sqlIdentifier(fieldName) + ") FROM " +
                       s.getPersistenceInstance().getDBInstance().getDatabaseIdentifier(tableName);
        if (where != null) {
            String whereClause = whereToSQLStatement(s.getPersistenceInstance().getDBInstance(), where);
            // A separating space is added only when the Where produced text, so an empty clause
            // leaves the query unchanged.
            if (whereClause.length() > 0) {
                query += ' ';
            }
            query += whereClause;
        }
        DBInstance db = s.getPersistenceInstance().getDBInstance();
        try (PreparedStatement pstmt = s.getPersistenceInstance().getPreparedStatement(s, query, tracebackData)) {
            // Binding starts at 1 because the SELECT part holds no placeholders, so the Where's
            // parameters are the only ones.
            setParametersWithValidation(db, where, pstmt, 1);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                if (resultSet != null) {
                    // min() yields a single row. The result is null when there are no matching
                    // rows or every value is NULL, because getTimestamp maps SQL NULL to null.
                    while (resultSet.next()) {
                        d = resultSet.getTimestamp(1);
                    }
                }
            }
        }
        // postWhere runs after the statement and result set are closed, pairing with the preWhere
        // call made before the query was built.
        postWhere(where, s.getConnection());
        return d;
    }

    protected static void doCleaupTemporaryTable(TemporaryTable temporaryTable, IDBSession session) throws SQLException {
        final DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        final String[] queries = dbInstance.cleanupStatementsForTemporaryTable(temporaryTable);
        // A null statement array means this database has nothing to clean up for the table.
        if (queries == null) {
            return;
        }
        final List<String> queryList = Arrays.asList(queries);
        BiConsumer<SQLWarning, String> warningConsumer = null;
        if (log.isWarnEnabled()) {
            warningConsumer = (w,query) ->
                {
                // Warnings with error code 10000 are logged at debug level only, and every other
                // code at warn. No consumer is built when warn logging is off, so the warning
                // chain is not walked at all.
                if (w.getErrorCode() == 10000) {
                    log.debug("doCleanupTemporaryTable - query was: " + query + ", no: " + w.getErrorCode(), w);
                } else {
                    log.warn("doCleanupTemporaryTable - query was: " + query + ", no: " + w.getErrorCode(), w);
                }
            };
        }
        runStatements(queryList, dbInstance, null, warningConsumer, session);
    }

    /**
     * Simple benchmark on just how "quick" the database is.
     *
     * @param tenantInfo the tenant to get a connection for
     * @param persistence1 the persistence instance to use to get a connection
     *
     * @return the average time in ns for 5 pings, or null on a database error
     */
    public static Long getDatabaseQueryBenchmark(ITenantInfo tenantInfo, Persistence1Interface persistence1) {
        final DBInstance db = persistence1.getDBInstance();
        Connection con = null;

        final long queryCount = 5L;
        try {
            con = persistence1.getConnection(tenantInfo);

            try (Statement statement = persistence1.getStatement(con)) {
                final String validationQuery = db.getValidationQuery();
                final long startTime = System.nanoTime();
                for(int i = 0; i < queryCount; i++) {
                    statement.execute(validationQuery);
                }

                final long endTime = System.nanoTime();
                // This is the average per validation query in nanoseconds. For example, 5,000,000
                // ns for 5 runs gives 1,000,000.
                return (endTime - startTime) / queryCount;
            }
        } catch (SQLException sqlException) {
            log.warn("Exception caught getting db ping time, returning null.", sqlException);
        } finally {
            // This runs on every path, including when getConnection threw and con is still null.
            persistence1.closeConnection(con, tenantInfo);
        }
        return null; // some exception was thrown
    }

    /**
     * Creates an XML version of a collection of PersistentObjects.
     *
     * @param xmlWriter the XMLWriter to use
     * @param itemsName The name of the container node.
     * @param items     The list of items to put in the node.
     */
    public static <T extends IDBSession> void toXML(final String itemsName, final Collection<? extends PersistentObject<T>> items, final XMLWriter xmlWriter, final T con) {
        // An empty collection still produces an empty element named itemsName.
        xmlWriter.writeStartElement(itemsName);
        for (PersistentObject<T> persistentObject : items) {
            persistentObject.toXML(xmlWriter, true, con);
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Handles a batch update, does some checking first.
     *
     * @param array the objects to update
     * @param session db connection issued at run time.
     * @return the total number of updated rows
     * @throws SQLException Database connection related error.
     */
    protected static int doBatchUpdate(List<? extends PersistentObject<?>> array, IDBSession session) throws SQLException {
        // An empty list returns before the connection's auto-commit state is read or changed.
        if (array.isEmpty()) {
            return 0;
        }
        int result = 0;
        Connection connection = session.getConnection();
        // When auto-commit is on and the database prefers it off for batches, the batch runs in
        // its own transaction. It is rolled back and auto-commit restored on failure, or committed
        // and then restored on success. Only this branch invalidates the cache here, because the
        // impl is always called with invalidateCache false.
        if (connection.getAutoCommit()) {
            if (session.getPersistenceInstance().getDBInstance().isMoreEfficientToRunBatchInsertWithAutoCommitOff()) {
                connection.setAutoCommit(false);
                try {
                    result = doBatchUpdateImpl(array, session, false);
                } catch (SQLException e) {
                    connection.rollback();
                    connection.setAutoCommit(true);
                    throw e;
                }
                connection.commit();
                connection.setAutoCommit(true);
                if (array.size()>0) {
                    PersistentObjectCache.invalidate(array.get(0).getSchemaTable().getTableName(), session);
                }
            } else {
                result = doBatchUpdateImpl(array, session, false);
            }
        } else {
            result = doBatchUpdateImpl(array, session, false);
        }
        return result;
    }

    /**
     * Method that updates the values for a batch of PersistentObject objects.
     * Only PersistentObject objects that have a primary key and non-empty modifiedFieldNames attribute are included in
     * this update.
     * @param array List<? extends PersistentObject<?>> - List of PersistentObject objects which are to be updated.
     * @param session db connection issued at run time.
     * @param invalidateCache boolean true if cache invalidation is desired
     * @return the total number of updated rows
     * @throws SQLException Database connection related error.
     */
    private static int doBatchUpdateImpl(List<? extends PersistentObject<?>> array, IDBSession session, boolean invalidateCache) throws SQLException {
        // check that we have at least 1 row
        if (array.size()<=0) {
            return 0;
        }
        SchemaTable schemaTable = array.get(0).getSchemaTable();
        SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
        String tableName = schemaTable.getTableName();
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        List<SchemaColumn> columnsForUpdateStatement = dbInstance.schemaColumnsForUpdateStatement(columns);
        SchemaColumn<?> primaryKeySchemaColumn = getPrimaryKeySchemaColumn(columns);
        Set<String> propertiesModified = array.get(0).getPropertiesModified();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        // The SQL is built once from the first object's table and modified-property set, so every
        // object in the list must belong to the same table and have the same properties modified.
        // With no primary key column or nothing modified, nothing is run and 0 is returned.
        if (primaryKeySchemaColumn != null && propertiesModified.size() > 0) {
            StringBuilder query = new StringBuilder(512); //size is just a guesstimate
            query.append(tracebackData.getSQLComment());
            query.append("UPDATE ");
            query.append(dbInstance.sqlIdentifier(tableName));
            query.append(" SET ");
            // build set list
            boolean columnsWritten = false;
            for (SchemaColumn<?> column : columnsForUpdateStatement) {
                if (!column.isPrimaryKey()) {
                    if (propertiesModified.contains(column.getName())) {
                        // write the set
                        if (columnsWritten) {
                            query.append(", ");
                        }
                        query.append(dbInstance.sqlIdentifier(column.getName()));
                        query.append(" = ?");
                        columnsWritten = true;
                    }
                }
            }
            // where clause
            query.append(" WHERE ");
            for (SchemaColumn<?> column : columns) {
                if (column.isPrimaryKey()) {
                    query.append(dbInstance.sqlIdentifier(column.getName()));
                    query.append(" = ");
                    query.append('?');
                    break;
                }
            }
            // Criteria from the processor narrow the update further and are joined with AND after
            // the key match. A null Where adds no condition and no parameters.
            Where where = applyCriteriaProcessor(schemaTable.getTableName(), new Criteria()).getWhere();
            if (null!=where) {
                query.append(" AND ");
                query.append(PersistentPeer.whereToSQL(dbInstance, where, null));
            }
            String queryText = query.toString();
            if (log.isDebugEnabled()) {
                log.debug("doBatchUpdate\n\t" + queryText);
            }
            int result = 0;
            try (PreparedStatement statement = session.getPersistenceInstance().getPreparedStatement(session, queryText, tracebackData);) {
                queryText = null; // null for possible gc
                int index = 1;
                // Binding must follow the same column order and the same two filters as the SET
                // list above. For example, with modified {a, b} the SQL is "SET a = ?, b = ? WHERE
                // id = ?", so a binds at 1, b at 2, the key at 3 and any criteria parameters from
                // 4.
                for (PersistentObject<?> dbObj: array) {
                    Map<String, Object> dbObjProps = dbObj.getProperties();
                    for (SchemaColumn<?> column : columnsForUpdateStatement) {
                        if (!column.isPrimaryKey()) {
                            if (propertiesModified.contains(column.getName())) {
                                dbInstance.setPropertyForPreparedStatement(column.getType(), statement, index, dbObjProps.get(column.getName()), column.getTrimOption());
                                index++;
                            }
                        }
                    }
                    // set primary key
                    dbInstance.setPropertyForPreparedStatement(primaryKeySchemaColumn.getType(), statement, index, dbObjProps.get(primaryKeySchemaColumn.getName()), primaryKeySchemaColumn.getTrimOption());
                    // set potential where parameters
                    index++;
                    setParametersWithValidation(dbInstance, where, statement, index);
                    // add to batch
                    statement.addBatch();
                    // Each batched row binds from index 1 again, because placeholders are numbered
                    // per statement, not across the batch.
                    index = 1; // reset
                }
                int[] results = statement.executeBatch();
                for (int i : results) {
                    result += i;
                }
            }

            if (invalidateCache) {
                PersistentObjectCache.invalidate(tableName, session);
            }

            return result;
        }
        return 0;
    }

     /**
     * Turn an Integer into a long.  This method is nice to have since some ORM layers convert number columns to Integer/Long objects
     * depending on the size of the number as defined by the database table design.  If you
     * call (long)persistentObject.getPrimaryKey() and a null value came back right, this will bomb.
     * This routine allows you to use Persistent.getPrimaryKey without worrying about it being of a certain type (Long vs. Integer).
     * <p/>
     * If the object is null, then return null (mostly used to build VOs).
     *
     * @param i the value to convert
     * @return the result as a Long or null if i was null
     */
    public static Long pkIntegerToLong(Integer i) {
        // Null stays null; otherwise the int value is widened to a Long.
        return null == i ? null : new Long(i.intValue());
    }


    /**
     * Both the query-limit setting and the database's paging support are required.
     */
    private static boolean canUseQueryLimit(DBInstance dbInstance) throws SQLException {
        return isQueryLimitEnabled() && ( dbInstance.supportsPaging() );
    }

    /*
     * notification helpers used by runStatements
     */
    private static void doNotifStart(SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                                     String query,
                                                     Integer tenantId) {
        if (null != notifHandler) {
            notifHandler.notifyCmdStart(tenantId,query);
        }    
    }
    private static void doNotifEndError(SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                     String query,
                                     Integer tenantId,
                                     SQLException sqlex) {
        if (null != notifHandler) {
            // The true flag marks the command as failed, and the exception message is passed
            // along.
            notifHandler.notifyCmdDone(tenantId,query,true,sqlex.getMessage());
        }
    }
    private static void doNotifEndOk(SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                     String query,
                                     Integer tenantId) {
        if (null != notifHandler) {
            notifHandler.notifyCmdDone(tenantId,query,false,null);
        }
    }


    /**
     * Static method to run a list of SQL statements.
     *
     * @param queries the list of SQL statement to be run
     * @param dbInstance the database instance
     * @param notifHandler the notification handler
     * @param warnings the handler to track warnings
     * @param dbSession db connection issued at run time.
     * @throws java.sql.SQLException if there is  a problem
     */
    public static void runStatements(List<String> queries,
                                     DBInstance dbInstance,
                                     SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                     BiConsumer<SQLWarning, String> warnings,
                                     IDBSession dbSession)
        throws SQLException {

        // Each query gets its own Statement. The first failure is logged, reported to the handler
        // and rethrown, so later queries in the list are not run.
        for (String query : queries) {
            if (log.isDebugEnabled()) {
                log.debug("runStatements\n" + query);
            }
            doNotifStart(notifHandler,query,dbSession.getTenantInfo().getID());
            try (Statement statement = dbSession.getPersistenceInstance().getStatement(dbSession.getConnection());){
                statement.executeUpdate(query);
                // Success is reported before the statement's warnings are passed to the consumer.
                doNotifEndOk(notifHandler,query,dbSession.getTenantInfo().getID());
                if (warnings != null) {
                    // Warnings form a chain, and each one is handed over together with the query
                    // that raised it.
                    for(SQLWarning w = statement.getWarnings(); w != null; w = w.getNextWarning()) {
                        warnings.accept(w, query);
                    }
                }
            }  catch (SQLException sqlex) {
                log.warn("Error executing SQL table query: " + query);
                doNotifEndError(notifHandler,query,dbSession.getTenantInfo().getID(),sqlex);
                throw sqlex;
            }
        }
    }

    /**
     * Method to update the value of a PersistentObject class' sequence generator.
     * @param clazz Class<? extends PersistentObject<?>> - The class which extends PersistentObject we want to update the sequence value for.
     * @param newSequenceValue Number - The new sequence value to set.  This should represent the new latest and greatest ID value generated for this table.
     * @param s db connection issued at run time.
     * @throws SQLException Database connection related error.
     */
    protected static <T extends IDBSession> void updateSequenceValue(Class<? extends PersistentObject<?>> clazz, Number newSequenceValue, T s) throws SQLException {
        final DBInstance dbInstance = s.getPersistenceInstance().getDBInstance();
        // A new instance is created only to obtain the table schema for the sequence query.
        SchemaTable table = new PersistentObjectFactory<>(clazz).newInstance().getSchemaTable();
        // Generate the query.
        final String updateSequenceQuery = dbInstance.createSequenceUpdateQuery(table, newSequenceValue);
        runStatements(Arrays.asList(updateSequenceQuery), dbInstance, null, null, s);
    }


@FunctionalInterface
private interface ExecutorWithException {
    void execute() throws SQLException;
}
public interface SQLExceptionLogHandler {
    void handleLogException(PersistentObject<?> t, SQLException e, String s) throws IOException;
}
@FunctionalInterface
private interface InsertExecutor {
    void execute(String comment) throws SQLException;
}
@FunctionalInterface
private interface ExecutorWithConfirmation {
    boolean execute() throws SQLException;
}

}
