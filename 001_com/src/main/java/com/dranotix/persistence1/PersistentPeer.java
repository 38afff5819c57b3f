package com.dranotix.persistence1;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base persistent peer used by <code>PersistentReadableObject</code>
 * such as <code>PersistentObject</code> and <code>PersistentViewObject</code>.
 */
public class PersistentPeer {

    /**
     * A handler to log an sql exception. This handler allows
     * clients to customize how sql exceptions are logged.
     */
    public interface SQLExceptionLogHandler {
        /**
         * This method logs an sql exception.
         * @param criteria the <code>PersistentObject</code> that is associated with the sql exception.
         * @param exception the sql exception to be logged.
         * @param query the sql query
         * @throws IOException
         */
        void handleLogException(
            PersistentObject<?> criteria,
            SQLException exception,
            String query)
        throws IOException;
    }

    /**
     * The apache commons logger for PersistentPeer.
     */
    private static final Log log = LogFactory.getLog(PersistentPeer.class);

    /**
     * A convenience string for the SUM clause in SQL
     * such as sums of two or more columns or <code>SELECT SUM (count)</code>.
     * See also: {@link #SUMCOUNT}
     */
    public static final String SUM = "SUM";

    /**
     * A convenience string for the SUM (COUNT) clause in SQL
     * such as sums of two of more count columns.
     */
    public static final String SUMCOUNT = "SUMCOUNT";

    /**
     * A convenience string for the returned COUNT results column in SQL
     * like the "COUNT" in <code>SELECT COUNT(categoryID) AS count
     * FROM classification</code>.
     */
    public static final String COUNT_RESULT_COL = "COUNT";

    // Static attributes for import and export processing.

    /** The TBUID attribute. */
    public static final String TBUID_ATTRIBUTE = "TBUID";

    /** The imports min version attribute. */
    public static final String IMPORT_ATTRIBUTE_MINDSMVERSION = "minDSMVersion";

    /** The imports export version attribute. */
    public static final String IMPORT_ATTRIBUTE_EXPORTVERSION = "version";

    /** The imports do not merge attribute. */
    public static final String IMPORT_ATTRIBUTE_DONOTMERGE = "doNotMerge";

    /** The imports do not look for match attribute. */
    public static final String IMPORT_ATTRIBUTE_DONOTLOOKFORMATCH = "doNotLookForMatch";

    /** The is bridge attribute. */
    public static final String IMPORT_ATTRIBUTE_ISBRIDGE = "isBridge";

    /** The required for merge attribute. */
    public static final String IMPORT_ATTRIBUTE_MERGEREQUIRED = "mergeRequired";

    /** The type of property attribute. */
    public static final String IMPORT_ATTRIBUTE_TYPE = "type";

    /** The property name attribute. */
    public static final String IMPORT_ATTRIBUTE_NAME = "name";

    /** The property value attribute. */
    public static final String IMPORT_ATTRIBUTE_VALUE = "value";

    /** The element name for advanced settings. */
    public static final String IMPORT_ELEMENT_ADVANCEDSETTINGS = "AdvancedSettings";

    /** The element name for host settings. */
    public static final String IMPORT_ELEMENT_HOSTSETTINGS = "HostSettings";

    /** The element name for security profile settings. */
    public static final String IMPORT_ELEMENT_PROFILESETTINGS = "SecurityProfileSettings";

    /** The element name for a setting. */
    public static final String IMPORT_ELEMENT_SETTING = "Setting";

    /** The attribute name for imports that determines the operation to perform on the merged objects. */
    public static final String IMPORT_ATTRIBUTE_OPERATION = "operation";

    /** The attribute value for adding an object as a merged object. */
    public static final String IMPORT_OPERATION_ADD = "add";

    /** The attribute value for updating an object as a merged object. */
    public static final String IMPORT_OPERATION_UPDATE = "update";

    /** The attribute value for deleting an object as a merged operation. */
    public static final String IMPORT_OPERATION_DELETE = "delete";

    /** The attribute value for ignoring duplicates in merged objects. */
    public static final String IMPORT_OPERATION_IGNOREDUPLICATE = "ignoreDuplicate";

    static final int CONTENT_STACKHASH = 0x01;
    static final int CONTENT_TENANTID = 0x02;
    /**
     * Bit set of CONTENT_STACKHASH and CONTENT_TENANTID; 0 disables tracing.
     */
    private static int queryTraceBackMode = 0;
    /**
     * Non-null only while the stack-hash bit is enabled.
     */
    private static ConcurrentHashMap<String, String> queryTraces;
    private static boolean queryLimitEnabled = true;
    private static SQLExceptionLogHandler sqlExceptionHandler;

    /**
     * A registration call for an optional <code>SQLExceptionLogHandler</code>.
     *
     * @param callbackHandler
     *                The exception handler
     */
    public static void registerCallbackExceptionHandler(SQLExceptionLogHandler callbackHandler) {
        // A single static handler for the whole process. Each call replaces the previous one.
        PersistentPeer.sqlExceptionHandler = callbackHandler;
    }

    /**
     * Criteria processors by table name, applied to criteria just prior to executing queries.
     */
    private static Map<String, Function<Criteria, Criteria>> criteriaProcessorMap = new HashMap<>();
    
    /**
     * Apply processor if specified for the table
     *
     * @param tableName
     * @param criteria
     */
    static Criteria applyCriteriaProcessor(String tableName, Criteria criteria) {
        // use query processor if specified
        Function<Criteria,Criteria> criteriaProcessor = criteriaProcessorMap.get(tableName);
        // With no processor registered, the same criteria instance is returned unchanged.
        if ( criteriaProcessor != null) {
            return criteriaProcessor.apply(criteria);
        }
        else {
            return criteria;
        }
    }
    
    /**
     * Register a criteria processor. A function that takes the criteria prior to running a query allows adding additional criteria
     *
     * @param tableName
     * @param processor
     */
    public static void registerCriteriaProcessor(String tableName, Function<Criteria, Criteria> processor) {
        // One processor per table. Registering again replaces the previous one, and a null
        // processor behaves as none. The map is a plain HashMap shared by all threads.
        criteriaProcessorMap.put(tableName, processor);
    }

    /**
     * Set the table name in a where condition
     *
     * @param where
     * @param tableNameOfSubJoin
     */
    public static void updateWhereTableNameToNewAlias(Where where, String tableNameOfSubJoin) {
        // Connector nodes are walked recursively. Only leaf conditions get the new table, and a
        // null branch is skipped.
        if (where != null) {
            if (Where.Mode.CONNECTOR.equals(where.getMode())) {
                updateWhereTableNameToNewAlias(where.getWhere1(), tableNameOfSubJoin);
                updateWhereTableNameToNewAlias(where.getWhere2(), tableNameOfSubJoin);
            } else {
                where.setTable(tableNameOfSubJoin);
            }
        }
    }

    /**
     * Enable query trace back
     * <p>
     * This adds a comment containing a stack hash code and/or the tenant ID (T followed by the ID) to every SQL query string.
     * The stack trace for each unique hash code is recorded only for its first occurrence.
     * <p>
     * The code does not correspond to SQL queries, but rather unique stack traces that contain
     * one or more peer method calls.
     *
     * @param content
     */
    public static void enableQueryTraceBack(int content) {
        // The map is created only once. Re-enabling keeps traces already recorded, and clearing
        // the stack-hash bit drops them all.
        if( ( content & CONTENT_STACKHASH ) == CONTENT_STACKHASH ) {
            if( queryTraces == null ) {
                queryTraces = new ConcurrentHashMap<>();
            }
        }
        else {
            queryTraces = null;
        }
        // The mode is written after the map is prepared or cleared. A mode with the stack-hash bit
        // always has a non-null map once this method returns.
        queryTraceBackMode = content;
    }
    
    /**
     * Is Query trace back enabled
     *
     * @return true if enabled, false otherwise.
     */
    public static boolean isQueryTraceBackEnabled() {
        // Any positive mode counts as enabled, including bits other than the two content flags.
        // Zero or a negative value counts as disabled.
        return queryTraceBackMode  > 0;
    }

    /**
     * Is the tenant ID to be included in query tracebacks
     *
     * @return true if enabled, false otherwise.
     */
    public static boolean isQueryTraceBackContentTenantIdEnabled() {
        return ( queryTraceBackMode &  CONTENT_TENANTID ) == CONTENT_TENANTID;
    }

    public static Map<String, String> getQueryTraces() {
        if( queryTraces == null ) {
            return Collections.emptyMap();
        }
        // The result is a snapshot sorted by key. Traces recorded later do not appear in it.
        return new TreeMap<>(queryTraces);
    }
    
    /**
     * Get the query traceback
     *
     * <p>
     * Builds the SQL comment for the current call stack and, for the first
     * occurrence of a stack, records its trace.
     * </p>
     *
     * @param className
     * @param tenantInfo
     * @return the traceback data holding the SQL comment and, if newly recorded, the stack trace.
     */
    static QueryTracebackData getQueryTraceback(String className, ITenantInfo tenantInfo) {

        // Mode 0 returns the shared empty traceback without capturing a stack.
        if( queryTraceBackMode == 0  ) {
            return QueryTracebackData.EMPTY_TRACEBACK;
        }
        final StringBuilder sqlComment = new StringBuilder();
        String hashCodeKey = null;
        String traceback = null;
        if( ( queryTraceBackMode & CONTENT_STACKHASH ) == CONTENT_STACKHASH ) {
            final Exception trace = new Exception();
            trace.fillInStackTrace();
            final StackTraceElement[] values = trace.getStackTrace();
            // The hash covers every frame of the stack. The same query reached by two call paths
            // gets two codes, and the same path always gets the same code within one run.
            final int hashCode = new HashCodeBuilder().append(values).hashCode();
            // skip this method and its direct caller, then take the first frame outside the peer classes
            for (int i=2; i<values.length; i++) {
                if (!values[i].getClassName().equals("com.dranotix.persistence1.PersistentPeer") &&
                        !values[i].getClassName().equals("com.dranotix.persistence1.T0PersistentObject") &&
                        !values[i].getClassName().equals("com.dranotix.persistence1.TNPersistentObject")) {
                    // The key names the first caller outside the peer classes plus the stack hash,
                    // for example "com.x.Foo.load[12345]". Frames from PersistentPeer,
                    // T0PersistentObject and TNPersistentObject are passed over.
                    hashCodeKey = values[i].getClassName() + '.' + values[i].getMethodName() + '[' + hashCode + ']';
                    break;
                }
            }
            if( hashCodeKey == null ) {
                // If every frame from index 2 on belongs to the peer classes, the key is only the
                // bracketed hash, for example "[12345]".
                hashCodeKey = '[' + Integer.toString(hashCode) + ']';
            }

            // Only the hash goes into the SQL text. The class and method name stay in the map key,
            // so a logged query is matched to its trace through getQueryTraces.
            sqlComment.append(" /* ").append(hashCode).append(" */ ");

            // The check and the insert are not atomic. Two threads hitting a new stack together
            // may both build and return the trace, while putIfAbsent keeps only the first in the
            // map. A non-null traceback therefore means this call found the key absent, not that
            // it stored it.
            if( !queryTraces.containsKey(hashCodeKey) ) {
                final StringBuilder sb = new StringBuilder();
                // Starting at 1 leaves out this method's own frame. Each frame is written
                // tab-indented and ends with CRLF.
                for (int i=1; i<values.length; i++) {
                    sb.append('\t').append(values[i].toString()).append("\r\n");
                }
                traceback = sb.toString();
                queryTraces.putIfAbsent( hashCodeKey, traceback );
            }
        }
        if( isQueryTraceBackContentTenantIdEnabled() ) {
            sqlComment.append(" /* ").append('T').append(tenantInfo.getID()).append(" */ ");
        }

        return new QueryTracebackData(className, hashCodeKey, sqlComment.toString(), traceback);
    }

    /**
     * This method can be used to globally disable a query limit.
     *
     * @param queryLimitEnabled
     */
    public static void setEnabledQueryLimit(boolean queryLimitEnabled) {
        // A static setting shared by all sessions.
        PersistentPeer.queryLimitEnabled = queryLimitEnabled;
    }

    /**
     * This method returns whether or not query limit enabled globally or not.
     */
    public static boolean isQueryLimitEnabled() {
        return PersistentPeer.queryLimitEnabled;
    }

    /**
     * <p>
     * Retrieves a single persistent object from the database by the tuple id.
     * </p>
     *
     * @param obj
     *                  This is an object that implements PersistentReadableObject.
     * @param primaryKeyID
     *                  The persistent object's primary key, a number matching the tuple id.
     * @param session
     *                  The database session.
     * @return The retrieved object.
     * @exception ObjectNotFoundSQLException
     * @exception SQLException
     */
    protected static PersistentReadableObject<?> retrieveByPK(
        PersistentReadableObject<?> obj,
        Integer primaryKeyID,
        IDBSession session)
        throws ObjectNotFoundSQLException, SQLException {
        return retrieveByPKNumeric( obj, primaryKeyID, session);
    }

    /**
     * <p>
     * Retrieves a single persistent object from the database by the tuple id.
     * </p>
     *
     * @param obj
     *                  This is an object that implements PersistentReadableObject.
     * @param primaryKeyID
     *                  The persistent object's primary key, a number matching the tuple id.
     * @param session
     *                  The database session.
     * @return The retrieved object.
     * @exception ObjectNotFoundSQLException
     * @exception SQLException
     */
    protected static PersistentReadableObject<?> retrieveByPK(
        PersistentReadableObject<?> obj,
        Long primaryKeyID,
        IDBSession session)
        throws ObjectNotFoundSQLException, SQLException {
        return retrieveByPKNumeric( obj, primaryKeyID, session);
    }

    /**
     * <p>
     * Retrieves a single persistent object from the database by the tuple id.
     * </p>
     *
     * @param obj
     *                  This is an object that implements PersistentReadableObject.
     * @param primaryKeyID
     *                  The persistent object's primary key, a number matching the tuple id.
     * @param session
     *                  The database session.
     * @return The retrieved object.
     * @exception ObjectNotFoundSQLException
     * @exception SQLException
     */
    private static PersistentReadableObject<?> retrieveByPKNumeric(
        PersistentReadableObject<?> obj,
        Number primaryKeyID,
        IDBSession session)
        throws ObjectNotFoundSQLException, SQLException {

        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = obj.getSchemaTable();
        Map<String, Object> properties = obj.getProperties();
        SchemaColumn<?>[] sColumns = schemaTable.getSchemaColumns();
        // The quoted identifier is used in SQL. Processors and tracing are keyed by the raw table
        // name.
        String table = dbInstance.getDatabaseIdentifier(schemaTable.getTableName());
        SchemaColumn<?> primaryKeyColumn = getPrimaryKeySchemaColumn(sColumns);

        // The trace is taken before the key column is checked, so under stack-hash mode a trace is
        // recorded even for calls that then throw.
        QueryTracebackData queryContext = getQueryTraceback(schemaTable.getTableName(), session.getTenantInfo() );

        if (primaryKeyColumn != null) {
            properties.put(primaryKeyColumn.getName(), primaryKeyID);

            StringBuilder sql = new StringBuilder(128);
            List<String> columnNames;

            sql.append("SELECT ");
            sql.append(queryContext.getSQLComment());
           
            boolean first;
            List<String> columns = null;
            // View objects select only columns that are both in the schema and in the supported
            // list, in schema order.
            if (obj instanceof PersistentViewObject) {

                first = true;
                columns = Arrays.asList(((PersistentViewObject)obj).getPropertiesSupported());

                for (SchemaColumn<?> sc : sColumns) {
                    // collect columns supported by view
                    if (columns.contains(sc.getName())) {
                        if (!first)
                            sql.append(", ");
                        else
                            first = false;

                        sql.append(dbInstance.sqlIdentifier(sc.getName()));
                    }
                }
            }
            else {

                // The read loop below assumes these names follow sColumns order one for one, since
                // it advances the index once per schema column.
                String[] tmpArray = columnsFromSchemaColumns(sColumns);
                columnNames = Arrays.asList(tmpArray);

                int colIndex = 0;
                for (String columnName : columnNames) {
                    if (colIndex > 0)
                        sql.append(", ");

                    sql.append(dbInstance.sqlIdentifier(columnName));
                    colIndex++;
                }
            }

            sql.append(" FROM ").append(table);

            sql.append(" WHERE ");
            // Only the first primary-key column is matched. The single placeholder is bound at
            // index 1 below.
            for (SchemaColumn<?> sc : sColumns) {
                if (sc.isPrimaryKey()) {
                    sql.append(dbInstance.sqlIdentifier(sc.getName()));
                    sql.append(" = ").append('?');
                    break;
                }
            }

            // The processor receives an empty Criteria, so only conditions it adds are appended,
            // joined to the key match with AND.
            Criteria filterCriteria = applyCriteriaProcessor( schemaTable.getTableName(), new Criteria() );

            Where where = filterCriteria.getWhere();
            if (where != null) {
                sql.append(" AND ");
                sql.append(whereToSQL(dbInstance, where, null));
            }

            if (log.isDebugEnabled()) {
               log.debug("retrieveByPK" + " - " + sql.toString());
            }
            
            try( PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, sql.toString(), queryContext) )
            {
                // The value bound here is the one stored into properties above, so obj carries the
                // requested key even when no row is found.
                dbInstance.setPropertyForPreparedStatement(primaryKeyColumn.getType(), ps, 1, properties.get(primaryKeyColumn.getName()), primaryKeyColumn.getTrimOption());

                // Processor parameters start at index 2 because index 1 holds the primary key.
                setParametersWithValidation( dbInstance, where, ps, 2 );

                try( ResultSet rs = ps.executeQuery() ) {
                    if (rs.next()) {
                        int columnIndex = 1;
                        for (SchemaColumn<?> sc : sColumns) {
                            if (columns == null) {
                                // the primary key is already set, so skip it if not view object
                                if (!sc.isPrimaryKey()) {
                                    Object value = dbInstance.getPropertyFromResultSet(schemaTable.getTableName(), sc, rs, columnIndex);
                                    properties.put(sc.getName(), value);
                                }

                                columnIndex++;
                            }
                            else {
                                // collect columns supported by view
                                if (columns.contains(sc.getName())) {
                                    Object value = dbInstance.getPropertyFromResultSet(schemaTable.getTableName(), sc, rs, columnIndex);
                                    properties.put(sc.getName(), value);

                                    columnIndex++;
                                }
                            }
                        }
                    }
                    else {
                        // Zero matching rows are reported as not found.
                        throw new ObjectNotFoundSQLException("Object not found.");
                    }

                    // there should only be one result
                    if (rs.next()) {
                        // A second row is also reported as not found rather than returning either
                        // row.
                        throw new ObjectNotFoundSQLException("Object not found.");
                    }
                }
            }
        }
        else {
            // Thrown before any SQL is run when the schema has no primary-key column.
            throw new SQLException(
                "Attempt to retrieve object that has no primary key.");
        }

        // Runs only after exactly one row has been read into obj.
        postSelectActions(obj, session);

        return obj;
    }

    /**
     * This method is used to lock a table.
     */
    public static void doLockTable(String tableName, boolean exclusiveLock, IDBSession session)
    throws SQLException {
        String sql =
            session.getPersistenceInstance().getDBInstance()
                .lockTableStatementForSchemaTable(
                        tableName,
                        exclusiveLock,
                        session.getConnection());

        // A null or empty statement means no lock statement is run for this database.
        if (sql != null && sql.length() > 0) {
            doExecuteQuery(sql, session);
         }
    }

    /**
     * Method to perform a SELECT query.
     * <p>
     * It takes a database session, the class of object to retrieve from the
     * database, and database query criteria.
     * </p>
     *
     * @param type
     *                  The type of object to return
     * @param criteria
     *                  The criteria object to query against.
     * @param session
     *                  The current database session.
     * @return List of objects of appropriate type.
     * @throws SQLException
     *                   If retrieving fails.
     */
    public final static <T extends PersistentReadableObject<?>> List<T> doSelect(
            Class<T> type,
            Criteria criteria,
            IDBSession session) throws SQLException {

        return doSelect(type, criteria, false, false, session);
    }
    
    /**
     * Method to perform a SELECT query.
     <p>
     * For description of method see {@link #doSelect(Class, Criteria, IDBSession)}
     * This method runs a query without the potential effects of a registered criteria processor
     * </p>
     */
    public final static <T extends PersistentReadableObject<?>> List<T> doSelectIgnoreCriteriaProcessor(
            Class<T> type,
            Criteria criteria,
            IDBSession session) throws SQLException {

        return doSelectIgnoreCriteriaProcessor(type, criteria, false, false, session);
    }


    /**
     * Method to perform a SELECT query for update
     * <p>
     * See {@link #doSelect(Class, Criteria, IDBSession)}
     * </p>
     */
    protected final static <T extends PersistentReadableObject<?>> List<T> doSelectForUpdate(
            Class<T> type,
            Where where,
            boolean lockTable,
            IDBSession session) throws SQLException
    {
        // The where clause is wrapped in criteria and handled by the Criteria overload.
        return doSelectForUpdate(type, where.criteria(), lockTable, session);
    }

    /**
     * Method to perform a SELECT query for update
     * <p>
     * Sets the transaction isolation for update before selecting by criteria.
     * See {@link #doSelect(Class, Criteria, IDBSession)}
     * </p>
     */
    protected final static <T extends PersistentReadableObject<?>> List<T> doSelectForUpdate(
            Class<T> type,
            Criteria criteria,
            boolean lockTable,
            IDBSession session) throws SQLException {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();

        // Isolation is set on the connection before the select so the read runs under it.
        dbInstance.setTransactionIsolationForUpdate(session.getConnection());

        // forUpdate is true here. lockTable is passed through unchanged.
        return doSelect(type, criteria, true, lockTable, session);
    }
    
    /**
     * Method to perform a SELECT query.
     * <p>
     * It takes a database session, the class of object to retrieve from the
     * database, and database query criteria.
     * </p>
     *
     * @param type
     *                  The type of object to return
     * @param criteriaParameter
     *                  The criteria object to query against.
     * @param session
     *                  The current database session.
     * @return List of objects of appropriate type.
     * @throws SQLException
     *                   If retrieving fails.
     */
    protected static <T extends PersistentReadableObject<?>> List<T> doSelect(
            Class<T> type,
            Criteria criteriaParameter,
            boolean forUpdate,
            boolean lockTable,
            IDBSession session)
            throws SQLException{
        // A factory built from the class creates the result objects.
        return doSelect(new PersistentObjectFactory<T>(type), criteriaParameter, forUpdate, lockTable, session);
    }

    /**
     * Method to perform a SELECT query.
     <p>
     * For description of method see {@link #doSelect(Class, Criteria, IDBSession)}
     * This method runs a query without the potential effects of a registered criteria processor
     * </p>
     */
    protected static <T extends PersistentReadableObject<?>> List<T> doSelectIgnoreCriteriaProcessor(
            Class<T> type,
            Criteria criteriaParameter,
            boolean forUpdate,
            boolean lockTable,
            IDBSession session) throws SQLException {
        // The false flag skips the registered criteria processor for this table.
        return doSelect(new PersistentObjectFactory<T>(type), criteriaParameter, forUpdate, lockTable, false, session);
    }

    /**
     * Method to perform a SELECT query.
     * <p>
     * It takes a database session, a factory for the objects to retrieve from the
     * database, and database query criteria.
     * </p>
     *
     * @param pof
     *                  The factory creating the objects to return
     * @param criteriaParameter
     *                  The criteria object to query against.
     * @param session
     *                  The current database session.
     * @return List of objects of appropriate type.
     * @throws SQLException
     *                   If retrieving fails.
     */
    protected static <T extends PersistentReadableObject<?>> List<T> doSelect(
            IPersistentObjectFactory<T> pof,
            Criteria criteriaParameter,
            boolean forUpdate,
            boolean lockTable,
            IDBSession session)
            throws SQLException{
        // The true flag applies the registered criteria processor, unlike
        // doSelectIgnoreCriteriaProcessor.
        return doSelect( pof, criteriaParameter, forUpdate, lockTable, true, session );
    }
}
