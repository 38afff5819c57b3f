/*
 * Runs SQL for persistent objects through static helpers. It builds SELECT, COUNT, SUM, MIN, MAX,
 * UPDATE, DELETE and INSERT text from a SchemaTable and a Criteria or Where tree, binds values
 * through the session's DBInstance, and copies result rows into property maps. For where-based
 * queries the order is fixed: preWhere may turn large IN lists into temporary-table subselects,
 * getSelectQuery or whereToSQL writes the text, setParametersWithValidation binds values in the
 * same order as the placeholders, and postWhere undoes the conversion. Static state is shared by
 * every caller: the traceback mode and trace map, the global query-limit switch, the per-table
 * criteria processors and the optional insert-error handler. The class also runs table DDL,
 * rebuilds a SchemaTable from database metadata, and imports and exports objects as XML and CSV,
 * rewriting ids inside the import document as objects are matched or inserted.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.EmbeddedInstance;
import com.dranotix.persistence1.db.OracleInstance;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.google.common.collect.Lists;
import com.pelsavio.ds.utils.exceptions.ImportDocumentUpdateException;
import com.pelsavio.ds.utils.exceptions.ImportException;
import com.pelsavio.ds.utils.exceptions.ImportInsertException;
import com.pelsavio.ds.utils.exceptions.ImportSingleObjectException;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.ds.utils.io.ImportDocument;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.ds.utils.io.XPathHelper;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Stream;
import javax.xml.xpath.XPathExpressionException;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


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

    /**
     * Bit flags for enableQueryTraceBack that can be combined: 0x01 alone adds only the stack hash
     * comment, 0x02 alone adds only the tenant comment, and 0x03 adds both.
     */
    static final int CONTENT_STACKHASH = 0x01;
    static final int CONTENT_TENANTID = 0x02;
    /**
     * Holds the flag bits last passed to enableQueryTraceBack. While it is 0, getQueryTraceback
     * returns the shared empty traceback and no stack is captured.
     */
    private static int queryTraceBackMode = 0;
    /**
     * Maps a key of the form "Class.method[hash]" to the text of the stack that first produced
     * that hash. It exists only while the stack-hash bit is set, and getQueryTraceback writes to
     * it without a null check under that same condition.
     */
    private static ConcurrentHashMap<String, String> queryTraces;
    /**
     * Global switch read by canUseQueryLimit. When it is false, paging is done by moving a
     * scrollable cursor instead of putting LIMIT/OFFSET text into the SQL.
     */
    private static boolean queryLimitEnabled = true;
    /**
     * Consulted only when doInsert fails. A null value means the SQLException is just rethrown
     * with no extra logging.
     */
    private static SQLExceptionLogHandler sqlExceptionHandler;

    /**
     * A registration call for an optional <code>SQLExceptionLogHandler</code>.
     *
     * @param callbackHandler
     *                The exception handler
     */
    public static void registerCallbackExceptionHandler(SQLExceptionLogHandler callbackHandler) {
        // Replaces any handler registered earlier. Passing null turns the extra logging off again.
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
        // The processor may return a new Criteria or the same one changed. Callers go on with the
        // returned object, so totals and other state end up on that object.
        if ( criteriaProcessor != null) {
            return criteriaProcessor.apply(criteria);
        }
        else {
            // With no processor registered for the table, the caller's own Criteria is used
            // unchanged.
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
        // A second registration for the same table replaces the first. Lookups use the logical
        // schema table name as returned by getTableName, so the key must be in that form and not
        // in the quoted database form.
        criteriaProcessorMap.put(tableName, processor);
    }

    /**
     * Set the table name in a where condition
     *
     * @param where
     * @param tableNameOfSubJoin
     */
    public static void updateWhereTableNameToNewAlias(Where where, String tableNameOfSubJoin) {
        // Walks the tree depth first. Connector nodes only pass the call to both branches, and
        // each leaf gets the new table name, overwriting any table it already had.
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
        // Setting the stack-hash bit creates the trace map only if it is absent, so traces
        // recorded earlier survive a second call. Clearing the bit drops the map and every
        // recorded trace.
        if( ( content & CONTENT_STACKHASH ) == CONTENT_STACKHASH ) {
            if( queryTraces == null ) {
                queryTraces = new ConcurrentHashMap<>();
            }
        }
        else {
            queryTraces = null;
        }
        // Any non-zero value makes isQueryTraceBackEnabled report true, even when only the tenant
        // bit is set.
        queryTraceBackMode = content;
    }
    
    /**
     * Is Query trace back enabled
     *
     * @return true if enabled, false otherwise.
     */
    public static boolean isQueryTraceBackEnabled() {
        // True when any flag bit is set, no matter which one.
        return queryTraceBackMode  > 0;
    }

    /**
     * Is the tenant ID to be included in query tracebacks
     *
     * @return true if enabled, false otherwise.
     */
    public static boolean isQueryTraceBackContentTenantIdEnabled() {
        // The tenant bit is tested on its own, so the tenant comment can appear without a stack
        // hash.
        return ( queryTraceBackMode &  CONTENT_TENANTID ) == CONTENT_TENANTID;
    }

    /**
     * Returns a key-sorted copy that callers can read while new traces keep arriving. An empty map
     * means stack hashing is off or nothing has been recorded yet.
     */
    public static Map<String, String> getQueryTraces() {
        if( queryTraces == null ) {
            return Collections.emptyMap();
        }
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

        // When tracing is off, no Exception is created, so a query costs nothing extra here.
        if( queryTraceBackMode == 0  ) {
            return QueryTracebackData.EMPTY_TRACEBACK;
        }
        // The comment text, the map key and the stack text all stay empty or null unless the
        // matching flag bit below is set.
        final StringBuilder sqlComment = new StringBuilder();
        String hashCodeKey = null;
        String traceback = null;
        if( ( queryTraceBackMode & CONTENT_STACKHASH ) == CONTENT_STACKHASH ) {
            // A new Exception is the cheapest way to get the current call stack. Frame 0 is this
            // method and frame 1 is the peer method that called it.
            final Exception trace = new Exception();
            trace.fillInStackTrace();
            final StackTraceElement[] values = trace.getStackTrace();
            // The hash covers every frame of the stack, so two queries share a hash only when they
            // come from the same call path.
            final int hashCode = new HashCodeBuilder().append(values).hashCode();
            // skip this method and its direct caller, then take the first frame outside the peer classes
            for (int i=2; i<values.length; i++) {
                // Frames from the three peer classes are skipped, so the key names the first
                // caller outside the persistence layer. For example, a service method load()
                // calling doSelect gives the key "Service.load[hash]".
                if (!values[i].getClassName().equals("com.dranotix.persistence1.PersistentPeer") &&
                        !values[i].getClassName().equals("com.dranotix.persistence1.T0PersistentObject") &&
                        !values[i].getClassName().equals("com.dranotix.persistence1.TNPersistentObject")) {
                    hashCodeKey = values[i].getClassName() + '.' + values[i].getMethodName() + '[' + hashCode + ']';
                    break;
                }
            }
            // Used when every frame belongs to a peer class, so the key is the bare hash in
            // brackets.
            if( hashCodeKey == null ) {
                hashCodeKey = '[' + Integer.toString(hashCode) + ']';
            }

            // Only the number goes into the SQL text. Matching a database-side query back to its
            // stack therefore needs the map returned by getQueryTraces.
            sqlComment.append(" /* ").append(hashCode).append(" */ ");

            // Only the first occurrence of a key builds the stack text. If two threads race, both
            // may build it, but putIfAbsent keeps the first. The returned traceback is non-null
            // only when this call found the key missing.
            if( !queryTraces.containsKey(hashCodeKey) ) {
                final StringBuilder sb = new StringBuilder();
                // Starts at 1 to leave out this method's own frame. Each frame goes on its own
                // tab-indented CRLF-terminated line.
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

        // hashCodeKey and traceback stay null when only the tenant bit is set.
        return new QueryTracebackData(className, hashCodeKey, sqlComment.toString(), traceback);
    }

    /**
     * This method can be used to globally disable a query limit.
     *
     * @param queryLimitEnabled
     */
    public static void setEnabledQueryLimit(boolean queryLimitEnabled) {
        // Applies to every thread and to every query built after the call, including paging and
        // COUNT limits.
        PersistentPeer.queryLimitEnabled = queryLimitEnabled;
    }

    /**
     * This method returns whether or not query limit enabled globally or not.
     */
    public static boolean isQueryLimitEnabled() {
        // Read through canUseQueryLimit together with the dialect's paging support.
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
        // Integer and Long keys both go to the Number-based implementation.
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
        // Same path as the Integer overload. The key is bound using the type of the primary key
        // column, not the Java type passed in.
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

        // Builds "SELECT columns FROM table WHERE pk = ?" plus any filter from the table's
        // criteria processor, then copies the single matching row into obj's own property map. The
        // same obj is changed and returned.
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = obj.getSchemaTable();
        Map<String, Object> properties = obj.getProperties();
        SchemaColumn<?>[] sColumns = schemaTable.getSchemaColumns();
        String table = dbInstance.getDatabaseIdentifier(schemaTable.getTableName());
        SchemaColumn<?> primaryKeyColumn = getPrimaryKeySchemaColumn(sColumns);

        // The traceback is keyed by the logical table name, while the FROM clause uses the
        // database identifier computed above.
        QueryTracebackData queryContext = getQueryTraceback(schemaTable.getTableName(), session.getTenantInfo() );

        // Without a primary key column, no query is built and a SQLException is thrown.
        if (primaryKeyColumn != null) {
            // The key goes into the property map first. The bind below reads it back from the map,
            // and the key is skipped when the row is copied, so this is the only place it is set
            // for regular objects.
            properties.put(primaryKeyColumn.getName(), primaryKeyID);

            StringBuilder sql = new StringBuilder(128);
            List<String> columnNames;

            sql.append("SELECT ");
            sql.append(queryContext.getSQLComment());
           
            boolean first;
            List<String> columns = null;
            // View objects select only the properties they support, in schema column order. A
            // non-null columns list also marks the view path for the row-copy loop below.
            if (obj instanceof PersistentViewObject) {

                first = true;
                columns = Arrays.asList(((PersistentViewObject)obj).getPropertiesSupported());

                for (SchemaColumn<?> sc : sColumns) {
                    // collect columns supported by view
                    if (columns.contains(sc.getName())) {
                        // This flag-based separator puts ", " before every selected column except
                        // the first.
                        if (!first)
                            sql.append(", ");
                        else
                            first = false;

                        sql.append(dbInstance.sqlIdentifier(sc.getName()));
                    }
                }
            }
            else {

                // Regular objects select every schema column, including the primary key, in schema
                // order.
                columnNames = Arrays.asList(columnsFromSchemaColumns(sColumns));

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
            // Only the first primary key column becomes part of the WHERE clause.
            for (SchemaColumn<?> sc : sColumns) {
                if (sc.isPrimaryKey()) {
                    sql.append(dbInstance.sqlIdentifier(sc.getName()));
                    sql.append(" = ").append('?');
                    break;
                }
            }

            // A fresh empty Criteria is passed so a registered processor can add its filter. The
            // filter's Where is ANDed after the key test.
            Criteria filterCriteria = applyCriteriaProcessor( schemaTable.getTableName(), new Criteria() );

            Where where = filterCriteria.getWhere();
            if (where != null) {
                sql.append(" AND ");
                // whereToSQL returns the condition without the WHERE keyword, and null means no
                // same-table subselect handling is needed.
                sql.append(whereToSQL(dbInstance, where, null));
            }

            if (log.isDebugEnabled()) {
               log.debug("retrieveByPK" + " - " + sql.toString());
            }
            
            try( PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, sql.toString(), queryContext) )
            {
                // Parameter 1 is always the key, and the processor filter's parameters start at 2.
                // This matches the order of the placeholders in the text.
                dbInstance.setPropertyForPreparedStatement(primaryKeyColumn.getType(), ps, 1, properties.get(primaryKeyColumn.getName()), primaryKeyColumn.getTrimOption());

                setParametersWithValidation( dbInstance, where, ps, 2 );

                try( ResultSet rs = ps.executeQuery() ) {
                    if (rs.next()) {
                        // In the regular path, columnIndex advances for the primary key too,
                        // because that column was selected. For columns (ID, Name, Size), Name is
                        // read at 2 and Size at 3, and ID at 1 is skipped.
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
                                    // In the view path, the index advances only for supported
                                    // columns, which matches the shorter select list built above.
                                    Object value = dbInstance.getPropertyFromResultSet(schemaTable.getTableName(), sc, rs, columnIndex);
                                    properties.put(sc.getName(), value);

                                    columnIndex++;
                                }
                            }
                        }
                    }
                    else {
                        // No row at all raises ObjectNotFoundSQLException.
                        throw new ObjectNotFoundSQLException("Object not found.");
                    }

                    // there should only be one result
                    if (rs.next()) {
                        // A second matching row raises the same exception, so a lookup that does
                        // not resolve to exactly one row never returns data.
                        throw new ObjectNotFoundSQLException("Object not found.");
                    }
                }
            }
        }
        else {
            throw new SQLException(
                "Attempt to retrieve object that has no primary key.");
        }

        // Runs only after a successful read. PersistentObject instances are marked as no longer
        // new, and post-load transforms run.
        postSelectActions(obj, session);

        return obj;
    }

    /**
     * This method is used to lock a table.
     */
    public static void doLockTable(String tableName, boolean exclusiveLock, IDBSession session)
    throws SQLException {
        // The DBInstance writes the dialect's lock statement for the table. A null or empty result
        // means nothing is executed.
        String sql =
            session.getPersistenceInstance().getDBInstance()
                .lockTableStatementForSchemaTable(
                        tableName,
                        exclusiveLock,
                        session.getConnection());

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

        // Defaults to no row locking and no table lock, with the table's criteria processor
        // applied.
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

        // Same defaults as doSelect, but the criteria reach the query exactly as given.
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
        // where.criteria() wraps the condition in a new Criteria, so no ordering, paging or joins
        // apply.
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
        // Changes the isolation level of the session's own connection before the locking select.
        // This method does not restore it.
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();

        // Must run before the select so the lock reads under the new isolation level.
        dbInstance.setTransactionIsolationForUpdate(session.getConnection());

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
        // Wraps the class in a PersistentObjectFactory so both overload families share the
        // factory-based implementation.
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
        // Passes withCriteriaProcessor=false, which is the only difference from the matching
        // doSelect overload.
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
        // Factory-based entry with the criteria processor turned on.
        return doSelect( pof, criteriaParameter, forUpdate, lockTable, true, session );
    }

	
	/**
	 * Chooses the select-list form and the trailing clauses in getSelectQuery. COUNT, SUM, MAX and
	 * MIN produce aggregates, NORMAL enables LIMIT/OFFSET or max-rows limits, and the two
	 * FORUPDATE kinds add lock hints and the FOR UPDATE suffix. FULLLOCK asks the dialect for a
	 * table-wide hint.
	 */
	enum QueryType {
		NORMAL,
		COUNT,
		SUM,
		MAX,
		MIN,
		FORUPDATE,
		FORUPDATE_FULLLOCK
	}
	
	/**
	 * Core select. A prototype instance supplies the schema, criteria are processed and checked,
	 * preWhere rewrites large IN lists, the SQL is built and bound, and rows are read into new
	 * instances with join sub-objects and aggregate columns. Criteria totals are then computed and
	 * postWhere undoes the rewrite. The Criteria is changed along the way: total, unbounded total
	 * and, for views, the populate set.
	 */
	private static <T extends PersistentReadableObject<?>> List<T> doSelect(IPersistentObjectFactory<T> pof, Criteria criteriaParameter, boolean forUpdate, boolean fullTableLock, boolean withCriteriaProcessor, IDBSession session) throws SQLException {
		T object;
		List<T> list = new ArrayList<T>();
		// The prototype is used for its schema and is passed to doCount for totals. Each row later
		// gets a fresh instance.
		object = pof.newInstance();
		SchemaTable schemaTable = object.getSchemaTable();
		SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
		DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
		String tableName = schemaTable.getTableName();
		// From here on, criteria may be a different object from criteriaParameter, and all totals
		// are written to the object the processor returned.
		Criteria criteria = withCriteriaProcessor ? applyCriteriaProcessor(schemaTable.getTableName(), criteriaParameter) : criteriaParameter;
		if (object instanceof PersistentViewObject) {
			// For queries against views for example, we want to default the propertiesToPopulate to the Views supported properties.
			PersistentViewObject pv = (PersistentViewObject)object;
			// The supported properties are added to the Criteria itself, so running a second view
			// select with the same Criteria fails this check.
			if (criteria.getPropertiesToPopulate() != null) { // should be null in this case
				throw new SQLException("PersistentViewObject must not use the properties to populate feature.");
			}
			criteria.addPropertiesToPopulate(pv.getPropertiesSupported());
		}
		// Paging without ORDER BY is rejected before any SQL runs.
		if (criteria.isUsingLimitAndOffset()) {
			if (criteria.getOrderBy() == null) {
				throw new SQLException("Paging requires an order by");
			}
		}
		HashSet<String> populate = criteria.getPropertiesToPopulate();
		boolean isPersistentObject = object instanceof PersistentObject;
		boolean usingJoins = usingJoins(criteria);
		
		// Must run before the text is built, because it can switch a Where from MULTIPLEVALUES to
		// SUBSELECT mode, which changes both the SQL and the parameter count.
		preWhere(criteria.getWhere(), session);
		
		QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo()); 
		// forUpdate=false gives NORMAL whatever fullTableLock is set to.
		QueryType queryType = forUpdate ?  (fullTableLock ? QueryType.FORUPDATE_FULLLOCK : QueryType.FORUPDATE) : QueryType.NORMAL;
		// All schema column names are passed, and getSelectQuery drops those outside the populate
		// set. The same filter decides the maps built below, so result positions line up.
		String query = getSelectQuery(dbInstance, tableName, columnsFromSchemaColumns(columns), usingJoins, criteria, queryType, tracebackData);
		if (log.isDebugEnabled()) {
			log.debug("doSelect - JDBC query is\n\t"+ query);
		}
		
		// A scroll-insensitive cursor is needed when paging, because absolute() and last() are
		// called when the database cannot limit rows in SQL.
		int resultSetType = criteria.isUsingLimitAndOffset() ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
			try (PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, resultSetType, ResultSet.CONCUR_READ_ONLY)) {
				// Starts at parameter 1. The binding order inside mirrors the placeholder order
				// written by getSelectQuery.
				setParametersWithValidation(dbInstance, criteria, queryType, ps, 1);
				if (criteria.getMaxRows() > 0) {
					// The unbounded total is counted before setMaxRows caps the statement. ORDER
					// BY is removed for the count and restored right after.
					if (criteria.isCalculateUnboundedTotal()) {
						// count the matching rows without ordering
						OrderBy orderBy = criteria.getOrderBy();
						criteria.setOrderBy(null);
						criteria.setUnboundedTotal(doCount(object, criteria, session));
						criteria.setOrderBy(orderBy);
					}
					// Also caps the rows the driver returns, on top of any LIMIT clause written
					// into the SQL.
					ps.setMaxRows(criteria.getMaxRows());
				}
				try (ResultSet rs = ps.executeQuery()) {
					if (rs != null) {
						int numRows = 0;
						// When paging is done on the client, the cursor is moved to row offset, so
						// the first next() reads row offset+1. With offset 20, absolute(20) places
						// the next read on row 21.
						if (!canUseQueryLimit(dbInstance) && criteria.isUsingLimitAndOffset()) {
							if (criteria.getOffset() > 0) {
								rs.absolute(criteria.getOffset()); // advance to start at the correct row
							}
						}
						Types.Type[] typeMap;
						String[] nameMap;
						boolean[] allowNullsMap;
						boolean[] autoIncrementsMap;
						{
							// The arrays are sized for every schema column but filled only for
							// populated ones, so only the first resultColumns entries are valid.
							int totalColumns = columns.length;
							typeMap = new Types.Type[totalColumns];
							nameMap = new String[totalColumns];
							allowNullsMap = new boolean[totalColumns];
							autoIncrementsMap = new boolean[totalColumns];
						}
						int index = 0;
						for (SchemaColumn<?> column : columns) {
							// Same populate filter as the select list, so nameMap[i] is result
							// column i+1.
							if (populate == null || populate.contains(column.getName())) {
								typeMap[index] = column.getType();
								nameMap[index] = column.getName();
								allowNullsMap[index] = column.isAllowNull();
								autoIncrementsMap[index] = column.isAutoIncrement();
								index++;
							}
						}
						int resultColumns = index;
						final int maxRowsToRead;
						// Page size when paging with a positive limit, otherwise maxRows,
						// otherwise effectively unlimited.
						if (criteria.isUsingLimitAndOffset() && criteria.getLimit() > 0) {
							maxRowsToRead = criteria.getLimit();
						} else if (criteria.getMaxRows() > 0) {
							maxRowsToRead = criteria.getMaxRows();
						} else {
							maxRowsToRead = Integer.MAX_VALUE - 1;
						}
						// The loop can read one row past the cap. numRows and the total are
						// updated before the break, so a page of 10 with an 11th row available
						// ends with 10 objects and numRows of 11.
						while (rs.next()) {
							numRows++;
							if (criteria.isUsingLimitAndOffset()) { 
								// When paging, getRow gives the absolute row position including
								// the offset.
								criteria.setTotal(rs.getRow());
							} else {
								criteria.setTotal(numRows);
							}
							if (numRows > maxRowsToRead) {
								break;
							}
							try {
								// Every row gets its own instance and its own property map, so the
								// objects in the list share no state.
								object = pof.newInstance();
								Map<String, Object> properties = new HashMap<String, Object>();
								object.setProperties(properties);
								for (int i = 0; i < resultColumns; i++) {
									properties.put(nameMap[i], dbInstance.getPropertyFromResultSet(tableName, typeMap[i], rs, i+1, allowNullsMap[i], autoIncrementsMap[i]));
								}
								// Join and aggregate columns follow the main table columns in the
								// select list, so reading continues just after the last main
								// column.
								int resultIndex = resultColumns+1;
								if (usingJoins) {
									// populate sub objects
									for (Joins.Join j : criteria.getJoins().getJoins()) {
										// Same test as getSelectQuery, so only joins that wrote
										// columns are read here.
										if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType()) || j.getPropertiesToPopulate() != null) {
											Set<String> propertiesToPopulate = j.getPropertiesToPopulate();
											@SuppressWarnings({ "unchecked", "rawtypes" })
											PersistentReadableObject<?> subObject = ((Class<? extends PersistentReadableObject>)j.getClassToJoin()).newInstance();
											Map<String, Object> subProperties = subObject.getProperties();
											SchemaColumn<?> subObjectPrimaryKeySchemaColumn = getPrimaryKeySchemaColumn(subObject.getSchemaTable().getSchemaColumns());
											// Finds the sub-object's key by the alias
											// getSelectQuery stored on the join. A null key, as
											// from an outer join with no match, means no
											// sub-object is attached.
											boolean populated = dbInstance.getPropertyFromResultSet(j.getTable(), subObjectPrimaryKeySchemaColumn, rs, rs.findColumn(j.getDbAlias(subObjectPrimaryKeySchemaColumn.getName()))) != null;
											for (SchemaColumn<?> column : j.getSchemaColumns()) {
												if (propertiesToPopulate == null || propertiesToPopulate.contains(column.getName())) {
													if (populated) {
														subProperties.put(column.getName(), dbInstance.getPropertyFromResultSet(j.getTable(),column, rs, resultIndex));
													}
													// The position moves on even when the sub-object is
													// absent, keeping later columns aligned.
													resultIndex++;
												}
											}
											if (populated) {
												postSelectActions(subObject, session);
												// The sub-object is stored in the parent's
												// properties under the join table name.
												object.getProperties().put(j.getTable(), subObject);
											}
										}
									}
								}
	
								// since we can sum through joins we can add an additional sum value result
								if (criteria.isWithSum()) {
									// SUM, SUMCOUNT and COUNT are read in the order getSelectQuery
									// wrote them. The keys match the values of the SUM, SUMCOUNT
									// and COUNT_RESULT_COL constants.
									properties.put("SUM", dbInstance.getPropertyFromResultSet(tableName,Types.BIGINT, rs, resultIndex++, false, false));
									if (criteria.isWithSumCount()) {
										properties.put("SUMCOUNT", dbInstance.getPropertyFromResultSet(tableName,Types.BIGINT, rs, resultIndex++, false, false));
									}
								}
								// since we can count through joins we can add an additional count value result
								if (criteria.isWithCount()) {
									properties.put("COUNT", dbInstance.getPropertyFromResultSet(tableName,Types.BIGINT, rs, resultIndex++, false, false));
								}
								postSelectActions(object, session);
								list.add(object);
							} catch (Exception ex) {
								// Any failure while building objects, including reflection errors
								// on join classes, comes out as a SQLException carrying the cause.
								throw (SQLException) new SQLException("Unable to find object to populate").initCause(ex);
							}
						}
						if (criteria.isUsingLimitAndOffset()) {
							// Rows read plus the offset skipped. This may include the extra row
							// read past the cap.
							int totalNumRows = numRows + criteria.getOffset();
							// A short page means the end was reached. With offset 40, page size 20
							// and 7 rows read, the total is 47.
							if (numRows < maxRowsToRead) {
								// we are less than one page from the end
								criteria.setTotal(totalNumRows);
							} else {
								// When the max-rows cap is reached, the total is reported as the
								// capped count without counting any further.
								if (criteria.getMaxRows() > 0 && totalNumRows >= criteria.getMaxRows()) {
									criteria.setTotal(totalNumRows);
								} else {
									// we may have paged beyond the end so we need to determine the
									// total number of rows
									if (!canUseQueryLimit(dbInstance)) {
										// if we can't use LIMIT OFFSET we advance the cursor to the last row
										// to find out how many rows we paged over
										rs.last();
										// On the client-paging path the cursor is scrollable, so
										// moving to the last row gives the full row count.
										criteria.setTotal(rs.getRow());
									} else {
										// we can use LIMIT OFFSET, so we execute a count without the ordering
										if (criteria.getMaxRows() > 0) {
											if (criteria.isCalculateUnboundedTotal()) {
												// Reuses the unbounded count taken before the query
												// and caps it at maxRows, so no second COUNT runs.
												criteria.setTotal(Math.min(criteria.getMaxRows(), criteria.getUnboundedTotal()));
											} else {
												OrderBy orderBy = criteria.getOrderBy();
												int origMaxRows = criteria.getMaxRowsForCount();
												// Runs a COUNT limited to maxRows through
												// maxRowsForCount, without ordering, and restores
												// both settings afterwards.
												criteria.setOrderBy(null).setMaxRowsForCount(criteria.getMaxRows());
												criteria.setTotal(doCount(object, criteria, session));
												criteria.setOrderBy(orderBy).setMaxRowsForCount(origMaxRows);
											}
										} else {
											OrderBy orderBy = criteria.getOrderBy();
											criteria.setOrderBy(null);
											// Full count without ordering, then the original ORDER
											// BY is put back.
											criteria.setTotal(doCount(object, criteria, session));
											criteria.setOrderBy(orderBy);
										}
									}
								}
							}
						}
						// With no max-rows cap, the unbounded total is just the total computed
						// above.
						if (criteria.getMaxRows() <= 0) {
							criteria.setUnboundedTotal(criteria.getTotal());
						}
					} 
				}
			} catch (SQLException x) {
				// Syntax errors are logged with the full SQL text, then every SQLException is
				// rethrown unchanged.
				if (dbInstance.isSyntaxErrorException(x)) {
					log.error("Syntax error : " + query);
				}
				throw x;
			}

		// Restores any IN lists turned into subselects by preWhere. This line is reached only on
		// success.
		postWhere(criteria.getWhere(), session.getConnection());
		return list;
	}

	/**
	 * Shared by retrieveByPK and doSelect for main objects and join sub-objects. It clears the new
	 * flag on PersistentObject instances and runs IPostLoadTransform hooks after the properties
	 * are filled.
	 */
	private static void postSelectActions(PersistentReadableObject<?> object, IDBSession session)	throws SQLException {
		if (object instanceof PersistentObject) {
			((PersistentObject)object).setNew(false);
		}
		if (object instanceof IPostLoadTransform) {
			((IPostLoadTransform)object).postLoadTransform(session);
		}
	}

	/**
	 * Creates an instance only to reach its SchemaTable.
	 */
	protected static <T extends PersistentReadableObject<?>> int doCount(Class<T> objectClass, Criteria criteria, IDBSession session)  throws SQLException {
		return doCount(new PersistentObjectFactory<T>(objectClass).newInstance(), criteria, session);
	}
	
	/**
	 * Uses the object only for its schema. No property values of the object affect the count.
	 */
	protected static <T extends PersistentReadableObject<?>> int doCount(T object, Criteria criteria, IDBSession session)  throws SQLException {
		return doCount(object.getSchemaTable(), criteria, session);
	}
	
	/**
	 * Builds "SELECT COUNT(*) FROM ..." with the processed criteria and their joins and where, and
	 * returns the first column. The count is also stored as the criteria total.
	 */
	protected static <T extends PersistentReadableObject> int doCount(SchemaTable schemaTable, Criteria criteriaParameter, IDBSession session) throws SQLException {
		int count = 0;
		SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
		DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
		// tableName is already the database identifier at this point, and it is used for both the
		// traceback key and the query builder.
		String tableName = dbInstance.getDatabaseIdentifier(schemaTable.getTableName());
		Criteria criteria = applyCriteriaProcessor(schemaTable.getTableName(), criteriaParameter);
		
		preWhere(criteria.getWhere(), session);
		
		boolean usingJoins = usingJoins(criteria);
		QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
		String query = getSelectQuery(dbInstance, tableName, columnsFromSchemaColumns(columns), usingJoins, criteria, QueryType.COUNT, tracebackData);
		if (log.isDebugEnabled()) {
			log.debug("doCount - "+ query);
		}
		try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
			setParametersWithValidation(dbInstance, criteria, QueryType.COUNT, ps, 1);
			try (ResultSet rs = ps.executeQuery()) {
				// No row gives 0.
				if (rs != null && rs.next()) {
					count = rs.getInt(1);
				}
			} catch (SQLException sqlException) {
				// Only the escape-character-length error falls back to
				// HardcodedQueryDoCountHelper. Any other error is rethrown.
				if (dbInstance.isEscapeCharacterMustBeOfLength1Exception(sqlException)) {
					count = new HardcodedQueryDoCountHelper().doCountUsingHardcodedQueryParameters(query, dbInstance, criteria, tableName, session);
				} else {
					throw sqlException;
				}
			}
		}
		// Written to the processed criteria, which may be a different object from
		// criteriaParameter.
		criteria.setTotal(count);

		postWhere(criteria.getWhere(), session.getConnection());
		return count;
	}

    /**
     * SUM over one column under the processed criteria. By JDBC rules getLong returns 0 for SQL
     * NULL, so a sum over no matching rows also yields 0.
     */
    public static <T> long doSum(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        long sum = 0;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.SUM, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doSum - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)){
	        setParametersWithValidation(dbInstance, criteria, QueryType.SUM, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                sum = rs.getLong(1);
	            }
	        }
        }
        // Resets the total so the aggregate call leaves no row count on the criteria.
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return sum;
    }

    /**
     * MIN as an int. When no row matches, MIN is SQL NULL and getInt returns 0, so an empty match
     * cannot be told apart from a true minimum of 0.
     */
    public static <T> int doMin(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        int min = 0;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.MIN, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doMin - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
	        setParametersWithValidation(dbInstance, criteria, QueryType.MIN, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                min = rs.getInt(1);
	            }
	        }
        }
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return min;
    }

    /**
     * Same as doMin, but reads the result with getLong for columns wider than int.
     */
    public static <T> long doLongMin(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        long min = 0L;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.MIN, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doMin - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
	        setParametersWithValidation(dbInstance, criteria, QueryType.MIN, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                min = rs.getLong(1);
	            }
	        }
        }
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return min;
    }

    /**
     * MAX as an int. No matching rows give 0, in the same way as doMin.
     */
    public static <T> int doMax(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        int max = 0;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.MAX, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doMax - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
	        setParametersWithValidation(dbInstance, criteria, QueryType.MAX, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                max = rs.getInt(1);
	            }
	        }
        }
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return max;
    }



    // General purpose
    // SELECT MAX(column) FROM table WHERE ...
    public static<T> long doLongMax( Criteria criteriaParameter, String tableName, String columnName,
                                   IDBSession session )
    throws SQLException {
        // Long version of doMax. The processor is applied before preWhere, so any conditions it
        // adds are also checked for temporary-table conversion.
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        preWhere(criteria.getWhere(), session);

        long max = 0;

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String select = getSelectQuery(dbInstance,
                                       tableName, new String[]{ columnName },
                                       usingJoins, criteria,
                                       QueryType.MAX,
                                       tracebackData);
        if ( log.isDebugEnabled() ) {
            log.debug("doMax - " + select);
        }

        int index = 1;

        try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, select, tracebackData)) {
            // The returned index is the next free parameter position. It is kept but not read
            // again.
            index = setParametersWithValidation(dbInstance, criteria, QueryType.MAX, p, index);

            try (ResultSet rs = p.executeQuery()) {
                if ( rs != null && rs. next() ) {
                    max = rs.getLong(1);
                }
            }
        }

        // Reset the total on the criteria after the query
        criteria.setTotal(0);
        postWhere(criteria.getWhere(), session.getConnection());

        return max;
    }

    // Update - Apply the processor to the new criteria and perform the appropriate operation:
    public static int doUpdate( String tableName,
                             Values values, Where whereParameter,
                             IDBSession session)
            throws SQLException {
        // A null or empty Values object returns 0 without running any SQL.
        if ( values == null ) {
            return 0;
        }
        // The Where is wrapped in a Criteria only so the table's processor can add conditions,
        // which limits which rows the update touches.
        Where where = applyCriteriaProcessor(tableName, new Criteria(whereParameter)).getWhere();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());

        ArrayList<Values.Value> v = values.getValues();
        if ( v.isEmpty() ) {
            return 0;
        }

        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // The DBInstance may narrow or reorder the values. The same list drives both the SET text
        // and the binding, so the placeholders and the bound values stay in step.
        List<Values.Value> valuesForUpdateStatement = dbInstance.valuesForUpdateStatement(v);

        preWhere(where, session);

        int result;
        StringBuilder query = new StringBuilder(256);
        query.append("UPDATE ");
        query.append(tracebackData.getSQLComment());
        query.append(dbInstance.sqlIdentifier(tableName));
        query.append(" SET ");
        boolean isQueryAppended = false;
        for (Values.Value value : valuesForUpdateStatement)
        {
            if ( isQueryAppended )
                query.append(", ");
            isQueryAppended = true;
            // Columns are qualified with their table only when the value names a table and the
            // dialect allows that in UPDATE.
            if ( value.getTable() != null && dbInstance.isTableNameAllowedInUpdate() )
            {
                query.append(dbInstance.sqlIdentifier(dbInstance.getDatabaseIdentifier(value.getTable())));
                query.append('.');
            }
            // The column name is appended as given, without passing through sqlIdentifier.
            query.append(value.getColumn());
            query.append(" = ?");
        }

        // Passing tableName lets appendSubSelectToQuery handle subselects that read the table
        // being updated.
        String whereSQL = whereToSQLStatement(dbInstance, where, tableName);
        if ( whereSQL.length() > 0 )
        {
            query.append(' ');
            query.append(whereSQL);
        }

        String queryText = query.toString();
        if ( log.isDebugEnabled() ) {
            log.debug("doUpdate - " + queryText);
        }
        int index = 1;

        try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, queryText, tracebackData)) {

            queryText = null;
            for (Values.Value value : valuesForUpdateStatement)
            {
                // SET values take positions 1..n, and the where parameters follow from n+1.
                dbInstance.setPropertyForPreparedStatement( value.getType(), p, index, value.getValue(), null );
                index++;
            }

            index = setParametersWithValidation(dbInstance, where, p, index);

            result = p.executeUpdate();
        }

        // The object cache for the table is cleared after each update, whatever the row count.
        PersistentObjectCache.invalidate(tableName, session);

        postWhere(where, session.getConnection());

        return result;
    }

    public static void doDelete( String tableName,
                                 Where where,
                                 IDBSession session)
            throws SQLException {
        // Null hints mean no table hints are added.
        doDelete( tableName, where, null, session );
    }

    /**
     * Deletes with an optional Where. A null Where writes no WHERE clause, so every row of the
     * table is deleted. The criteria processor is not applied on this path.
     */
    public static void doDelete( String tableName,
                                 Where where, List<QueryHint> hints,
                                 IDBSession session )
    throws SQLException {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());

        preWhere(where, session);
        StringBuilder query = new StringBuilder(256);
        query.append("DELETE FROM ");
        query.append(tracebackData.getSQLComment());
        query.append(dbInstance.sqlIdentifier(tableName));
        // The dialect appends any hints directly after the table name.
        dbInstance.appendPostTableHints(query, hints);

        if ( where != null ) {
            String whereSQL = whereToSQLStatement(dbInstance, where, tableName);
            if ( whereSQL.length()>0 ) query.append(' ');
            query.append( whereSQL );
        }

        String queryText = query.toString();
        if ( log.isDebugEnabled() ) {
            log.debug("doDelete - " + queryText);
        }
        int index = 1;

        try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, queryText, tracebackData)) {
            queryText = null;
            index = setParametersWithValidation(dbInstance, where, p, index);

            p.execute();
        }

        PersistentObjectCache.invalidate(tableName, session);
        postWhere(where, session.getConnection());
    }

    /**
     * Deletes one row by the object's primary key value. With no primary key column, nothing runs
     * and the cache is left as it is.
     */
    protected static void doDelete( PersistentObject<?> object,
                                    IDBSession session)
            throws SQLException {

        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = object.getSchemaTable();
        Map<String, Object> properties = object.getProperties();
        SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
        String tableName = schemaTable.getTableName();
        SchemaColumn<?> primaryKeyColumn = getPrimaryKeySchemaColumn(columns);
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());

        if (  primaryKeyColumn != null ) {
            StringBuilder query = new StringBuilder(256);
            query.append("DELETE FROM ");
            query.append(tracebackData.getSQLComment());
            query.append(dbInstance.sqlIdentifier(tableName));
            query.append(" WHERE ");
            query.append(dbInstance.sqlIdentifier(primaryKeyColumn.getName()));
            query.append(" = ");
            query.append('?');
            String queryText = query.toString();

            if ( log.isDebugEnabled() ) {
                log.debug("doDelete - " + queryText);
            }
            int index = 1;

            try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, queryText, tracebackData)){
                queryText = null;

                dbInstance.setPropertyForPreparedStatement( primaryKeyColumn.getType(),
                        p, index, properties.get(primaryKeyColumn.getName()), primaryKeyColumn.getTrimOption());

                p.execute();
            }
            PersistentObjectCache.invalidate(tableName, session);
        }
    }

    // Requires a primary key
    protected static <T extends IDBSession> int doUpdate( PersistentObject<T> object,
                                                         IDBSession session)
            throws SQLException {
        // Single-object update that also clears the table cache.
        return doUpdatePrivate( object, session, true );
    }

    /**
     * Updates each object with its own statement and clears the cache once at the end. The table
     * name comes from the first element, so all elements are expected to share one table.
     */
    protected static <T extends IDBSession> int doUpdate(  List<? extends PersistentObject<?>> list,
                                                         IDBSession session )
    throws SQLException {
        if ( list.isEmpty() ) return 0;
        String tableName = list.get(0).getSchemaTable().getTableName();

        int rowsUpdated = 0;
        for ( PersistentObject<?> po : list ) {
            rowsUpdated+= doUpdatePrivate(po, session, false );
        }
        PersistentObjectCache.invalidate(tableName, session);
        return rowsUpdated;
    }

    // Updates the modified columns of a persistent object, keyed by its primary key

    private static <T extends IDBSession> int doUpdatePrivate( PersistentObject<T> object,
                                                               IDBSession session,
                                                               boolean invalidateCache)
            throws SQLException {
        // Updates only the object's modified non-key columns, keyed by its primary key, with any
        // processor filter ANDed on. Returns the affected row count, or 0 when there is no key or
        // nothing was modified.
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = object.getSchemaTable();
        Map<String, Object> properties = object.getProperties();
        SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
        List<SchemaColumn> columnsForUpdateStatement = dbInstance.schemaColumnsForUpdateStatement(columns);
        String tableName = schemaTable.getTableName();
        SchemaColumn<?> primaryKeyColumn = getPrimaryKeySchemaColumn(columns);
        Set<String> propertiesModified = object.getPropertiesModified();

        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());

        if (  primaryKeyColumn != null  &&  propertiesModified.size()>0 ) {
            StringBuilder query = new StringBuilder(256);
            query.append("UPDATE ");
            query.append(tracebackData.getSQLComment());
            query.append(dbInstance.sqlIdentifier(tableName));
            query.append(" SET ");

            boolean printedOne = false;
            // The SET text and the bind loop below walk the same list with the same test. If Name
            // and Size are modified, the SQL is "Name = ?, Size = ?", the values go to 1 and 2,
            // and the key goes to 3.
            for (SchemaColumn<?> column : columnsForUpdateStatement) {
                if ( !column.isPrimaryKey() && propertiesModified.contains(column.getName()) ) {
                    if ( printedOne ) query.append(", ");
                    query.append(dbInstance.sqlIdentifier(column.getName()));
                    query.append(" = ?");
                    printedOne = true;
                }
            }

            // The modified set may hold only the key or columns the dialect left out of updates.
            // In that case no SQL runs and 0 is returned.
            if ( !printedOne ) {
                return 0;
            }
            query.append(" WHERE ");

            // Write out the primary key last
            for (SchemaColumn<?> column : columns) {
                if ( column.isPrimaryKey() ) {
                    query.append(dbInstance.sqlIdentifier(column.getName()));
                    query.append(" = ");
                    query.append('?');
                    break;
                }
            }
            // The processor's filter keeps the update from touching a row that the processor would
            // hide from selects.
            Criteria criteria = new Criteria();
            criteria = applyCriteriaProcessor(schemaTable.getTableName(), criteria);
            Where where = criteria.getWhere();
            if ( where != null ) {
                query.append( " AND " );
                query.append( whereToSQL(dbInstance, where, null ) );
            }

            String queryText = query.toString();
            if ( log.isDebugEnabled() ) {
                log.debug("doUpdate - " + queryText);
            }
            int index = 1;
            int res;

            try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, queryText, tracebackData)) {
                queryText = null;
                for (SchemaColumn<?> column : columnsForUpdateStatement) {
                    if ( !column.isPrimaryKey() && propertiesModified.contains(column.getName()) ) {
                        dbInstance.setPropertyForPreparedStatement( column.getType(), p, index,
                                properties.get(column.getName()), column.getTrimOption());
                        index++;
                    }
                }
                dbInstance.setPropertyForPreparedStatement( primaryKeyColumn.getType(), p, index,
                        properties.get(primaryKeyColumn.getName()), primaryKeyColumn.getTrimOption());
                index++;

                // Filter parameters follow the key, matching the " AND ..." text.
                index = setParametersWithValidation(dbInstance, where, p, index);
                res = p.executeUpdate();

                // Modified flags are cleared only after executeUpdate has returned.
                object.resetModified();
            }

            if ( invalidateCache ) {
                PersistentObjectCache.invalidate(tableName, session);
            }

            return res;
        }
        else
        {
            return 0;
        }
    }

    // Cross-table insert based on unique constraints.  This method will check
    //  for an existing object with the same domain object params as the new object.  If
    //  one is found then it will return that value, otherwise a new object is saved.
    protected static PersistentObject<?> doUniqueBridgeInsert( PersistentObject<?> object, IDBSession session )
            throws SQLException {
        // Looks for an existing row whose foreign key columns all equal the object's, with nulls
        // matched by IS NULL. If one exists, that row is returned and nothing is inserted.
        // Otherwise the object is inserted and null is returned.
        if ( log.isDebugEnabled() ) log.debug("In doUniqueBridgeInsert()");

        PersistentObject<?> existingPersistentObject = null;
        SchemaColumn<?>[] columns = object.getSchemaTable().getSchemaColumns();

        Criteria crit= new Criteria();
        for (SchemaColumn column : columns) {
            String columnName = column.getName();
            Types.Type columnType = column.getType();
            // Columns whose type cannot appear in a WHERE clause are left out of the match.
            if (column.isForeignKey() && !Types.typeIsInvalidInWhere(columnType)) {
                Object value = object.getProperty(columnName);
                if (value == null) {
                    crit.where(Where.Connector.AND, column.isNull());
                } else {
                    crit.where(Where.Connector.AND, column.eq(value));
                }
            }
        }

        // One row is enough to decide whether a duplicate exists.
        crit.setMaxRows(1);
        List<? extends PersistentObject> pObjs = doSelect(object.getClass(), crit, session);
        if ( pObjs.size() > 0 ) {
            existingPersistentObject = pObjs.get(0);
        } else {
            doInsert(object, session);
        }
        return existingPersistentObject;
    }


    // Object-based unique insert
    //  This method will try to insert a new object into the database.  If it is
    //  detected that the object has a column that was labeled unique, then
    //  the code here will try to detect if a similarly named object already
    //  exists in the database.  If it does, it will append _x to the name,
    //  where x is the count value starting at _2 and continuing till
    //  a unique name can be found.

    protected static <T extends IDBSession> PersistentObject<T> doUniquelyNamedInsert( PersistentObject<T> object, boolean isNewObject, T session )
            throws SQLException {
        // Adjusts unique string columns first, then saves through the object, so the stored name
        // may differ from the one the caller set.
        if ( log.isDebugEnabled() ) log.debug("In doUniquelyNamedInsert()");

        updateUniqueNamesForObject( object, isNewObject, session );
        object.save(session);
        return object;
    }

    // Update all unique names to a unique entry
    protected static PersistentObject updateUniqueNamesForObject( PersistentObject<?> object, boolean isNewObject, IDBSession session )
    throws SQLException {
        // Counts rows that clash on the unique columns marked as allowing duplicates. If any
        // clash, every string-typed unique column gets a numbered variant. The object needs a
        // primary key column because its name is read without a null check.
        if ( log.isDebugEnabled() ) log.debug("In updateUniqueNamesForObject()");
        Criteria crit = new Criteria();

        // See if the object has a column marked unique
        List<SchemaColumn<?>> uniqueColumns = object.getUniqueColumns();
        SchemaColumn pkColumn = getPrimaryKeySchemaColumn(object.getSchemaTable().getSchemaColumns());
        String pkColumnName = pkColumn.getName();
        // Objects with no unique columns are returned unchanged without a query.
        if ( uniqueColumns.size()>0 ) {
            for ( SchemaColumn column : uniqueColumns ) {
                // Only columns marked as allowing duplicate values join the clash test. The
                // renaming below still covers every string-typed unique column.
                if ( !column.isUniqueValueCanBeDuplicated() ) {
                    continue;
                }

                String columnName = column.getName();
                Types.Type columnType = column.getType();
                Object value = object.getProperty(columnName);
                if ( value == null )
                {
                    if ( !Types.typeIsInvalidInWhere(columnType) )
                    {
                        crit.where(Where.Connector.AND, column.isNull());
                    }
                }
                else if ( !Types.typeIsInvalidInWhere(columnType) )
                {
                    if ( column.isCaseInsensitive() )
                        crit.where(Where.Connector.AND, column.where(Where.Operator.EQUAL_CASE_INSENSITIVE, object.getProperty(columnName)));
                    else
                        crit.where(Where.Connector.AND, column.eq(object.getProperty(columnName)));
                }
            }

            // If the primary key field is not null and the object is not new,
            //  then we will use this key to ensure that we exclude it from the check
            if ( object.getProperty(pkColumnName) != null && !isNewObject ) {
                // When updating an existing object, its own row is excluded so it does not clash
                // with itself.
                Where notPKID = pkColumn.where( Where.Operator.NOT_EQUAL, object.getProperty(pkColumnName) );
                crit.where(Where.Connector.AND, notPKID);
            }


            // Count the number of matching objects
            int numObjs = doCount( object.getClass(), crit, session );

            if ( numObjs>0 ) {
                // If the object's unique column is a string,
                //  then we need to search for a unique variant
                if ( uniqueColumns.size()>0 ) {
                    // Loop on all the unique columns
                    for ( SchemaColumn column : uniqueColumns ) {
                        // Each string unique column gets its own suffix search against the
                        // database.
                        if ( Types.typeIsStringType(column.getType()) ) {
                            String columnName = column.getName();
                            // Set the property to a unique variant of
                            //  the current property (append count if needed)
                            object.setProperty(columnName,
                                               getUniqueNameForObject( object, columnName, column, isNewObject, session ));
                        }
                    }
                }
            }
        }
        return object;
    }

    // Finds a unique variant of the field's value by appending _2, _3, ... until no other object matches it
    protected static String getUniqueNameForObject( PersistentObject<?> object, String fieldName, SchemaColumn column,
                                                    boolean isNewObject, IDBSession session )
    throws SQLException {
        // Grab the stored name
        String defaultName = object.getPropertyAsString(fieldName);

        // Tries the stored value first, then the value with "_2", "_3" and so on. Each attempt
        // replaces the previous suffix. If "Report" and "Report_2" are taken, the result is
        // "Report_3".
        String name = defaultName;
        boolean uniqueName = false;
        int postCount = 2;
        SchemaColumn pkColumn = getPrimaryKeySchemaColumn(object.getSchemaTable().getSchemaColumns());

        // If the default name already exists, then append a versioning number
        while ( !uniqueName ) {
            Criteria crit = new Criteria();

            // Create a where for the unique column
            crit.setWhere( new Where(object.getSchemaTable().getTableName(),
                                     column, Where.EQUAL, name) );

            // If the primary key field is not null and the object is not new,
            //  then we will use this key to ensure that we exclude it from the check
            if ( object.getProperty( pkColumn.getName() ) != null && !isNewObject ) {
                // For existing objects, the object's own row does not count as a clash.
                Where notPKID = new Where( pkColumn, Where.Operator.NOT_EQUAL,
                                           object.getProperty( pkColumn.getName() ) );
                crit.where(Where.Connector.AND, notPKID);
            }

            // The test uses plain EQUAL, without the case-insensitive operator used by
            // updateUniqueNamesForObject.
            if ( doCount(object.getClass(), crit, session) == 0 ) {
                // No match, name is unique
                uniqueName = true;
            }
            else {
                // There was a match, versionify the name
                name = defaultName + "_" + postCount;
            }
            // Advanced every round, so the next clash uses the next number.
            postCount++;
        }
        return name;
    }

    //
    //  Static method : getUniqueName()
    //    This method will take in a base name and  do a count query to
    //    see if the name is unique in the database.  If it is, the method
    //    will return the base name, on the other hand if the name is not unique
    //    then the method will try the name with a post-version,  i.e.
    //    _2, _3 and so on until it finds a unique name.  This method
    //    assumes the base_name is qualified to be used.

    protected static <T extends PersistentReadableObject<?>> String getUniqueName(Class<T> clazz, SchemaColumn<String> columnName, String defaultName, ITNSession session)
            throws SQLException {
        // Uses the column's name and delegates to the string overload.
        return getUniqueName(clazz, columnName.getName(), defaultName, session);
    }

    /**
     * Same suffix search as getUniqueNameForObject, but no row is excluded. Every row with the
     * name counts as a clash.
     */
    protected static <T extends PersistentReadableObject<?>> String getUniqueName(Class<T> clazz, String columnName, String defaultName, ITNSession session)
            throws SQLException {
        int postCount = 2;
        String name = defaultName;
        while ( true ) {
            Criteria crit = new Criteria().where(columnName, name);
            if ( doCount(clazz, crit, session) == 0 ) {
                break;
            }
            // Post-increment, so the first retry is "_2", the second "_3", and so on.
            name = defaultName + "_" + postCount++;
        }
        return name;
    }




    /**
     * Runs the insert given a savepoint name, where null means no savepoint.
     */
    @FunctionalInterface
    private interface InsertExecutor {
        void execute(String savepointName) throws SQLException;

    }

    /**
     * Handles a missing partition table and returns true if the insert should be tried again.
     */
    @FunctionalInterface
    private interface ExecutorWithConfirmation {
        boolean execute() throws SQLException;
    }

    /**
     * A statement action that may throw SQLException, for use in lambdas.
     */
    @FunctionalInterface
    private interface ExecutorWithException {
        void execute() throws SQLException;
    }

    /**
     * Inserts one object. The INSERT text covers the non-key insert columns and is bound from the
     * property map. It runs through executeInsertStatement so a missing partition table can be
     * handled, then the generated key is read back into the properties, the object is marked not
     * new and the table cache is cleared.
     */
    protected static void doInsert(PersistentObject<?> object, IDBSession session) throws SQLException
    {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = object.getSchemaTable();
        Map<String, Object> properties = object.getProperties();

        // The dialect chooses which columns take part in an INSERT. The column list and the
        // placeholder list below both come from it.
        List<SchemaColumn> columnsForInsertStatement = dbInstance.schemaColumnsForInsertStatement(schemaTable.getSchemaColumns());

        String tableName = schemaTable.getTableName();
        SchemaColumn<?> primaryKeySchemaColumn = PersistentPeer.getPrimaryKeySchemaColumn(schemaTable.getSchemaColumns());

        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        // A 1-based position within the insert column list, or 0 when no key is present. It tells
        // the driver which generated column to return.
        int primaryKeyColumnNumber = getPrimaryKeySchemaColumnNumber(columnsForInsertStatement); //just primary ID column

        //set table for partition
        if (dbInstance.supportsPartitioning() && schemaTable.isPartitionTable()) {
            tableName = getPartitionTableName(schemaTable, object, dbInstance);
        }

        StringBuilder buffer = new StringBuilder(512);
        // Here the traceback comment comes before INSERT, while SELECT statements put it after the
        // verb.
        buffer.append(tracebackData.getSQLComment());
        buffer.append("INSERT INTO ").append(dbInstance.sqlIdentifier(tableName));
        buffer.append(" (");
        boolean first = true;

        // The column loop and the placeholder loop skip the same key column. For (ID key, Name,
        // Created) the text is "(Name, Created) VALUES (?, ?)".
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
        first = true;
        Iterator<SchemaColumn> iter = columnsForInsertStatement.iterator();
        while(iter.hasNext())
        {
            SchemaColumn schemaColumn = iter.next();
            if(!schemaColumn.isPrimaryKey()) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append('?');
            }
        }
        buffer.append(')');

        String spName = null;
        String s = buffer.toString();

        // A savepoint is used only in a manual transaction on a partitioned table, where a failed
        // insert must not end the whole transaction.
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
            // With a key column, the statement is prepared to return generated keys. Otherwise the
            // plain session statement is used.
            try (PreparedStatement ps = primaryKeySchemaColumn == null
                    ? session.getPersistenceInstance().getPreparedStatement(session, s, tracebackData)
                    : session.getPersistenceInstance().getDBInstance().getPreparedStatementWithKeys(session.getConnection(), s, primaryKeyColumnNumber)) {
                s = null;

                int i = 1;

                for (SchemaColumn schemaColumn : columnsForInsertStatement)
                    if(!schemaColumn.isPrimaryKey()) {

                        // Values are bound in insert-column order, with i counting only non-key
                        // columns.
                        session.getPersistenceInstance().getDBInstance().setPropertyForPreparedStatement(schemaColumn.getType(), ps, i++, properties.get(schemaColumn.getName()),
                                schemaColumn.getTrimOption()
                        );
                    }

                // The insert runs inside the savepoint wrapper. A table-does-not-exist error on a
                // partitioned table goes to the partition handler, which may ask for a second
                // attempt.
                executeInsertStatement(
                sp -> executeInsertStatementImpl(ps::executeUpdate, sp, session),
                () -> PartitioningUtilities.handleNoPartitionForObject(object, session),
                    spName,
                    schemaTable, dbInstance, session);
                // if we have a autoincrement field then we need to retrieve the key from the db

                if(primaryKeySchemaColumn != null) {
                    try (ResultSet rs = ps.getGeneratedKeys();) {
                        if (rs != null) {
                            // Each returned key row overwrites the key property, so the last row
                            // wins. A single-row insert returns one.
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
            // The handler gets the object, the error and the fixed text "sqlLog". An IOException
            // from the handler is only logged, and the original SQLException is still thrown.
            if(sqlExceptionHandler != null){
                try {
                    sqlExceptionHandler.handleLogException(object, sqlEX, "sqlLog");
                }catch(IOException ex){
                    log.warn("Exception caught while writing to log files", ex);
                }
            }
            throw sqlEX;
        }

        // Reached only after a successful insert, so a failed insert leaves the object marked new.
        object.setNew(false);

        PersistentObjectCache.invalidate(tableName, session);
    }

    /**
     * All three conditions must hold: a manual transaction, dialect partition support and a
     * partitioned table.
     */
    private static boolean shouldUseSavepoint(IDBSession session, SchemaTable schemaTable, DBInstance dbInstance) throws SQLException
    {
        return !session.getConnection().getAutoCommit() && dbInstance.supportsPartitioning() && schemaTable.isPartitionTable();
    }

    /**
     * A partition lookup error is logged and the base table's identifier is used. The date may be
     * null if the object has no value in that column.
     */
    private static String getPartitionTableName(SchemaTable schemaTable, PersistentObject<?> object, DBInstance dbInstance) {
        Date date = object.getPropertyAsDate(schemaTable.getPartitioningCriteriaColumnName());
        try {
            return dbInstance.getPartitionInfo(schemaTable, date).getTableName();
        } catch (SQLException ex) {
            log.warn("Error determining partition name for " + schemaTable.getTableName() + " at " + date, ex);
            return dbInstance.getDatabaseIdentifier(schemaTable.getTableName());
        }
    }

    /**
     * When auto-commit is on and the dialect prefers batches without it, the whole batch runs in
     * one transaction. It commits on success, rolls back on failure, and turns auto-commit back on
     * either way. Otherwise the batch runs under the connection's current mode.
     */
    protected static void doBatchInsert(List<? extends PersistentObject<?>> list, IDBSession session) throws SQLException {
        Connection connection = session.getConnection();
        if (connection.getAutoCommit()) {
            if (session.getPersistenceInstance().getDBInstance().isMoreEfficientToRunBatchInsertWithAutoCommitOff()) {
                connection.setAutoCommit(false);
                try {
                    doBatchInsertImpl(list, session);
                } catch (SQLException e) {
                    connection.rollback();
                    connection.setAutoCommit(true);
                    throw e;
                }
                connection.commit();
                connection.setAutoCommit(true);
                if (list.size() > 0) {
                    // Clears the cache for the first element's table after the commit. The
                    // per-chunk inserts have already done so.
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
        // An empty list runs no SQL.
        if (list.size() <= 0) {
            return;
        }
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        SchemaTable schemaTable = list.get(0).getSchemaTable();
        dbInstance.schemaColumnsForInsertStatement(schemaTable.getSchemaColumns());

        //set table for partition
        if (dbInstance.supportsPartitioning() && schemaTable.isPartitionTable()) {
            // Groups objects by the partition their date falls in. A new PartitionInfo is fetched
            // only for a date no group found so far covers, so the number of lookups equals the
            // number of partitions hit.
            String partitioningColumn = schemaTable.getPartitioningCriteriaColumnName();
            Map<DBInstance.PartitionInfo, List<X>> partitionedObjects = new HashMap<>();

            for (X dbObj : list) {
                Date date = dbObj.getPropertyAsDate(partitioningColumn);
                boolean match = false;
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
                // Each group is inserted into its own partition table through a SchemaTable
                // renamed by asPartition.
                doBatchInsertImplNonPartitioned(entry.getValue(), schemaTable.asPartition(entry.getKey().getTableName()), session);
            }
        } else {
            doBatchInsertImplNonPartitioned(list, schemaTable, session);
        }
    }

    /**
     * Counts from 1 in list order and returns the position of the first key column, or 0 when
     * there is none.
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

    /**
     * Splits the list into chunks that fit the dialect's bind-parameter limit and inserts each
     * chunk as one statement or batch.
     */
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
        // The limit is read up front but used only when the dialect supports multi-row inserts and
        // has a limit.
        final int paramLimit = dbInstance.getBindParameterLimit();
        if (dbInstance.hasMultirowInsertSupport() && dbInstance.hasBindParameterLimit()) {
            // Parameters per row are the schema columns minus the key. With a limit of 2100 and 8
            // columns including a key, each row uses 7, so 400 rows need 2800 and are split into
            // chunks of 300 and 100.
            int insertedColumnCount = schemaTable.getSchemaColumns().length;
            boolean hasPk = PersistentPeer.getPrimaryKeySchemaColumn(schemaTable.getSchemaColumns()) != null;
            if (hasPk) {
                insertedColumnCount--;
            }

            if (list.size() * insertedColumnCount > paramLimit) {
                int maxRows = Math.floorDiv(paramLimit, insertedColumnCount);
                // Lists.partition returns consecutive views of the copied list, and the last chunk
                // may be shorter.
                return Lists.partition(new ArrayList<>(list), maxRows);
            }

        }

        List<List<PersistentObject<?>>> subLists = new ArrayList<>();
        // When no split is needed, the caller's list is returned as the only chunk.
        subLists.add((List<PersistentObject<?>>) list);

        return subLists;
    }

    /**
     * Builds one INSERT for a chunk. With multi-row support it writes one VALUES group per object.
     * Otherwise it writes a single group and adds one batch entry per object.
     */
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
            // The dialect folds the savepoint into the statement text itself, and a failure is
            // rolled back by name in executeBatchInsertStatementImpl.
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
            // With multi-row inserts, positions run on across objects, so with 3 values per row
            // the second object's first value is at 4. Without them, the index resets to 1 after
            // each addBatch.
            for (PersistentObject<?> object : list) {
                Map<String, Object> properties = object.getProperties();
                for(SchemaColumn schemaColumn : columnsForInsertStatement)
                    if(!schemaColumn.isPrimaryKey()) {
                        session.getPersistenceInstance().getDBInstance().setPropertyForPreparedStatement(schemaColumn.getType(), ps, i++, properties.get(schemaColumn.getName()),
                                schemaColumn.getTrimOption()
                        );
                    }
                if (!dbInstance.hasMultirowInsertSupport()) {
                    ps.addBatch();
                    i = 1;
                }
            }


            // Multi-row statements run with executeUpdate and single-row batches with
            // executeBatch. If a savepoint is named, a failure rolls back to it before the error
            // is thrown again.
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

    /**
     * On partitioned tables the insert is tried once. A table-does-not-exist error goes to the
     * handler, whose answer decides whether to try again. Any other error is thrown. On other
     * tables executeStatement stays true, so the single attempt happens at the end.
     */
    private static void executeInsertStatement(InsertExecutor insertExecutor, ExecutorWithConfirmation noPartitionHandler, String spName, SchemaTable schemaTable, DBInstance dbInstance, IDBSession session) throws SQLException {

        boolean executeStatement = true;

        // If the partition table doesn't exist yet, let the handler deal with it and
        // run the statement again if it says so.
        if (dbInstance.supportsPartitioning() && schemaTable.isPartitionTable()) {
            try {
                // Cleared before the first attempt, so a successful first insert is not run a
                // second time.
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

    /**
     * With a savepoint name, a savepoint is opened around the insert and committed after it
     * succeeds. What closing it does after a failure is up to ISavepoint.
     */
    private static void executeInsertStatementImpl(ExecutorWithException insertExecutor, String spName, IDBSession session) throws SQLException {
        if (spName != null) {
            try (ISavepoint sp = session.createSavepoint()) {
                insertExecutor.execute();
                sp.commit();
            }
        } else {
            insertExecutor.execute();
        }
    }

    /**
     * A failure rolls back to the named savepoint with a dialect statement, then the original
     * error is thrown.
     */
    private static void executeBatchInsertStatementImpl(ExecutorWithException insertExecutor, String spName, IDBSession session) throws SQLException {
        try {
            insertExecutor.execute();
        } catch (SQLException error) {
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
        // Runs the statements directly, with no notifications.
        doCreateTable(schemaTable, null, null, session);
    }

    /**
     * All table creation statements get stored in the passed in List object if one
     * is passed in.  Otherwise the statements are run.  If the List is passed in, the
     * caller is responsible for persisting the information.
     * @throws SQLException
     */
    public static void doCreateTable(SchemaTable schemaTable, List<String> sqlCommands, SchemaManager.SchemaManagerNotificationHandler notifHandler,  IDBSession session) throws SQLException {
        // The dialect produces the CREATE statements, which may include indexes and constraints,
        // for the tenant.
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        String queries[] = dbInstance.createTableStatementsForSchemaTable(schemaTable, session.getTenantInfo());

        // Temporary tables are rejected here and must go through doCreateTemporaryTable.
        if(schemaTable.isTemporary())
        {
            throw new IllegalArgumentException("Shouldn't do this.");
        }

        // A null statement array means the dialect has nothing to create.
        if(queries == null)
        {
            return;
        }

        // If the sql commands list was passed in the information is added to the list
        // and the caller is responsible for running the commands.  Otherwise
        // they get run.
        if(sqlCommands != null) {
            // In collect mode the statements are only appended, and the caller must run them.
            sqlCommands.addAll(Arrays.asList(queries));
        } else {
            runStatements(Arrays.asList(queries), dbInstance, notifHandler, dbInstance::logCreateTableWarning, session);
        }
    }

    /**
     * Makes sure a temporary table exists and starts empty when it survives commits. It checks a
     * cache first, then the database, and creates the table only when both say it is absent. The
     * table is cached when the dialect's temporary tables persist.
     */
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
                // The read-only flag is cleared for the DDL and not set back here.
                ddlConnection.setReadOnly(false);
            }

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
                            // Losing a creation race to another session is treated like finding
                            // the table already there, so its rows are cleared.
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

            // Only tables that keep rows across commits need emptying. Others start empty anyway.
            if (attemptCleanup && temporaryTable.isPreserveOnCommit()) {
                doCleaupTemporaryTable(temporaryTable, session);
            }

            if (dbInstance.temporaryTablesPersist()) {
                if (log.isDebugEnabled()) {
                    log.debug("Temporary table has been created and persists, will not check for it again: "
                            + temporaryTable.getTableName());
                }
                // Once cached, later calls skip the existence query for this tenant.
                TemporaryTableCache.add(temporaryTable, session.getTenantInfo());
            }
        } finally {
            if (dbInstance.implicitCommitOnDDLSQL()) {
                session.getPersistenceInstance().closeConnection(ddlConnection, session.getTenantInfo());
            }
        }


    }

    public static void doDropTable(SchemaTable schemaTable, IDBSession session) throws SQLException {
        // Runs the drop statements directly and reports warnings.
        doDropTable(schemaTable, null, null, session, false);
    }



    // /////////////////////////////////////////////////////////////////////////
    // TABLE CREATION & MANAGEMENT
    // /////////////////////////////////////////////////////////////////////////

    /** DROP TABLE */
    public static void doDropTable(final SchemaTable schemaTable,
                                   final List<String> sqlCommands,
                                   final SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                   final IDBSession session,
                                   final boolean ignoreWarnings)
    throws SQLException
    {
        // Runs or collects the dialect's DROP statements. Each one run is reported to the
        // notification handler as started and then done or failed, and the first failure stops the
        // rest.
        final DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        String[] queries = dbInstance.dropTableStatementForSchemaTable(schemaTable);

        if (sqlCommands != null)
        {
            sqlCommands.addAll(Arrays.asList(queries));
        }
        else
        {
            for (String query : queries)
            {
                if (log.isDebugEnabled()) log.debug("doDropTable\n" + query);

                doNotifStart(notifHandler, query, session.getTenantInfo().getID());
                try (final PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, query))
                {
                    p.execute();
                    doNotifEndOk(notifHandler, query, session.getTenantInfo().getID());

                    if (log.isWarnEnabled() && !ignoreWarnings)
                    {
                        SQLWarning w = p.getWarnings();
                        while (w != null)
                        {
                            // Warnings the dialect maps to INFO are not logged.
                            if (!Level.INFO.equals(dbInstance.sqlWarningToJavaLevel(w)))
                            {
                                log.warn("doDropTable - query was: " + query, w);
                            }
                            w = w.getNextWarning();
                        }
                    }
                }
                catch (SQLException e)
                {
                    doNotifEndError(notifHandler, query, session.getTenantInfo().getID(), e);
                    throw e;
                }
            }
        }

    }

    /**
     * Checks by the schema table's logical name.
     */
    public static boolean tableExists(final SchemaTable schemaTable, final IDBSession dbInstance, final boolean optimize)
    throws SQLException
    {
        return tableExists(schemaTable.getTableName(), dbInstance, optimize);
    }

    /**
     * Looks up the table in the session's database schema and compares names without case. With
     * optimize on Oracle, the data dictionary is queried directly instead of the metadata API.
     */
    public static boolean tableExists(final String tableName, final IDBSession session, final boolean optimize)
    throws SQLException
    {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();

        DatabaseMetaData dmd = session.getConnection().getMetaData();
        String schema = dbInstance.getSchemaNameForDatabaseMetadata(dmd);
        String dbTableName = dbInstance.getDatabaseIdentifier(tableName);

        String lookingFor = dbTableName.toLowerCase();

        if (optimize && dbInstance instanceof OracleInstance)
        {
            // On Oracle, query the data dictionary directly instead of the metadata API.
            String query = "SELECT NULL AS table_cat, o.owner AS table_schem, o.object_name AS table_name, " +
                    "o.object_type AS table_type, NULL AS remarks FROM all_objects o " +
                    "WHERE o.owner = ? AND o.object_name = ? AND o.object_type = 'TABLE'";

            try (PreparedStatement statement = session.getPersistenceInstance().getPreparedStatement(session, query))
            {
                dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 1, schema, null);
                // The dictionary stores unquoted names in upper case, so the name is bound in
                // upper case.
                dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 2,
                        dbTableName.toUpperCase(), null);
                try (ResultSet rs = statement.executeQuery())
                {
                    while (rs.next())
                    {
                        // Column 3 is the table name in both the dictionary query and getTables
                        // results.
                        if (rs.getString(3).toLowerCase().equals(lookingFor))
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        // The name pattern goes through the dialect's case fix so metadata lookups match how the
        // database stores names.
        try (ResultSet rs =
                dmd.getTables(
                        session.getPersistenceInstance().getDatabaseName(session.getTenantInfo()),
                        schema,
                        dbInstance.fixCaseForMetadataQuery(dbInstance.getDatabaseIdentifier(tableName)),
                        null))
        {
            while (rs.next())
            {
                if (rs.getString(3).toLowerCase().equals(lookingFor))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only temporary tables are accepted. Dialects that cannot check existence report false, which
     * makes doCreateTemporaryTable try to create the table.
     */
    public static boolean temporaryTableExists(final SchemaTable schemaTable,
                                               final IDBSession dbInstance)
    throws SQLException
    {
        if (!schemaTable.isTemporary())
        {
            throw new IllegalArgumentException("Temporary Table Existence called on a non-temp table.");
        }

        DBInstance db = dbInstance.getPersistenceInstance().getDBInstance();

        return db.canCheckForTemporaryTableExistence()
                ? db.temporaryTableExists(schemaTable, dbInstance)
                : false;
    }

    /**
     * Collects the ALTER statements for the object's table and runs them at once, with
     * notifications.
     */
    protected static IUpdateTableResults doUpdateTable(final PersistentObject<?> object,
                                                       final SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                                       final IDBSession session)
    throws SQLException
    {
        IUpdateTableResults updateTableResults = doUpdateTableGatherUpdateStatements(object, session);
        doUpdateTable(updateTableResults.sqlCommands(), notifHandler, session);
        return updateTableResults;
    }

    /**
     * Reads the table's current definition from metadata and asks the dialect for statements that
     * change it into the object's schema. Returns null and logs a warning when no columns could be
     * read.
     */
    protected static IUpdateTableResults doUpdateTableGatherUpdateStatements(final PersistentObject<?> object,
                                                                             final IDBSession session)
    throws SQLException
    {
        if (log.isDebugEnabled()) log.debug("Updating table: " + object.getSchemaTable().getTableName());

        IUpdateTableResults updateTableResults = null;

        SchemaTable desiredSchemaTable = object.getSchemaTable();

        DatabaseMetaData dmd = session.getConnection().getMetaData();
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();

        SchemaTable currentSchemaTable = getSchemaDefinitionFromDB(dmd, desiredSchemaTable, session);

        if (currentSchemaTable != null)
        {
            if (log.isTraceEnabled())
            {
                try {
                    log.trace("CurrentSchemaTable: " + currentSchemaTable.toStringSummary());
                    log.trace("DesiredSchemaTable: " + desiredSchemaTable.toStringSummary());
                } catch (Exception ex)
                {
                    log.trace("Could Not Display: " + currentSchemaTable.getTableName());
                }
            }

            updateTableResults =
                    dbInstance.alterTableStatementsForSchemaTable(currentSchemaTable, desiredSchemaTable, dmd, session);
        }
        else
        {
            log.warn("Could not retrieve data definition for table " + desiredSchemaTable.getTableName()
                        + "; skipping the update.");
        }
        return updateTableResults;
    }

    /**
     * Rebuilds a SchemaTable from JDBC metadata in four passes: columns, imported foreign keys,
     * primary keys, then indexes and unique constraints. Indexes not named in the desired schema
     * are recorded per column. Returns null when the table has no columns.
     */
    public static SchemaTable getSchemaDefinitionFromDB(final DatabaseMetaData dmd,
                                                        final SchemaTable desiredSchema,
                                                        final IDBSession session)
    throws SQLException
    {
        final DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        final SchemaColumn<?>[] desiredSchemaColumns = desiredSchema.getSchemaColumns();
        final SchemaIndex[] desiredSchemaIndices = desiredSchema.getAllSchemaIndices(dbInstance);
        final String tableName = dbInstance.getDatabaseIdentifier(desiredSchema.getTableName());
        final String schemaName = dbInstance.getSchemaNameForDatabaseMetadata(dmd);
        List<SchemaColumn<?>> schemaColumnList = new ArrayList<>();
        List<SchemaIndex> schemaIndexList = new ArrayList<>();
        Map<String, String> unrecognizedIndicesPerColumn = new HashMap<>();

        try (ResultSet rs =
                dmd.getColumns(
                        session.getPersistenceInstance().getDatabaseName(session.getTenantInfo()),
                        schemaName, 
                        dbInstance.fixCaseForMetadataQuery(tableName),
                        null))
        {
            while (rs.next())
            {
                // The dialect turns each metadata row into a SchemaColumn and uses the desired
                // columns as a reference.
                SchemaColumn<?> sc = dbInstance.schemaColumnFromMetadata(tableName, rs, desiredSchemaColumns);
                schemaColumnList.add(sc);

            }
        }

        try (ResultSet rs =
                dmd.getImportedKeys(session.getPersistenceInstance().getDatabaseName(session.getTenantInfo()),
                        schemaName,
                        dbInstance.fixCaseForMetadataQuery(tableName)))
        {
            while (rs.next())
            {
                // Standard getImportedKeys positions: 3 is the referenced table, 4 the referenced
                // column, 8 the local column, 11 the delete rule and 12 the constraint name.
                String columnName = rs.getString(8);
                String foreignKeyConstraintName = rs.getString(12);
                String fTableName = rs.getString(3);
                String fColumnName = rs.getString(4);
                SchemaColumn.Action onDelete = SchemaColumn.Action.fromDatabaseMetaData(rs.getInt(11));

                for (SchemaColumn<?> c : schemaColumnList)
                {
                    if (c.getName().equalsIgnoreCase(columnName))
                    {
                        c.foreignKey(fTableName, fColumnName, onDelete);
                        c.setForeignKeyConstraintName(foreignKeyConstraintName);
                        break;
                    }
                }
            }
        }

        try (ResultSet rs =
                dmd.getPrimaryKeys(session.getPersistenceInstance().getDatabaseName(session.getTenantInfo()),
                        schemaName, 
                        dbInstance.fixCaseForMetadataQuery(tableName)))
        {
            while (rs.next())
            {
                // Position 4 of getPrimaryKeys is the column name.
                String columnName = rs.getString(4);

                for (SchemaColumn<?> c : schemaColumnList)
                {
                    if (c.getName().equalsIgnoreCase(columnName))
                    {
                        c.setPrimaryKey(true);
                        // Every primary key column read from the database is also flagged
                        // auto-increment.
                        c.setAutoIncrement(true);
                        break;
                    }
                }
            }
        }

        // The result set may come from either branch, so it and the statement are closed by hand
        // in the finally block.
        ResultSet rs = null;

        // On Oracle, index info is read from the data dictionary directly so that
        // index names come back unmodified (used by indexNameMatchesDesiredUniqueIndex).
        PreparedStatement statement = null;
        try
        {

        if (dbInstance instanceof OracleInstance)
        {
            // The columns are aliased to match getIndexInfo positions: 4 non-unique, 6 index name,
            // 7 type (always 1 here), 9 column, 10 sort order, 13 filter. The loop below then
            // reads both sources the same way.
            String query = "SELECT null as table_cat, i.owner as table_schem, i.table_name, " +
                    "decode (i.uniqueness, 'UNIQUE', 0, 1) as non_unique, null as index_qualifier, i.index_name, " +
                    "1 as type, c.column_position as ordinal_position, c.column_name, null as asc_or_desc, " +
                    "i.distinct_keys as cardinality, i.leaf_blocks as pages, null as filter_condition " +
                    "FROM all_indexes i JOIN all_ind_columns c ON i.index_name = c.index_name " +
                    "WHERE i.table_name = ? AND i.owner = ? AND c.table_name = ? AND c.index_owner = ?  AND c.table_owner = ? " +
                    "ORDER BY non_unique, type, index_name, ordinal_position";

            statement = session.getPersistenceInstance().getPreparedStatement(session, query);
            dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 1,
                    tableName.toUpperCase(), null);
            dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 2, schemaName, null);
            dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 3,
                    tableName.toUpperCase(), null);
            dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 4, schemaName, null);
            dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 5, schemaName, null);

            rs = statement.executeQuery();
        }
        else
        {
            // unique=false asks for all indexes, and approximate=true allows cached statistics.
            rs =
                dmd.getIndexInfo(
                        session.getPersistenceInstance().getDatabaseName(session.getTenantInfo()),
                        schemaName,
                        dbInstance.fixCaseForMetadataQuery(tableName), false, true);
        }

        while (rs.next())
        {
            // Type 0 marks table statistics rows, which describe no index.
            if (rs.getShort(7) == 0) continue; //getShort(7) is tableIndexStatistic.  skip statistics.
            boolean nonUnique = rs.getBoolean(4);
            String indexName = rs.getString(6).toLowerCase();
            if (rs.wasNull()) continue; // skip statistics data
            // the column name is lowercased here;
            // keep the index name version with case intact.
            String rawIndexName = rs.getString(6);
            String columnName = rs.getString(9).toLowerCase();
            String sortOrder = rs.getString(10);
            // A missing sort order counts as ascending.
            final boolean indexAscending = sortOrder == null || sortOrder.equalsIgnoreCase("A");
            final String filterCondition = rs.getString(13);

            //This index is associated with an Oracle autogenerated index with an enforced
            // unique key.
            if (columnName.startsWith("sys_n")) 
            {
                // replace the generated column name with a placeholder
                columnName = "1";
            }

            // A unique index starts as a candidate single-column unique constraint.
            boolean createUniqueColumnConstraint = !nonUnique;
            if (desiredSchemaIndices != null)
            {
                boolean indexMatched = false;

                for (SchemaIndex desiredIndex : desiredSchemaIndices)
                {

                    if (dbInstance.indexNameMatchesDesiredUniqueIndex(indexName, desiredIndex))
                    {
                        indexMatched = true;

                        boolean bFound = false;
                        //if the index exists, add the column
                        while (!bFound)
                        {
                            for (SchemaIndex index : schemaIndexList)
                            {
                                if (indexName.equals(index.getIndexName()))
                                {
                                    bFound = true;
                                    index.addColumn(columnName, indexAscending);
                                    break;
                                }
                            }

                            //if the index has not been found, create it with the first column
                            if (!bFound)
                            {
                                schemaIndexList.add(new SchemaIndex( indexName,
                                        !nonUnique,
                                        SchemaIndex.noColumns, //no columns to start with
                                        false,
                                        filterCondition));
                            }

                            // In the case where there is a unique index that has more than one column,
                            if (desiredIndex.isUnique() && desiredIndex.getColumns().length > 1)
                            {
                                // these columns should not be considered to be unique,
                                // therefore, we should not mark these columns as unique
                                log.debug("Found a unique index " + desiredIndex.getIndexName() + " that is unique and multi-column, "
                                            + "not marking column " + columnName + " as unique.");

                                // A column in a multi-column unique index is not marked unique on
                                // its own.
                                createUniqueColumnConstraint = false;
                            }

                        }
                   }
                }
                if (!indexMatched)
                {
                    // Marks the index as being an unrecognized index for the specified column
                    // only if the column is in the desired schema table and not a primary or foreign key.
                    SchemaColumn<?> idxColumn = desiredSchema.get(columnName);
                    // Only plain columns of the desired schema count. Key columns are expected to
                    // have indexes the schema does not list.
                    if (idxColumn != null && !idxColumn.isPrimaryKey() && !idxColumn.isForeignKey())
                    {
                        log.debug("Found an index in the database not present in the SchemaTable. tablename=" + tableName + "; columnName=" + columnName + "; indexName=" + rawIndexName);
                        unrecognizedIndicesPerColumn.put(columnName.toLowerCase(), rawIndexName);
                    }
                }
            }

            // Marks the first column with a matching name as unique and records the constraint
            // name, unless it is a primary key.
            if (createUniqueColumnConstraint)
            {
                for (SchemaColumn<?> c : schemaColumnList)
                {
                    if (c.getName().equalsIgnoreCase(columnName))
                    {
                        if (!c.isPrimaryKey())
                        {

                            //embedded will record both 'index' and 'uniquekey' info:
                            // - index name is SQLxxxx
                            // - uniquekey constraint name is different.
                            c.uniqueKey();
                            if (dbInstance instanceof EmbeddedInstance)
                            {
                                //in Embedded, an SQLxxxx name is really a conglomeratename,
                                // need to translate to constraint name.
                                if (rawIndexName.startsWith("SQL")) 
                                {
                                    // Looks up the constraint that owns the conglomerate name. Any
                                    // failure is only logged, and the conglomerate name is kept.
                                    try (PreparedStatement s = session.getConnection().prepareStatement(
                                            "select constraintname from sys.SYSCONSTRAINTS where constraintid in "
                                                + "(select constraintid from sys.SYSKEYS "
                                                + "where conglomerateid in "
                                                + "(select conglomerateid from sys.SYSCONGLOMERATES "
                                                + "where conglomeratename = ?))"))
                                    {
                                        s.setString(1, rawIndexName);
                                        try (ResultSet qrs = s.executeQuery())
                                        {
                                            while (qrs.next())
                                            {
                                                String constraintName = qrs.getString(1);
                                                if (constraintName != null && constraintName.length() > 0)
                                                {
                                                    if (log.isDebugEnabled())
                                                    {
                                                        log.debug("Translated conglomeratename="
                                                                + rawIndexName
                                                                + " to constraintname="
                                                                + constraintName);
                                                    }
                                                    rawIndexName = constraintName;
                                                }
                                            }
                                        }
                                    } catch (Throwable t)
                                    {
                                        log.warn("Unable to look up the constraintname for " + c.getName()
                                                    + " on table: " + tableName, t);
                                    }
                                }
                            }
                            // Stores the raw index name, or its translated constraint name on the
                            // embedded database.
                            c.setUniqueConstraintName(rawIndexName);
                        }
                        break;
                    }
                }
            }
        }

        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            finally
            {
                if (statement != null)
                {
                    try { statement.close(); } catch (Throwable t)
                    {
                        log.warn("Unable to close statement", t);
                    }
                }
            }
        }

        // Only return a valid SchemaTable if there are 1+ columns
        if (schemaColumnList.size() > 0)
        {
            SchemaColumn<?>[] schemaColumns = new SchemaColumn[schemaColumnList.size()];
            int i = 0;
            for (SchemaColumn<?> c : schemaColumnList)
            {
                schemaColumns[i] = c;
                i++;
            }

            SchemaIndex[] schemaIndices = null;
            if (schemaIndexList.size() > 0)
            {
                schemaIndices = schemaIndexList.toArray(new SchemaIndex[schemaIndexList.size()]);
            }

            // The rebuilt table is named with the database identifier, not the logical name, and
            // is never marked temporary.
            SchemaTable schemaTable = new SchemaTable(tableName, schemaColumns, schemaIndices, false);
            // Unmatched index names are attached after construction, keyed by lower-cased column
            // name.
            unrecognizedIndicesPerColumn.forEach((column, index) -> schemaTable.addUnrecognizedIndexForColumn(column, index));
            return schemaTable;
        }
        else
        {
            log.warn("No columns returned for table " + tableName);
        }
        return null;
    }


	
	/**
	 * Picks the DBInstance for the tenant's database type and lets it turn the queued statements
	 * into the final ALTER list. That list runs on a new connection with DDL timeouts, and the
	 * first failure stops the rest.
	 */
	protected static void doDeferredTableUpdates(List<String> updateQueries, SchemaManager.SchemaManagerNotificationHandler notifHandler, IContext context) throws SQLException {
		log.info("Updating multiple tables using previously pre-defined list of statements");
		DBInstance dbInst = Persistence1Interface.getDBInstance(context.getTenantInfo().getDatabaseType());
		List<String> alterTableSqlStatements = dbInst.alterTableStatementsDeferredForSchema(updateQueries, context);
		if (!alterTableSqlStatements.isEmpty()) { 
			try (ITNConnection conn = context.beginConnection(new ConnectionParameters().withTimeoutType(ConnectionParameters.TimeoutType.DDL))) {
			    for (String updQuery : alterTableSqlStatements) {
			    	doNotifStart(notifHandler, updQuery, context.getTenantInfo().getID());
			    	log.info("doDeferredTableUpdates query:\n" + updQuery);
			    	try (Statement stmt = conn.getConnection().createStatement()) {
			    		// A plain Statement is used because the text is complete DDL with no
			    		// parameters.
			    		stmt.execute(updQuery);
		            	doNotifEndOk(notifHandler, updQuery, context.getTenantInfo().getID());
		            } catch (SQLException sqlex) {
			            log.error("doDeferredTableUpdates ERROR", sqlex);
		            	doNotifEndError(notifHandler, updQuery, context.getTenantInfo().getID(), sqlex);
			            throw sqlex;
			        }
			        log.info("doDeferredTableUpdates END");
			     }
			}
		}
	}
	
	/**
	 *  Update the database table using the passed UPDATE TABLE Queries.
	 *  
	 */
	protected static void doUpdateTable(List<String> updateQueries, SchemaManager.SchemaManagerNotificationHandler notifHandler, IDBSession session) throws SQLException {
		// Runs each statement on its own Statement. Warnings with SQLSTATE "02000" (no data) are
		// logged at debug, and other warnings at warn.
		for (String updQuery : updateQueries) {
			if (log.isDebugEnabled()) {
				log.debug("doUpdateTable\n" + updQuery);
			}
        	doNotifStart(notifHandler, updQuery, session.getTenantInfo().getID());
        	try (Statement stmt = session.getPersistenceInstance().getStatement(session.getConnection())){
		    	stmt.executeUpdate(updQuery);
		    	doNotifEndOk(notifHandler, updQuery, session.getTenantInfo().getID());
		    	SQLWarning warning = stmt.getWarnings();
		    	while (warning != null) {
		    		if ("02000".equals(warning.getSQLState())) {
		    			log.debug("doUpdateTable - warn 2000 generated, not warning, query was: " + updQuery, warning);
		    		} else {
		    			log.warn("doUpdateTable - query was: " + updQuery, warning);
		    		}
		    		warning = warning.getNextWarning();
		    	}
			} catch (SQLException sqlex) {
				if (log.isDebugEnabled()) {
					log.debug("doUpdateTable query failed: " + updQuery);
				}
				doNotifEndError(notifHandler, updQuery, session.getTenantInfo().getID(), sqlex);
				// The failing statement's text is put into the new exception's message, with the
				// driver error as its cause.
				throw new SQLException("doUpdateTable query failed: " + updQuery, sqlex);
			}
	    }
	}
	
	/**
	 * Executes any statement text without parameters or traceback comment.
	 */
	public static void doExecuteQuery(String query, IDBSession session) throws SQLException {
	  if (log.isDebugEnabled()) {
		log.debug("doExecuteQuery\n" + query);
	  }
	  try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query)) {
	      ps.execute();
	  }
	}
	
    /**
     * Fetching the connection first makes a broken session fail before the dialect's validation
     * query runs.
     */
    public static void doExecuteDBValidationQuery(IDBSession session) throws SQLException {
        // this checks if database connection is alive
        session.getConnection();
        doExecuteQuery(session.getPersistenceInstance().getDBInstance().getValidationQuery(), session);
    }


    /**
     * Imports each element named after the class. It parses the object and, unless it is a bridge
     * marked doNotLookForMatch, looks for a matching row. A match makes the object take the row's
     * id and rewrites references to the old id in the document. No match marks bridge elements
     * that reference the old id. The listener then decides whether the add or update operation
     * runs, so with no listener nothing is saved.
     */
    public static <T extends PersistentObject<S>, S extends IDBSession> void mergeFromXML(Class<T> c, Document importXmlDoc, ImportDocument importDocument, 
    		Properties overrides, Map<String, Set<String>> foreignKeyMap, ImportEventListener importEventListener, S session)
    		throws Exception {
    	T importedObject = null;
    	T dbObject;
    	
    	String objectId = "";
    	
    	SchemaColumn<?>[] columns = c.newInstance().getSchemaTable().getSchemaColumns();
    	SchemaColumn<?> primaryColumn = PersistentPeer.getPrimaryKeySchemaColumn(columns);
    	// The primary key is treated as numeric, and the id values below are read through this
    	// cast.
    	SchemaColumn<? extends Number> numberPkCol = (SchemaColumn<? extends Number>)primaryColumn;
    	
    	
    	Number oldId = null;
    	Number newId = null;

    	NodeList nodelist = importDocument.selectElementsWithTagName(c.getSimpleName());
        
    	// ImportDocument checks that the element list fits the XPath it came from before any
    	// object is read.
    	importDocument.checkConsistency(nodelist, "//" + c.getSimpleName());

        int nodeListLength = nodelist.getLength();

        for (int i = 0 ; i < nodeListLength; i++) {
        	Element elem = (Element)nodelist.item(i);
            try {
            	// An element with no id attribute gives an empty string, which is used only in
            	// error messages.
            	objectId = elem.getAttribute("id");
            } catch (Exception e) {
            	
            }
            importedObject = null;
            try {
            	importedObject = c.newInstance();
        		importedObject.fromXML(elem, overrides);
            } catch (Exception e) {
            	// Import exceptions keep their own type. Other failures are wrapped with the class
            	// name and element id.
            	if (e instanceof ImportException) {
            		throw e;
            	} else {
            		throw new ImportSingleObjectException(e, new Object[]{c.getSimpleName(), objectId});
            	}
            }
            dbObject = null;
            oldId = null;
            newId = null;
            
        	// bridges marked doNotLookForMatch skip the lookup of a matching database object
            if (importedObject.isBridge() && "true".equals(elem.getAttribute("doNotLookForMatch"))) {
                if (log.isDebugEnabled()) {
                    log.debug("Bridge object has doNotLookForMatch set.");
                }
            } else {
            	try {
            		oldId = importedObject.getProperty(numberPkCol);
            		dbObject = findImportObjectMatch(importedObject, session);
            	} catch (Exception e) {
            		throw new ImportInsertException(e, new Object[]{c.getSimpleName(), objectId});
            	}
            	try {
	                if (dbObject != null) {
	                    newId = dbObject.getProperty(numberPkCol);
	                    importedObject.setProperty(primaryColumn.getName(), newId);
	                    // References are rewritten only when the database id differs from the
	                    // document id.
	                    if (!newId.equals(oldId)) {
	                    	updateDocument(importXmlDoc, importDocument, foreignKeyMap.get(primaryColumn.getName()), oldId, newId, c);
	                    }
	                    
	                } else {
	                	// With no match, bridge elements pointing at this object's old id are
	                	// flagged, so they are not matched against the database later.
	                	updateDocumentToMarkBridges(importDocument, oldId, c);
	                }
            	} catch (Exception e) {
            		throw new ImportDocumentUpdateException(e, new Object[]{c.getSimpleName(), objectId});
            	}
            }
            if (importEventListener != null) {
            	// A true answer from the listener runs the element's operation with the possibly
            	// re-keyed object.
            	if (importEventListener.importMergeCallback(c, importedObject, dbObject, elem, newId, importXmlDoc, importDocument, session)) {
                	doSingleObjectImportOperation(c, 
            				foreignKeyMap,
            				primaryColumn,
            				columns,
            				importedObject,
            				elem,
            				importXmlDoc,
            				importDocument,
            				importEventListener,
            				session);
            	}
            }
        }
    }
    
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void toXML(Class<T> c, Collection<T> items, XMLWriter xmlWriter, S con) {
    	// Exports without limited columns.
    	toXML(c, items, xmlWriter, false, con);
    }
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void toXML(Class<T> c, Collection<T> items, XMLWriter xmlWriter, boolean includeLimited, S con) {
    	// Streams the collection into the stream-based overload.
    	toXML(c, items.stream(), xmlWriter, includeLimited, con);
    }
    
    public static <T extends PersistentObject<S>, S extends IDBSession> void toXML(Class<T> c, Stream<T> items, XMLWriter xmlWriter, boolean includeLimited, S con) {
    	// A null stream writes nothing, not even the wrapper element. Otherwise a class named User
    	// would be wrapped in a "Users" element.
    	if (items == null) {
    		log.info("No entries to write for " + c);
    	} else {
    		xmlWriter.writeStartElement(c.getSimpleName() + "s");
    		items.forEach(ps->{ ps.toXML(xmlWriter, true, includeLimited, con);});
    		xmlWriter.writeEndElement();
    	}
    }	
	
	
	/**
	 * Writes a header of the exportable column names, then one line per item. An IOException on
	 * any item stops the stream as a RuntimeException carrying the cause.
	 */
	public static <T extends PersistentObject<S>, S extends IDBSession> void exportToRawCSV(Class<T> clazz, Stream<T> itemStream,
			CsvWriter csvWriter, boolean includeLimited, S con)
			throws IOException, IllegalAccessException, InstantiationException, RuntimeException {
		if (itemStream == null) {
			log.info("No entries to write for " + clazz);
		} else {
			writeCSVHeader(clazz, csvWriter, includeLimited);
			itemStream.forEach(item -> {
				try {
					item.toRawCSV(csvWriter, true, includeLimited, con);
				} catch (IOException ioexception) {
					throw new RuntimeException("Unable to continue writing " + clazz.getSimpleName() + " to CSV.",
							ioexception);
				}
			});
		}
	}

	private static <T extends PersistentObject<S>, S extends IDBSession> void writeCSVHeader(Class<T> clazz,
			CsvWriter csvWriter, boolean includeLimited)
			throws IOException, IllegalAccessException, InstantiationException {
		// The header uses a fresh instance with the same export flags as the rows, so the column
		// order matches what toRawCSV writes.
		List<SchemaColumn<?>> columns = clazz.newInstance().getExportableColumns(true, includeLimited);
		String[] columnNames = columns.stream().map(column -> column.getName()).toArray(String[]::new);
		csvWriter.writeLine(columnNames);
	}	
   
	/**
	 * Each object writes its own INSERT text, and the writer is flushed after each one.
	 */
	public static <T extends PersistentObject<?>> void createInsertStatements(Collection<T> items, PrintWriter writer, DBInstance dbInstance) {    	
    	Iterator<T> itr = items.iterator();
    	
    	while (itr.hasNext()) {
    		T ps = itr.next();
    		ps.createInsertStatements(writer, dbInstance);    		
    		writer.flush();
    	}
    }
    
    /**
     * Imports without matching existing rows, handing each parsed object to the listener's
     * pre-import check. The element id is parsed with the default locale's NumberFormat, which
     * reads the leading number, and an id that cannot be parsed becomes null.
     */
    public static <T extends PersistentObject<S>, S extends IDBSession> void fromXML(Class<T> c, Document importXmlDoc, ImportDocument importDocument, Properties overrides, 
    		Map<String, Set<String>> foreignKeyMap, ImportEventListener importEventListener, S session)
    		throws Exception {
    	T importedObject = null;
    	String objectId = "";
    	
    	SchemaColumn<?>[] columns = c.newInstance().getSchemaTable().getSchemaColumns();
    	SchemaColumn<?> primaryColumn = PersistentPeer.getPrimaryKeySchemaColumn(columns);

    	NodeList nodelist = importDocument.selectElementsWithTagName(c.getSimpleName());
   	
    	importDocument.checkConsistency(nodelist, "//" + c.getSimpleName());

        int nodeListLength = nodelist.getLength();
        for (int i = 0 ; i < nodeListLength; i++) {
        	Element elem = (Element)nodelist.item(i);
            try {
            	objectId = elem.getAttribute("id");
            } catch (Exception e) {
            	
            }
            importedObject = null;
            try {
            	importedObject = c.newInstance();
        		importedObject.fromXML(elem, overrides);
            } catch (Exception e) {
           		// Every failure while parsing an element, including import exceptions, is wrapped
           		// with the class name and element id.
           		throw new ImportSingleObjectException(e, new Object[]{c.getSimpleName(), objectId});
            }
            if (importEventListener != null) {
            	Number id = null;
            	try {
            		id = NumberFormat.getInstance().parse(objectId);
            	} catch (Exception e) {
            		
            	}
                if (importEventListener.preImportCallback(c, importedObject, elem, id, importXmlDoc, importDocument, session)) {
                	doSingleObjectImportOperation(c, 
            				foreignKeyMap,
            				primaryColumn,
            				columns,
            				importedObject,
            				elem,
            				importXmlDoc,
            				importDocument,
            				importEventListener,
            				session);
                }
            }
        }        
    }
    

	/**
	 * ResourceBundle variant of fromXML. It also reorders self-referencing elements so parents are
	 * saved before their children, and parses ids with Integer.parseInt, giving null when that
	 * fails.
	 */
	public static <T extends PersistentObject<S>, S extends IDBSession> void fromXML(Class<T> c, Document importXmlDoc, 
    		ImportDocument importDocument, ResourceBundle overrides, Map<String, Set<String>> foreignKeyMap, ImportEventListener importEventListener, S session)
			throws Exception {
    	T importedObject = null;
    	T poInstance;
    	String objectId = "";
    	
    	poInstance = c.newInstance();
    	SchemaColumn<?>[] columns = poInstance.getSchemaTable().getSchemaColumns();
    	SchemaColumn<?> primaryColumn = PersistentPeer.getPrimaryKeySchemaColumn(columns);

    	NodeList nodelist = importDocument.selectElementsWithTagName(c.getSimpleName());
   	
    	importDocument.checkConsistency(nodelist, "//" + c.getSimpleName());

    	// check if there exist any self referencing columns,
    	// if so make sure we process the parent records first
    	// before the children
    	String selfReferencingColumn = PersistentPeer.getSelfReferencingColumn(poInstance, primaryColumn);
    	// Only classes with a foreign key back to their own primary key are reordered.
    	if (selfReferencingColumn != null) {
    		nodelist = new NodeListWrapper(getSelfReferencingListInSaveImportOrder(nodelist, selfReferencingColumn));
    	}
    	
        int nodeListLength = nodelist.getLength();
        for (int i = 0 ; i < nodeListLength; i++) {
        	Element elem = (Element)nodelist.item(i);
            try {
            	objectId = elem.getAttribute("id");
            } catch (Exception e) {
            	
            }
            importedObject = null;
            try {
            	importedObject = c.newInstance();
        		importedObject.fromXML(elem, overrides);
            } catch (Exception e) {
           		throw new ImportSingleObjectException(e, new Object[]{c.getSimpleName(), objectId});
            }
            if (importEventListener != null) {
            	Integer id = null;
            	try {
            		id = Integer.parseInt(objectId);
            	} catch (Exception e) {
            		
            	}
                if (importEventListener.preImportCallback(c, importedObject, elem, id, importXmlDoc, importDocument, session)) {
                	doSingleObjectImportOperation(c, 
            				foreignKeyMap,
            				primaryColumn,
            				columns,
            				importedObject,
            				elem,
            				importXmlDoc,
            				importDocument,
            				importEventListener,
            				session);
                }
            }
        }
	}
	
    /**
     * Take the given node list and reorder it into an element list that is
     * ordered by parent / child relationship.  So roots are returned first
     * and parents are returned before their children are.
     */
    private static List<Element> getSelfReferencingListInSaveImportOrder(NodeList nodelist, String selfReferencingColumn) {
    	// Builds a forest from the elements' id attributes and their self-reference values, then
    	// lists each root followed by its descendants depth first. A parent id not present in the
    	// document becomes a node with no element, whose children still appear and whose own null
    	// entry is removed at the end.
    	List<Element> returnList = new ArrayList<Element>();
    	
    	if (selfReferencingColumn == null) {
    		return returnList;
    	}
    	
    	// convert the nodeList into a map keyed by the ID of a TreeNode
    	Map<String, TreeNode> idToTreeNodes = new HashMap<String, TreeNode>();
    	
    	int nodeListLength = nodelist.getLength();
    	for (int i = 0 ; i < nodeListLength; i++) {
    		Element elem = (Element) nodelist.item(i);
    		String objectId = elem.getAttribute("id");
    		// The node may already exist, created as a parent by a child element seen earlier.
    		TreeNode currentNode = idToTreeNodes.get(objectId);
    		if (currentNode == null) {
    			currentNode = new TreeNode();
    			idToTreeNodes.put(objectId, currentNode);
    		}
    		currentNode.setElement(elem);
  
    		// Get the self referencing value, if it is not null or empty
    		// then create it if it doesn't already exist
    		String selfReferenceValue = null;
    		// Searches all descendants with that tag and takes the first non-empty text as the
    		// parent id.
    		NodeList columns = elem.getElementsByTagName(selfReferencingColumn);
    		for (int j = 0; j < columns.getLength(); j++) {
    			Element column = (Element) columns.item(j);
    			String value = column.getTextContent();
    			// if the value is not null or empty then it is the value we want to use
    			if ((value != null) && (value.length() > 0)) {
    				selfReferenceValue = value;
    				break;
    			}
    		}
    		if (selfReferenceValue != null) {
    			TreeNode parent = idToTreeNodes.get(selfReferenceValue);
    			if (parent==null) {
    				parent = new TreeNode();
    				idToTreeNodes.put(selfReferenceValue, parent);
    			}
    			parent.addChild(currentNode);
    			currentNode.setParent(parent);
    		}    		
    	}
    	
    	// Now build the list of elements from the tree of nodes that we just built
    	for (TreeNode node : idToTreeNodes.values()) {
    		// Only process the roots of the trees, we will process the
    		// children underneath them
    		if (node.getParent() == null) {
    			// Roots come in HashMap order, so separate trees appear in no fixed order relative
    			// to each other.
    			returnList.add(node.getElement());
    			for (TreeNode child : node.getChildrenDepthFirst()) {
    				returnList.add(child.getElement());
    			}
    		}
    	}
    	
    	
    	// Parents referenced but not present in the document have no element;
    	// drop every null entry they leave in the list.
    	returnList.removeIf(element -> element == null);
    	
    	// Elements are listed at most once, in parent-before-child order within each tree.
    	return returnList;
    }
    
    
    /**
     * A wrapper for a list of nodes so that we can return a list that matches a nodelist
     * interface.
     */
    private static class NodeListWrapper implements NodeList {
    	/**
    	 * Holds the reordered elements and serves them through the DOM NodeList interface.
    	 */
    	private List<Element> elements;
    	
    	NodeListWrapper(List<Element> elements) {
    		this.elements = elements;
    	}
    	
    	/**
    	 * Out-of-range indexes throw IndexOutOfBoundsException from List.get, where a DOM NodeList
    	 * would return null.
    	 */
    	public Node item(int index) {
    		return elements.get(index);
    	}
    	
    	public int getLength() {
    		return elements.size();
    	}
    }

    
    /**
     * Helper class used for ordering the elements in an element list based on parent/child
     * relationships.
     */
    private static class TreeNode {
    	/**
    	 * Children are kept in a HashSet, so sibling order is not fixed. TreeNode does not
    	 * override equals, so each node counts once by identity.
    	 */
    	private Element element;
    	private Set<TreeNode> children = new HashSet<TreeNode>();
    	TreeNode parent = null;
    	
    	TreeNode() {
    		
    	}
    	
    	void addChild(TreeNode child) {
    		children.add(child);
    	}
    	void setParent(TreeNode p) {
    		parent = p;
    	}
    	TreeNode getParent() {
    		return parent;
    	}
    	void setElement(Element e) {
    		element = e;
    	}
    	Element getElement() {
    		return element;
    	}
    	
    	/**
    	 * Returns a list of the child nodes represented as a depth first list
    	 * so that parents are returned in the list first and then their children
    	 * after, etc.
    	 */
    	LinkedList<TreeNode> getChildrenDepthFirst() {
    		// Pre-order: each child comes before its own subtree, so a grandparent, parent and
    		// child appear in that order.
    		LinkedList<TreeNode> returnList = new LinkedList<TreeNode>();
    		for (TreeNode child : children) {
    			returnList.add(child);
    			returnList.addAll(child.getChildrenDepthFirst());
    		}
    		return returnList;
    	}
    }
    
  
    private static <T extends PersistentObject<S>, S extends IDBSession> void doSingleObjectImportOperation(Class<T> c, 
    		Map<String, Set<String>> foreignKeyMap,
    		SchemaColumn<?> primaryColumn,
    		SchemaColumn<?>[] columns,
    		T importObject, Element elem, Document importXmlDoc, ImportDocument importDocument, ImportEventListener importEventListener, S session) throws Exception {
		// The element's operation attribute picks the action, and a missing or empty value means
		// "add".
		String operation = elem.getAttribute("operation");

		SchemaColumn<? extends Number> numberPkCol = (SchemaColumn<? extends Number>) primaryColumn;
		if (operation == null || operation.length() == 0) {
			operation = "add";
		}
		
    	Number objectId = null;
		if ("add".equals(operation)) {
	    	Number oldId = null;
	    	Number newId = null;
	    	// Bridges are added through doUniqueBridgeInsert. When a match already exists, nothing
	    	// is inserted and the imported object keeps its id.
	    	if (importObject.isBridge()) {
	    		objectId = importObject.getProperty(numberPkCol);
	    		if (log.isDebugEnabled()) {
	   				log.debug("Adding bridge object");
	            }
				try {
	               	oldId = importObject.getProperty(numberPkCol);
	           		doUniqueBridgeInsert(importObject, session);
	           		newId = importObject.getProperty(numberPkCol);
	    		} catch (Exception e) {
	    			String id = (objectId == null) ? "0" : objectId.toString();
	    			throw new ImportInsertException(e, new Object[]{c.getSimpleName(), id});
	       		}
			} else {
	            if (log.isDebugEnabled()) {
	                log.debug("Adding persistent object");
	            }
	            try {
	               	oldId = importObject.getProperty(numberPkCol);
	            	// Other objects get unique names and are saved as new. The listener is then
	            	// told about the insert.
	            	doUniquelyNamedInsert(importObject, true, session);
	            	newId = importObject.getProperty(numberPkCol);
	            	importEventListener.postImportInsertCallback(importObject, session);
	            } catch (Exception e) {
	            	String id = (oldId == null) ? "0" : oldId.toString();
	            	throw new ImportInsertException(e, new Object[]{c.getSimpleName(), id});
	            }
	    	}
	    	try {
	    		// if id == 0 then there was no mapping for this look since the object
	    		// being added is new when we get here
	            if ((oldId != null) && (0 != oldId.intValue()) && !newId.equals(oldId)) {
	            	updateDocument(importXmlDoc, importDocument, foreignKeyMap.get(primaryColumn.getName()), oldId, newId, c);
	            }
			} catch (Exception e) {
				String id = (oldId == null) ? "NA" : oldId.toString();
	    		throw new ImportDocumentUpdateException(e, new Object[]{c.getSimpleName(), id});
			}
			objectId = newId;
		} else if ("update".equals(operation)) {
			// Bridge updates are skipped with only a debug message.
			if (importObject.isBridge()) {
				if (log.isDebugEnabled()) {
					log.debug("Update of bridge objects not supported from the peer");
				}
				return;
			}
			try {
				T dbObject = c.newInstance();
				objectId = importObject.getProperty(numberPkCol);
				// Loads the current row by the imported key, then copies only fully exportable
				// non-key properties onto it, so other columns keep their database values.
				PersistentPeer.retrieveByPKNumeric(dbObject, objectId, session);
	       		for (SchemaColumn<?> column : columns) {
	    			if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable())) {
	    				dbObject.setProperty(column.getName(), importObject.getProperty(column.getName()));
	    			}
	    		}
	       		// Names are made unique with the row's own key excluded, then the row is saved and
	       		// reported to the listener.
	       		PersistentPeer.updateUniqueNamesForObject(dbObject, false, session);
	       		dbObject.save(session);
	       		importEventListener.postImportUpdateCallback(dbObject, session);
			} catch (Exception e) {
				String id = (objectId == null) ? "NA" : objectId.toString();
				throw new ImportInsertException(e,  new Object[]{c.getSimpleName(), id});
			}
		} else if ("delete".equals(operation)) {
			// Delete only logs, and no row is removed here.
			if (log.isDebugEnabled()) {
				log.debug("Delete operation not supported from the peer");
			}
		}
	}
    /**
     * For debugging messages
     */

    /**
     * Determines if the object passed in matches an object in the database. Returns null if no matching object is found
     * in the database. <p/> Steps are: 0. If the object has a TBUID, only an object with that TBUID matches.
     * 1. Does an object in the db match the unique + naming fields? 2. Does an object in the db match all of the
     * fields? The first match wins
     *
     * @param importObject The object to look for a match for
     * @param session
     * @return A PersistentBean which matches or null if nothing appears to match.
     */
    private static <T extends PersistentObject<S>, S extends IDBSession> T findImportObjectMatch(T importObject, S session) throws SQLException {
        // Tries three ways to find the database row for an imported object, and the first that
        // returns a row wins. A non-empty TBUID is used alone. Otherwise the unique and naming
        // columns are tried, then every fully exportable column.
        if (log.isDebugEnabled()) {
            log.debug("In findImportObjectMatch()");
        }

        T existingPersistentObject = null;

        // Build a criteria to search on
        SchemaColumn<?>[] columns = importObject.getSchemaTable().getSchemaColumns();
        Criteria crit = new Criteria();

        List<? extends PersistentObject> pObjs = null;

        // If the object has a TBUID, try to use that for lookups
        if (importObject.containsProperty("TBUID") && importObject.getPropertyAsString("TBUID").length() > 0) {
            // When TBUID is present and not empty, no other strategy runs, even if that lookup
            // finds nothing.
            crit.where("TBUID", Where.Operator.EQUAL, Types.VARCHAR, importObject.getProperty("TBUID"));
            crit.setMaxRows(1);

            pObjs = doSelect(importObject.getClass(), crit, session);

            if (pObjs.size() > 0) {
                existingPersistentObject = (T) pObjs.get(0);
            } else {
                existingPersistentObject = null;
            }
        } else {
            // 1. Try to match on names + uniques
            // 2. Try to match on all fields
            Set<SchemaColumn> uniqueOrNaming = new HashSet<SchemaColumn>();
            // The set holds the unique columns plus the naming column, each once.
            uniqueOrNaming.addAll(importObject.getUniqueColumns());

            SchemaColumn namingColumn = importObject.getNamingColumn();
            if (namingColumn != null) {
                uniqueOrNaming.add(namingColumn);
            }

            if (uniqueOrNaming.size() != 0) {
                // First try to match on uniques + naming
                crit.clear();
                for (SchemaColumn column : uniqueOrNaming) {
                    // Key columns, columns not fully exportable, types not allowed in WHERE
                    // clauses and TBUID itself are left out of the match.
                    if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable()) && !Types.typeIsInvalidInWhere(column.getType())
                            && !"TBUID".equals(column.getName())) {
                        Object value;
                        value = importObject.getProperty(column.getName());
                        if (value == null) {
                            crit.where(Where.Connector.AND, column.isNull());
                        } else {
                            // Case-insensitive columns compare with the case-insensitive equality
                            // operator, and the rest use plain equality.
                            if (column.isCaseInsensitive()) {
                                crit.where(Where.Connector.AND, column.where(Where.Operator.EQUAL_CASE_INSENSITIVE, importObject.getProperty(column.getName())));
                            } else {
                                crit.where(Where.Connector.AND, column.eq(importObject.getProperty(column.getName())));
                            }
                        }
                    }
                }
                // Constrain on TBUID as well when the object has that property
                if (importObject.containsProperty("TBUID")) {
                    crit.where(Where.Connector.AND, new Where("TBUID", ""));
                }
                crit.setMaxRows(1);
                pObjs = doSelect(importObject.getClass(), crit, session);
                if (pObjs.size() > 0) {
                    existingPersistentObject = (T) pObjs.get(0);
                } else {
                    existingPersistentObject = null;
                }
            }

            // Runs only when the earlier step found nothing or had no columns. It compares every
            // eligible column, with nulls matched by IS NULL.
            if (existingPersistentObject == null) {
                // Try to match on all fields
                crit.clear();
                for (SchemaColumn column : columns) {
                    if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable()) && !Types.typeIsInvalidInWhere(column.getType())) {
                        Object value;
                        value = importObject.getProperty(column.getName());
                        if (value == null) {
                            crit.where(Where.Connector.AND, column.isNull());
                        } else {
                            crit.where(Where.Connector.AND, column.eq(importObject.getProperty(column.getName())));
                        }
                    }
                }
                crit.setMaxRows(1);
                pObjs = doSelect(importObject.getClass(), crit, session);
                if (pObjs.size() > 0) {
                    existingPersistentObject = (T) pObjs.get(0);
                } else {
                    existingPersistentObject = null;
                }
            }
        }
        return existingPersistentObject;
    }

    /**
     * Marks the elements in the document with a specified old ID of the object as do not look for match
     *
     * @param importDocument The ImportDocument we're updating
     * @param oldId          The old ID to search for
     * @param c              The class of the object (ex. User.class)
     */
    private static void updateDocumentToMarkBridges(ImportDocument importDocument, Number oldId, Class<?> c) {
        // Finds elements whose name contains the class name plus "ID" and whose text is the old
        // id. Each parent marked isBridge="true" gets doNotLookForMatch="true", which mergeFromXML
        // reads for later elements. A null old id does nothing.
        if(oldId == null){
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Updating the doc for object: " + c.getSimpleName() + " oldId: " + oldId);
        }
        // Search for elements whose name contains <Class>ID and whose content is the old id
        String xpath = "//*[contains(name(), '" + c.getSimpleName() + "ID')][.='" + oldId + "']";
        NodeList nodelist = importDocument.selectElementsWithContent(c.getSimpleName() + "ID",
                oldId.toString());
        importDocument.checkConsistency(nodelist, xpath);
        int nodeListLength = nodelist.getLength();
        for (int i = 0; i < nodeListLength; i++) {
            Element elem = (Element) nodelist.item(i).getParentNode();
            if (Boolean.TRUE.toString().equals(elem.getAttribute("isBridge"))) {
                elem.setAttribute("doNotLookForMatch", "true");
                importDocument.elementAttributeValueUpdated(elem, "doNotLookForMatch", null, "true");
                if (log.isDebugEnabled()) {
                    log.debug("Marking bridge element as do not look for match");
                }
            }
        }
    }

    /**
     * Updates the document when a pk has changed
     *
     * @param doc                The Document we're updating
     * @param importDocument
     * @param foreignKeyValues   The set of field names containing foreign keys
     * @param oldId              The old ID to search for
     * @param newId              The new ID to replace with
     * @param c                  The class of the object (ex. User.class)
     * @throws XPathExpressionException
     */
    private static void updateDocument(Document doc, ImportDocument importDocument,
                                       Set<String> foreignKeyValues, Number oldId, Number newId, Class<?> c)
            throws XPathExpressionException {
        // Changes an object's id in the document in three places: the object's own id elements,
        // elements whose name contains one of the given foreign key field names, and settings
        // elements for the two settings classes. An "updated" flag stops an element from being
        // changed twice. If A goes from 5 to 7 and then B from 7 to 9, the references already
        // rewritten to 7 are not moved again to 9.
        if (null == oldId || null == newId) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Updating the doc for object: " + c.getSimpleName() + " oldId: " + oldId + " newId: " + newId);
        }

        int updated = 0;
        String xpathStatement = "";
        // First step: find matching elements and update those
        xpathStatement = "//" + c.getSimpleName() + "[@id=" + oldId.toString() + "]";
        NodeList nodelist = importDocument.selectElementNodesWithAttributeValue(c.getSimpleName(), "id",
                oldId.toString());
        importDocument.checkConsistency(nodelist, xpathStatement);
        int nodeListLength = nodelist.getLength();
        for (int i = 0; i < nodeListLength; i++) {
            Element elem = (Element) nodelist.item(i);

            String isUpdated = elem.getAttribute("updated");
            if (isUpdated != null && "true".equals(isUpdated)) {
                if (log.isDebugEnabled()) {
                    log.debug("Document element (ID: " + oldId + ") has already been updated once - skipping");
                }
            } else {  // Element has not been updated
                // The element's first child is taken to be its text node, which holds the id.
                elem.getFirstChild().setNodeValue(newId.toString());
                importDocument.elementValueUpdated(elem, newId.toString());
                elem.setAttribute("updated", "true");
                importDocument.elementAttributeValueUpdated(elem, "updated", isUpdated, "true");
                updated++;
            }
        }

        // Second step: Update references to the pk across the document
        if (foreignKeyValues != null) {
            if (log.isDebugEnabled()) {
                log.debug("Updating references to pk of : " + c.getSimpleName());
            }
            for (String fk : foreignKeyValues) {
                if (log.isDebugEnabled()) {
                    log.debug("Updating referring field: " + fk);
                }
                // Field names are matched by containment, so a field name also matches longer
                // element names that contain it.
                xpathStatement = "//*[contains(name(), '" + fk + "')][.='" + oldId + "']";
                nodelist = importDocument.selectElementsWithContent(fk, oldId.toString());
                importDocument.checkConsistency(nodelist, xpathStatement);
                nodeListLength = nodelist.getLength();
                for (int i = 0; i < nodeListLength; i++) {
                    Element elem = (Element) nodelist.item(i);

                    String isUpdated = elem.getAttribute("updated");
                    if (isUpdated != null && "true".equals(isUpdated)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Document element (ID: " + oldId + ") has already been updated once - skipping");
                        }
                    } else {
                        elem.getFirstChild().setNodeValue(newId.toString());
                        importDocument.elementValueUpdated(elem, newId.toString());
                        elem.setAttribute("updated", "true");
                        importDocument.elementAttributeValueUpdated(elem, "updated", isUpdated, "true");
                        updated++;
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Updating the doc for object: " + c.getSimpleName() + " - updated " + updated + " nodes");
                }
            }
        }
        // Settings elements for these two classes carry the id as an attribute under
        // AdvancedSettings, so they are changed as attributes instead of as text.
        if ("Host".equals(c.getSimpleName()) || "SecurityProfile".equals(c.getSimpleName())) {
            // Specifically for updating the HostSettings / SecurityProfileSettings elements,
            // whose id is an attribute rather than element content.
            nodelist = XPathHelper.selectNodeList(doc, "//AdvancedSettings/" + c.getSimpleName() + "Settings[@id="
                    + oldId.toString() + "]");
            updated = 0;
            nodeListLength = nodelist.getLength();
            for (int i = 0; i < nodeListLength; i++) {
                Element elem = (Element) nodelist.item(i);

                String isUpdated = elem.getAttribute("updated");
                if (isUpdated != null && "true".equals(isUpdated)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Document element (ID: " + oldId + ") has already been updated once - skipping");
                    }
                } else {
                    elem.setAttribute("id", newId.toString());
                    elem.setAttribute("updated", "true");

                    importDocument.elementAttributeValueUpdated(elem, "id", oldId.toString(), newId.toString());
                    importDocument.elementAttributeValueUpdated(elem, "updated", isUpdated, "true");
                    updated++;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Updating the doc for object: " + c.getSimpleName() + " - updated " + updated + " nodes");
            }
        }

    }

    /**
     * @param columns
     * @return the Schema column that is the Primary Key
     */
    public static SchemaColumn<?> getPrimaryKeySchemaColumn(SchemaColumn<?>[] columns) {
        // Returns the first primary key column in array order, or null when there is none.
        SchemaColumn<?> col;
        for (int i = 0; i < columns.length; i++) {
            col = columns[i];
            if (col.isPrimaryKey()) {
                return col;
            }
        }
        return null;
    }

    /**
     * gets the column that is referencing the Primary key as a foreign key
     *
     * @param persistentObject
     * @param primaryKeyColumn
     * @return the name of the column referncing the primary key , null else
     * @throws Exception
     */
    public static String getSelfReferencingColumn(PersistentObject<?> persistentObject, SchemaColumn<?> primaryKeyColumn) throws Exception {

        // Returns the first foreign key column whose referenced column name equals the primary
        // key's name. The referenced table is not compared.
        String keyedColumnName;
        String referingColumn;
        SchemaColumn<?> column;

        SchemaColumn<?>[] columns = persistentObject.getSchemaTable().getSchemaColumns();
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];

            if (column.isForeignKey()) {
                referingColumn = column.getName();
                keyedColumnName = column.getForeignColumnName();

                if (keyedColumnName.equals(primaryKeyColumn.getName())) {
                    return referingColumn;
                }
            }
        }
        return null;
    }


    /**
     * Build the query which should be executed.
     *
     * @param dbInstance      The DB Instance which to use for building and executing the query
     * @param tableName       the name of the table in the DB to use
     * @param columns         The Strings of the columns to get from the DB.
     * @param usingJoins      True if joins are being used in this query
     * @param criteria        the criteria instance to use to build up the criteria
     * @param queryType       Which type of query to use build. A normal query, and SUM query, etc.
     * @param tracebackData   An object holding traceback data. Will not be added as a comment if null.
     * @return The query string to execute against the database
     * @throws SQLException   if something goes wrong while building the query
     */
    private static String getSelectQuery(final DBInstance dbInstance, final String tableName, final String[] columns,
                                         boolean usingJoins, Criteria criteria, QueryType queryType,
                                         final QueryTracebackData tracebackData) throws SQLException {
        // Writes SELECT, hints, traceback comment, DISTINCT, the select list for the query type,
        // FROM with any joins and lock hint, WHERE, GROUP BY for aggregates, ORDER BY, the FOR
        // UPDATE suffix, then the dialect's limit. Join aliases are stored on the join objects for
        // doSelect to read back.
        StringBuilder query = new StringBuilder(256);
        // This is the name of the table in the database
        String dbTableName = dbInstance.getDatabaseIdentifier(tableName);

        HashSet<String> populate = criteria.getPropertiesToPopulate();

        query.append("SELECT ");
        // Add a hint before the select part if the DB supports it and the criteria require it
        dbInstance.appendPostVerbHints(query, criteria.getHints());

        if (tracebackData != null) {
            query.append(tracebackData.getSQLComment());
        }

        if (criteria.isDistinct()) {
            query.append("DISTINCT ");
        }


        // COUNT ignores the column list.
        if (QueryType.COUNT.equals(queryType)) {
            query.append("COUNT(*)");
        } else if (QueryType.SUM.equals(queryType)) {
            int i = 0;
            for (String column : columns) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append("SUM(");
                query.append(dbTableName);
                query.append('.');
                query.append(dbInstance.sqlIdentifier(column));
                query.append(')');
                i++;
            }
        } else if (QueryType.MAX.equals(queryType)) {
            int i = 0;
            for (String column : columns) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append("MAX(");
                query.append(dbTableName);
                query.append('.');
                query.append(dbInstance.sqlIdentifier(column));
                query.append(')');
                i++;
            }
        } else if (QueryType.MIN.equals(queryType)) {
            int i = 0;
            for (String column : columns) {
                if (i > 0) {
                    query.append(", ");
                }
                query.append("MIN(");
                query.append(dbTableName);
                query.append('.');
                query.append(dbInstance.sqlIdentifier(column));
                query.append(')');
                i++;
            }
        } else {
            // Plain selects use unqualified names. With joins or aggregates, main columns are
            // qualified with the table because joined tables may share names.
            if (!usingJoins && !criteria.isWithSum() && !criteria.isWithCount() && !criteria.isWithMax())
            {
                int i = 0;
                for (String column : columns) {
                    if (populate == null || populate.contains(column)) {
                        if (i > 0) {
                            query.append(", ");
                        }
                        query.append(dbInstance.sqlIdentifier(column));
                        i++;
                    }
                }
            } else {
                int i = 0;
                for (String column : columns) {
                    if (populate == null || populate.contains(column)) {
                        if (i > 0) {
                            query.append(", ");
                        }
                        query.append(dbTableName);
                        query.append('.');
                        query.append(dbInstance.sqlIdentifier(column));
                        i++;
                    }
                }
                if (usingJoins) {
                    int joinNum = 1;
                    for (Joins.Join j : criteria.getJoins().getJoins()) {
                        if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType()) || j.getPropertiesToPopulate() != null) {
                            Set<String> propertiesToPopulate = j.getPropertiesToPopulate();
                            int colNum = 1;
                            // The join's alias, when set, is what the joined columns are qualified
                            // with.
                            String dbJoinTableName = dbInstance.getDatabaseIdentifier(j.getAlias() != null ? j.getAlias() : j.getTable());
                            for (SchemaColumn<?> column : j.getSchemaColumns())
                            {
                                if (propertiesToPopulate == null || propertiesToPopulate.contains(column.getName())) {
                                    query.append(", ");
                                    query.append(dbJoinTableName);
                                    query.append('.');
                                    query.append(dbInstance.sqlIdentifier(column.getName()));
                                    query.append(" AS ");
                                    // Aliases are "j", the join number, "_", the column name cut
                                    // to the identifier limit minus 6, then the column counter.
                                    // With a limit of 30, the third column "Name" of join 2
                                    // becomes "j2_Name3".
                                    String id_alias = "j" + joinNum + "_" + column.getName().substring(0, Math.min(dbInstance.getMaxIdentifierLength() - 6, column.getName().length())) + colNum;
                                    // doSelect finds the sub-object's key column by this alias.
                                    j.setDbAlias(column.getName(), id_alias);
                                    query.append(id_alias);
                                    colNum++;
                                }
                            }
                        }
                        // Every join advances the number, so aliases follow each join's position
                        // even for joins that add no columns.
                        joinNum++;
                    }
                }
                if (criteria.isWithSum()) {
                    query.append(", SUM(");
                    query.append(dbInstance.sqlIdentifier(criteria.getSumTable()));
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(criteria.getSumColumn()));
                    query.append(')');
                    if (criteria.isWithSumCount()) {
                        // The count uses the alias SUMCOUNT, and doSelect reads it by position
                        // straight after the sum.
                        query.append(", COUNT(*) as SUMCOUNT");
                    }
                }
                if (criteria.isWithMax()) {
                    for (int maxId = 0; maxId < criteria.getMaxTables().size(); maxId++) {
                        query.append(", MAX(");
                        query.append(dbInstance.sqlIdentifier(criteria.getMaxTables().get(maxId)));
                        query.append('.');
                        query.append(dbInstance.sqlIdentifier(criteria.getMaxColumns().get(maxId)));
                        query.append(')');
                        if (criteria.getMaxAliases().get(maxId) != null && !criteria.getMaxAliases().get(maxId).isEmpty()) {
                            query.append(" AS ").append(criteria.getMaxAliases().get(maxId));
                        }
                    }
                }
                if (criteria.isWithCount()) {
                    query.append(", COUNT(*) as COUNT");
                }
            }
        }

        // Built early because some dialects put the ORDER BY inside the select part when writing
        // limits.
        String orderByClause = getOrderByClause(dbInstance, criteria);

        //If the DB supports it, append the query limit
        if (criteria.isUsingLimitAndOffset() && canUseQueryLimit(dbInstance)
                && queryType.equals(QueryType.NORMAL)) {
            // Only NORMAL queries with paging get the dialect's select-part limit text.
            dbInstance.appendSelectForLimit(query, orderByClause);
        }


        query.append(" FROM ");
        if (usingJoins) {
            boolean bOuterJoin = false;
            //see if we have any outer joins, if so the FROM part is wrapped in '{oj ... }'
            for (Joins.Join j : criteria.getJoins().getJoins()) {
                switch (j.getType()) {
                    case LEFT:
                    case RIGHT:
                        bOuterJoin = true;
                        break;
                    case INNER:
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown join type " + j.getType());
                }
            }
            if (bOuterJoin) {
                query.append("{oj ");
            }
            query.append(dbTableName);
            // The lock hint follows the main table and comes before any join.
            if (QueryType.FORUPDATE.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(false));
            } else if (QueryType.FORUPDATE_FULLLOCK.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(true));
            }
            for (Joins.Join j : criteria.getJoins().getJoins()) {
                switch (j.getType()) {
                    case LEFT:
                        query.append(" LEFT OUTER JOIN ");
                        break;
                    case RIGHT:
                        query.append(" RIGHT OUTER JOIN ");
                        break;
                    case INNER:
                        query.append(" INNER JOIN ");
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown join type " + j.getType());
                }
                String dbJoinTableName = dbInstance.getDatabaseIdentifier(j.getTable());

                // For auto-object joins, the ON clause is derived. If the main columns include the
                // join table's key name, both sides use it. Otherwise the first main column is
                // joined to the join table's foreign key that references it, or to a column of the
                // same name. Any join Where is ANDed on.
                if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType())) {

                    SchemaColumn<?> primaryKeySchemaColumn = getPrimaryKeySchemaColumn(j.getSchemaColumns());
                    // This is the column for the key, from our source query
                    String mainKey = "";
                    // This is the column for the pk of the join table
                    String joinKey = primaryKeySchemaColumn.getName();
                    boolean foundMain = false;
                    for (String column : columns)
                    {
                        if (column.equals(joinKey)) {
                            mainKey = column;
                            foundMain = true;
                            break;
                        }
                    }
                    if (!foundMain) {
                        // Fall back to the first main column, joined on the join table's foreign key to it
                        mainKey = columns[0];
                        boolean foundJoin = false;
                        for (SchemaColumn<?> sc : j.getSchemaColumns()) {
                            if (sc.isForeignKey()) {
                                if (sc.getForeignColumnName().equals(mainKey)) {
                                    joinKey = sc.getName();
                                    foundJoin = true;
                                    break;
                                }
                            }
                        }
                        if (!foundJoin) {
                            joinKey = mainKey;
                        }
                    }
                    query.append(dbJoinTableName);
                    query.append(" ON ");
                    query.append("( ");
                    query.append(dbTableName);
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(mainKey));
                    query.append(" = ");
                    query.append(dbJoinTableName);
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(joinKey));
                    query.append(" )");
                    if (j.getWhere() != null) {
                        query.append(" AND ");
                        query.append(whereToSQL(dbInstance, j.getWhere(), null));
                    }
                } else {
                    if (j.getTable() != null) {
                        query.append(dbJoinTableName);
                    } else {
                        Select s = j.getSelectToJoin();
                        query.append('(');
                        // A join on a subselect writes a nested NORMAL query without a traceback
                        // comment. Its parameters are bound by setForJoin.
                        query.append(getSelectQuery(dbInstance, s.getTableName(), s.getColumnsAsStrings(), false, s.getCriteria(), QueryType.NORMAL, null));
                        query.append(')');
                    }
                    if (j.getAlias() != null) {
                        query.append(' ');
                        query.append(j.getAlias());
                    }
                    query.append(" ON ");
                    // Other joins use their own Where as the whole ON condition.
                    query.append(whereToSQL(dbInstance, j.getWhere(), null));
                }
            }
            if (bOuterJoin) {
                query.append('}');
            }
        } else {
            query.append(dbTableName);
            if (QueryType.FORUPDATE.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(false));
            } else if (QueryType.FORUPDATE_FULLLOCK.equals(queryType)) {
                query.append(dbInstance.getForUpdateFromTableHint(true));
            }
        }

        Where selectWhere = criteria.getWhere();
        // The caller's Where is not changed. A qualified copy is used only for this text.
        if (usingJoins && selectWhere != null) {
            // With joins, a column named without its table is ambiguous when a joined table has a
            // column of that name too (HostID): a column of the main table is qualified with it.
            selectWhere = qualifyMainTableColumns(selectWhere, tableName, columns);
        }
        String where = whereToSQLStatement(dbInstance, selectWhere);
        if (where.length() > 0) {
            query.append(' ');
        }
        query.append(where);

        // Add the GROUP BY if needed
        if (criteria.isWithSum() || criteria.isWithCount() || criteria.isWithMax()) {
            query.append(' ');
            query.append("GROUP BY ");
            int i = 0;
            for (String column : columns) {
                if (populate == null || populate.contains(column)) {
                    if (i > 0) {
                        query.append(", ");
                    }
                    query.append(dbTableName);
                    query.append('.');
                    query.append(dbInstance.sqlIdentifier(column));
                    i++;
                }
            }
            if (usingJoins) {
                for (Joins.Join j : criteria.getJoins().getJoins()) {
                    if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType())) {
                        String dbJoinTableName = dbInstance.getDatabaseIdentifier(j.getTable());
                        for (SchemaColumn<?> column : j.getSchemaColumns())
                        {
                            query.append(", ");
                            query.append(dbJoinTableName);
                            query.append('.');
                            query.append(dbInstance.sqlIdentifier(column.getName()));
                        }
                    }
                }
            }
        }


        if (orderByClause != null) {
            query.append(orderByClause);
        }

        // Add anything needed for a FOR UPDATE query
        if (QueryType.FORUPDATE.equals(queryType) || QueryType.FORUPDATE_FULLLOCK.equals(queryType)) {
            query.append(dbInstance.getForUpdateSuffix());
        }

        // NORMAL queries get offset and limit when paging, or a row cap from maxRows. COUNT
        // queries are capped by maxRowsForCount. Other aggregates get no limit.
        if (canUseQueryLimit(dbInstance)) {
            if (QueryType.NORMAL.equals(queryType)) {
                if (criteria.isUsingLimitAndOffset()) {
                    dbInstance.limitQuery(query, criteria.getOffset(), criteria.getLimit());
                } else if (criteria.getMaxRows() > 0) {
                    dbInstance.limitQuery(query, criteria.getMaxRows());
                }
            } else if (QueryType.COUNT.equals(queryType) && criteria.getMaxRowsForCount() > 0) {
                dbInstance.limitQueryForCount(query, criteria.getMaxRowsForCount());
            }
        }

        return query.toString();
    }




    /**
     * Returns true only if the criteria orders by exactly one item and that item is descending.
     */
    protected static boolean isDescending(Criteria criteria) {
        // Any number of order items other than exactly one gives false.
        if (criteria == null) {
            return false;
        }
        OrderBy orderBy = criteria.getOrderBy();
        if (orderBy == null) {
            return false;
        }
        List<OrderBy.OrderByItem> orderByItemList = orderBy.getOrderBys();
        if (orderByItemList == null) {
            return false;
        }
        if (orderByItemList.size() != 1) {
            return false;
        }
        OrderBy.OrderByItem orderByItem = orderByItemList.get(0);
        return !orderByItem.isAscending();
    }

    /**
     * Returns " ORDER BY ..." with a leading space, or null when there is nothing to order by.
     */
    private static String getOrderByClause(DBInstance dbInstance, Criteria criteria) throws SQLException {
        if (criteria.getOrderBy() != null
                && criteria.getOrderBy().getOrderBys().size() > 0) {
            StringBuilder query = new StringBuilder();
            query.append(' ');
            query.append("ORDER BY ");
            boolean allowCaseForOrderByOnAllOrderBys = dbInstance.allowCaseForOrderByOnAllOrderBys();
            int i = 0;
            for (OrderBy.OrderByItem o : criteria.getOrderBy().getOrderBys()) {
                if (i > 0) {
                    query.append(", ");
                }
                boolean lower = dbInstance.allowCastForOrderBy(o);
                // Unless the dialect allows it on every item, LOWER() is applied only to the first
                // order item.
                if (i > 0 && !allowCaseForOrderByOnAllOrderBys) {
                    lower = false; // cast/lower only allowed in order-by column #1
                }
                if (o.getSqlExpression() != null) {
                    query.append(o.getSqlExpression().toSQL(dbInstance));
                } else {
                    if (lower) {
                        query.append("LOWER(");
                    }
                    if (o.getTable() != null) {
                        query.append(dbInstance.getDatabaseIdentifier(o.getTable()));
                        query.append('.');
                    }
                    query.append(dbInstance.sqlIdentifier(o.getColumn()));
                    if (lower) {
                        query.append(")");
                    }
                }
                if (o.isAscending()) {
                    query.append(" ASC");
                } else {
                    query.append(" DESC");
                }
                i++;
            }
            return query.toString();
        }
        return null;
    }

    /**
     * True when the criteria hold at least one join. Any join not marked usable makes the whole
     * query fail.
     */
    private static boolean usingJoins(Criteria criteria) throws SQLException {
        boolean usingJoins = false;
        if (criteria.getJoins() != null) {
            if (criteria.getJoins().getJoins().size() > 0) {
                usingJoins = true;
            }

            if (usingJoins) {
                for (Joins.Join j : criteria.getJoins().getJoins()) {
                    if (!j.isUsable()) {
                        throw new SQLException("Query contains unusable joins.");
                    }
                }
            }
        }

        return usingJoins;
    }

    /**
     * A copy of the condition in which the columns named without a table that are columns of the
     * main table carry the main table's name. The condition itself is not changed.
     */
    static Where qualifyMainTableColumns(Where where, String tableName, String[] mainColumns) {
        // Copies only the nodes that change, so the caller's tree stays as it was. A leaf is
        // qualified when its column matches a main-table column ignoring case and it has no table
        // or SQL expression.
        if (where == null || tableName == null || mainColumns == null) {
            return where;
        }
        if (Where.Mode.CONNECTOR.equals(where.getMode())) {
            Where w1 = qualifyMainTableColumns(where.getWhere1(), tableName, mainColumns);
            Where w2 = qualifyMainTableColumns(where.getWhere2(), tableName, mainColumns);
            // Returns the original node when neither branch changed, so nothing is cloned.
            if (w1 == where.getWhere1() && w2 == where.getWhere2()) {
                return where;
            }
            Where copy = (Where) where.clone();
            copy.setWhere1(w1);
            copy.setWhere2(w2);
            return copy;
        }
        if (where.getTable() != null || where.getColumn() == null || where.getSqlExpression() != null) {
            return where;
        }
        for (String column : mainColumns) {
            if (where.getColumn().equalsIgnoreCase(column)) {
                Where copy = (Where) where.clone();
                copy.setTable(tableName);
                return copy;
            }
        }
        return where;
    }

    static String whereToSQLStatement(DBInstance dbInstance, Where where) throws SQLException {
        return whereToSQLStatement(dbInstance, where, null);
    }

    /**
     * Null or empty conditions give "", so callers add the leading space only when text comes
     * back.
     */
    private static String whereToSQLStatement(DBInstance dbInstance, Where where, String tableToUpdateOrDeleteFrom) throws SQLException {
        if (where == null) {
            return "";
        }

        String whereSQL = whereToSQL(dbInstance, where, tableToUpdateOrDeleteFrom);
        if (whereSQL.length() == 0) {
            return "";
        }
        return "WHERE " + whereSQL;
    }

    /**
     * Converts the Where for the dialect, then renders it. Connectors become a parenthesised pair,
     * and an empty side is dropped, so "x = ?" with an empty right side gives "(x = ?)". An empty
     * IN list becomes the dialect's impossible-match expression, and an empty list under any other
     * operator renders nothing.
     */
    static String whereToSQL(DBInstance dbInstance, Where where, String tableToUpdateOrDeleteFrom) throws SQLException {
        StringBuilder query = new StringBuilder(256);
        where = where.convertWhereForDBInstance(dbInstance);
        Where.Mode whereMode = where.getMode();
        Where.Operator whereOperator = where.getOperator();
        Types.Type whereType = where.getType();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            String where1 = whereToSQL(dbInstance, where.getWhere1(), tableToUpdateOrDeleteFrom);
            String where2 = whereToSQL(dbInstance, where.getWhere2(), tableToUpdateOrDeleteFrom);
            if (where1.length() > 0 || where2.length() > 0) {
                query.append("(");
                query.append(where1);
                if (where1.length() > 0 && where2.length() > 0) {
                    query.append(Where.Connector.OR.equals(where.getConnector()) ? " OR " : " AND ");
                }
                query.append(where2);
                query.append(")");
            }
        } else if (!Where.Mode.MULTIPLEVALUES.equals(whereMode)
                || where.getValues() != null) {
            if (Where.Mode.MULTIPLEVALUES.equals(whereMode) && where.getValues().length == 0) {
                if (Where.Operator.IN.equals(whereOperator) || Where.Operator.IN_CASE_INSENSITIVE.equals(whereOperator)) {
                    query.append(dbInstance.getImpossibleMatchExpression());
                }
            } else {
                if (where.getSqlExpression() != null) {
                    query.append(where.getSqlExpression().toSQL(dbInstance));
                } else {
                    // Case-insensitive operators on string types wrap both the column and the
                    // value in UPPER().
                    boolean toUpper = isWhereCaseInsensitiveOnString(whereOperator, whereType);

                    if (toUpper) {
                        query.append("UPPER(");
                    }
                    if (where.getTable() != null) {
                        query.append(dbInstance.getDatabaseIdentifier(where.getTable()));
                        query.append('.');
                    }
                    query.append(dbInstance.sqlIdentifier(where.getColumn()));
                    if (toUpper) {
                        query.append(')');
                    }
                }

                query.append(' ');
                // The operator writes its own SQL keyword into the buffer.
                whereOperator.toString(query);

                if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                    query.append(' ');
                    if (Where.Mode.MULTIPLEVALUES.equals(whereMode)) {
                        query.append('(');
                        for (int i = 0; i < where.getValues().length; i++) {
                            if (i != 0) {
                                query.append(", ");
                            }
                            // One placeholder per value. setForWhereSub binds the same count in
                            // the same order.
                            query.append('?');
                        }
                        query.append(')');
                    } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                        Select whereSelect = where.getSelect();
                        String tableName = whereSelect.getTableName();
                        String[] columns = whereSelect.getColumnsAsStrings();
                        Criteria criteria = whereSelect.getCriteria();
                        boolean usingJoins = usingJoins(criteria);
                        // Do not allow sub-selects for locking selects.
                        String subSelect = PersistentPeer.getSelectQuery(dbInstance, tableName, columns, usingJoins, criteria, PersistentPeer.QueryType.NORMAL, null);
                        // Tells the dialect whether the subselect reads the table being updated or
                        // deleted from, which it may need to wrap.
                        boolean sameTable = tableName.equals(tableToUpdateOrDeleteFrom);
                        query.append('(');
                        dbInstance.appendSubSelectToQuery(query, subSelect, tableName, sameTable);
                        query.append(')');
                    } else if (Types.LITERAL_SQL.equals(whereType)) {
                        // LITERAL_SQL values are written into the text as is and no parameter is
                        // bound for them.
                        query.append(where.getValue());
                    } else {
                        if (isWhereCaseInsensitiveOnString(whereOperator, whereType)) {
                            query.append("UPPER(?)");
                        } else {
                            query.append('?');
                        }
                        if (where.hasEscape()) {
                            dbInstance.appendEscapeForSql(query, whereOperator);
                        }
                    }
                }
            }
        }

        return query.toString();
    }

    private static boolean isWhereCaseInsensitiveOnString(Where.Operator operator, Types.Type type) {
        return (Where.Operator.NOT_LIKE_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.LIKE_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.NOT_EQUAL_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.EQUAL_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.IN_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.NOT_IN_CASE_INSENSITIVE.equals(operator))
                && (Types.Type.VARCHAR.equals(type)
                || Types.Type.LONGVARCHAR.equals(type)
                || Types.Type.CLOB.equals(type)
                || Types.Type.CHAR.equals(type));
    }

    /**
     * Binds in placeholder order: select-part ORDER BY parameters, join parameters, where
     * parameters, then ORDER BY expression parameters. The result is the next free index, which is
     * checked against the dialect's parameter maximum.
     */
    static final int setParametersWithValidation(DBInstance dbInstance, Criteria crit, QueryType queryType,
            PreparedStatement ps, int index) throws SQLException {
        // Set the parameters in proper order:
        int result = setForSelect(dbInstance, crit, queryType, ps, index);

        // Handle parameters in a Joins value
        result = setForWhere(dbInstance, crit, ps, result);
        result = setForOrderBy(dbInstance, crit.getOrderBy(), ps, result);

        // The value checked is the next free index, which is one more than the bound count when
        // numbering started at 1.
        validateParameters(dbInstance, result);
        return result;
    }

    private final static int setParametersWithValidation(DBInstance dbInstance, Where where, PreparedStatement ps,
            int index) throws SQLException {
        // Wraps the Where in a Criteria so only join and where parameters are bound.
        return setParametersWithValidation(dbInstance, new Criteria(where), ps, index);
    }

    private final static int setParametersWithValidation(DBInstance dbInstance, Criteria crit, PreparedStatement ps,
            int index) throws SQLException {
        // Handle parameters in a Criteria's Where.
        int result = setForWhere(dbInstance, crit, ps, index);
        validateParameters(dbInstance, result);
        return result;
    }

    /**
     * Enforced only when the dialect turns enforcement on and has a positive maximum.
     */
    private static final void validateParameters(DBInstance dbInstance, int count) throws SQLException {
        if (dbInstance.isEnforceMaximumPreparedStatemementParameters()
                && dbInstance.getMaximumPreparedStatementParameters() > 0
                && dbInstance.getMaximumPreparedStatementParameters() < count) {
            throw new SQLException("Too many parameters (" + count
                    + ") to prepared statement, max: "
                    + dbInstance.getMaximumPreparedStatementParameters());
        }
    }

    private static int setForWhere(DBInstance dbInstance, Where where, PreparedStatement ps, int index) throws SQLException {
        return setForWhere(dbInstance, new Criteria(where), ps, index);
    }

    /**
     * Join parameters come before where parameters, because join text sits in the FROM clause
     * ahead of WHERE.
     */
    private static int setForWhere(DBInstance dbInstance, Criteria crit, PreparedStatement ps, int index) throws SQLException {
        int result = setForJoin(dbInstance, crit, ps, index);
        if (crit.getWhere() == null) {
            return result;
        }
        return setForWhereSub(dbInstance, crit.getWhere(), ps, result);
    }

    /**
     * Must walk the tree exactly as whereToSQL does, with the same dialect conversion, so every
     * value lands on its own placeholder. SQL expression parameters come first, and IS NULL and
     * LITERAL_SQL leaves bind nothing.
     */
    private static int setForWhereSub(DBInstance dbInstance, Where where, PreparedStatement ps, int index) throws SQLException {
        where = where.convertWhereForDBInstance(dbInstance);
        Where.Mode whereMode = where.getMode();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            index = setForWhereSub(dbInstance, where.getWhere1(), ps, index);
            index = setForWhereSub(dbInstance, where.getWhere2(), ps, index);
        } else {
            if (where.getSqlExpression() != null
                    && where.getSqlExpression().getWhereList() != null) {
                for (Where whenWhere : where.getSqlExpression().getWhereList()) {
                    index = setForWhereSub(dbInstance, whenWhere, ps, index);
                }
            }

            Where.Operator whereOperator = where.getOperator();
            Types.Type whereType = where.getType();
            if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                // A throwaway column that only carries the Where's type for binding.
                SchemaColumn<?> c = new SchemaColumn<>("", whereType, null, false);
                if (Where.Mode.MULTIPLEVALUES.equals(whereMode)) {
                    boolean convertToUpper =
                            (Where.Operator.NOT_IN_CASE_INSENSITIVE.equals(whereOperator) || Where.Operator.IN_CASE_INSENSITIVE.equals(whereOperator))
                                    && (Types.Type.VARCHAR.equals(whereType) || Types.Type.LONGVARCHAR.equals(whereType) || Types.Type.CLOB.equals(whereType) || Types.Type.CHAR.equals(whereType));
                    for (Object o : where.getValues()) {
                        // Values of case-insensitive IN lists are upper-cased to match the
                        // UPPER(column) written in the SQL.
                        if (convertToUpper && o instanceof String) {
                            o = ((String) o).toUpperCase();
                        }
                        dbInstance.setPropertyForPreparedStatement(c.getType(), ps, index, o, c.getTrimOption());
                        index++;
                    }
                } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                    // Subselect parameters, including those of the temporary-table selects made by
                    // preWhere, are bound in place.
                    index = setForWhere(dbInstance, where.getSelect().getCriteria(), ps, index);
                } else if (!Types.LITERAL_SQL.equals(whereType)) {
                    dbInstance.setPropertyForPreparedStatement(c.getType(), ps, index, where.getValue(), c.getTrimOption());
                    index++;
                }
            }
        }

        return index;
    }

    /**
     * Only order items built from SQL expressions carry parameters.
     */
    private static int setForOrderBy(DBInstance dbInstance, OrderBy orderBy, PreparedStatement ps, int index) throws SQLException { // NOSONAR sql is set via stored values NOPMD
        if (orderBy == null) {
            return index;
        }
        // Handle parameters in a sqlExpression's whereList.
        for (OrderBy.OrderByItem item : orderBy.getOrderBys()) {
            if (item.getSqlExpression() != null) {
                List<Where> whenWhere = item.getSqlExpression().getWhereList();
                if (whenWhere != null) {
                    for (Where where : whenWhere) {
                        index = setForWhere(dbInstance, where, ps, index);
                    }
                }
            }
        }
        return index;
    }

    /**
     * The dialect's select-part text is written to a scratch buffer. When it is not empty, the
     * ORDER BY expressions appear there as well, so their parameters must be bound first.
     */
    private static int setForSelect(DBInstance dbInstance, Criteria crit, QueryType queryType, PreparedStatement ps, int index) throws SQLException { // NOSONAR sql is set via stored values NOPMD
        OrderBy orderBys = crit.getOrderBy();
        if (orderBys != null && crit.isUsingLimitAndOffset() && canUseQueryLimit(dbInstance) && queryType.equals(PersistentPeer.QueryType.NORMAL)) {
            StringBuilder temp = new StringBuilder();
            dbInstance.appendSelectForLimit(temp, "");
            if (temp.length() != 0) {
                return setForOrderBy(dbInstance, orderBys, ps, index);
            }
        }
        return index;
    }

    /**
     * Subselect joins bind their criteria before the join's own ON condition, in the same order
     * the text is written.
     */
    private static int setForJoin(DBInstance dbInstance, Criteria crit, PreparedStatement ps, int index) throws SQLException { // NOSONAR sql is set via stored values NOPMD
        // Handle parameters in a Joins value.
        boolean usingJoins = usingJoins(crit);
        if (usingJoins) {
            for (Joins.Join j : crit.getJoins().getJoins()) {
                if (j.getSelectToJoin() != null) {
                    index = setForWhere(dbInstance, j.getSelectToJoin().getCriteria(), ps, index);
                }
                if (j.getWhere() != null) {
                    index = setForWhere(dbInstance, j.getWhere(), ps, index);
                }
            }
        }
        return index;
    }

    /**
     * Counts parameters and collects the IN-list conditions. If the total reaches the dialect's
     * prepared-statement maximum, or the largest list exceeds the per-list threshold, lists are
     * turned into temporary-table subselects, largest first, until both limits hold. With a
     * maximum of 2000, a threshold of 500, lists of 1500, 600 and 30, and 5 other values, the
     * first two lists are converted, leaving 35 parameters.
     */
    private static void preWhere(Where where, IDBSession session) throws SQLException {
        List<Where> multiValueWheres = new ArrayList<Where>();
        int paramCount = browseWhereTree(where, 0, multiValueWheres);

        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // Only make the conversion if the number of params is over JDBC limits
        // or the criteria returns a lot of values (it is worth it in terms of speed)
        if (paramCount > 0 && !multiValueWheres.isEmpty()) {
            int singleTempTableParamRequirement = dbInstance.getUseTemporaryTableForMultiValueWheresBiggerThan();
            int overallTempTableParamLimit = dbInstance.getMaximumPreparedStatementParameters();
            // Order the Wheres according to the number of values, descending.
            Collections.sort(multiValueWheres, (w1, w2) -> w2.getValues().length - w1.getValues().length);

            if (paramCount >= overallTempTableParamLimit
                    || multiValueWheres.get(0).getValues().length > singleTempTableParamRequirement) {

                // The counter gives each converted list its own temporary table instance and is
                // written back to the session afterwards.
                int temporaryTableInstance = session.getTemporaryTableInstance();
                for (Where w : multiValueWheres) {
                    int length = w.getValues().length;
                    // Stop Where conversions only when no more than MAXIMUM_PREPARED_STATEMENT_PARAMETERS are
                    // left and values of below USE_TEMPORARY_TABLE_FOR_MULTI_VALUE_WHERES_BIGGER_THAN
                    if (paramCount < overallTempTableParamLimit
                            && length <= singleTempTableParamRequirement) {
                        break;
                    }

                    log.debug("Converting where clause from MULTIPLEVALUES to SUBSELECT of temp table, number of values: " + length);
                    Where.Operator whereOperator = w.getOperator();
                    if ((Where.Operator.NOT_IN_CASE_INSENSITIVE.equals(whereOperator) || Where.Operator.IN_CASE_INSENSITIVE.equals(whereOperator))
                            && (Types.Type.VARCHAR.equals(w.getType()) || Types.Type.LONGVARCHAR.equals(w.getType()) || Types.Type.CLOB.equals(w.getType()) || Types.Type.CHAR.equals(w.getType()))) {
                        Object[] values = w.getValues();
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] instanceof String) {
                                // Values are upper-cased in place in the Where's own array before
                                // they are stored, because the subselect has no UPPER() on its
                                // values.
                                values[i] = ((String) values[i]).toUpperCase();
                            }
                        }
                    }
                    // The values go into a temporary table, and the condition becomes IN (SELECT
                    // COLUMN_OBJECT FROM that table).
                    TemporaryTable tt = TemporaryTableFactory.useGlobalTemporaryTableWithObjectArray(w.getValues(), w.getType(), ++temporaryTableInstance, session);
                    w.setSelect(Select.SelectHelper.create(tt.getTableName(), "COLUMN_OBJECT"));
                    w.setMode(Where.Mode.SUBSELECT);
                    w.setModeConvertedToSubSelect(true);

                    // Converted values no longer count toward the statement's parameters.
                    paramCount -= length;
                }
                session.setTemporaryTableInstance(temporaryTableInstance);
            }
        }
    }

    /**
     * Returns the running parameter count. IN lists count one per value, IS NULL and IS NOT NULL
     * count none, subselects add their own where, and any other leaf counts one.
     */
    private static int browseWhereTree(Where where, int paramCount, List<Where> multiValueWheres) {
        if (where == null) {
            return paramCount;
        }
        Where.Mode whereMode = where.getMode();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            paramCount = browseWhereTree(where.getWhere1(), paramCount, multiValueWheres);
            paramCount = browseWhereTree(where.getWhere2(), paramCount, multiValueWheres);
        } else {
            Where.Operator whereOperator = where.getOperator();
            if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                if (Where.Mode.MULTIPLEVALUES.equals(whereMode)) {
                    // Empty value lists are collected as well
                    if (where.getValues() != null) {
                        multiValueWheres.add(where);
                        paramCount += where.getValues().length;
                    }
                } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                    paramCount = browseWhereTree(where.getSelect().getCriteria().getWhere(), paramCount, multiValueWheres);
                } else {
                    paramCount++;
                }
            }
        }
        return paramCount;
    }

    /**
     * Undoes preWhere: converted subselects go back to MULTIPLEVALUES. The value arrays keep any
     * upper-casing done during conversion.
     */
    private static void postWhere(Where where, Connection connection) throws SQLException {
        if (where == null) {
            return;
        }
        Where.Mode whereMode = where.getMode();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            postWhere(where.getWhere1(), connection);
            postWhere(where.getWhere2(), connection);
        } else {
            Where.Operator whereOperator = where.getOperator();
            if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                if (Where.Mode.SUBSELECT.equals(whereMode)
                        && where.isModeConvertedToSubSelect()) {
                    where.setSelect(null);
                    where.setMode(Where.Mode.MULTIPLEVALUES);
                    where.setModeConvertedToSubSelect(false);
                } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                    postWhere(where.getSelect().getCriteria().getWhere(), connection);
                }
            }
        }
    }

    /**
     * Returns the column names in schema order.
     */
    private static String[] columnsFromSchemaColumns(SchemaColumn<?>[] schemaColumns) {
        String columns[] = new String[schemaColumns.length];
        int i = 0;
        for (SchemaColumn<?> sc : schemaColumns) {
            columns[i] = sc.getName();
            i++;
        }
        return columns;
    }

    /**
     * Determine an appropriate approximation of the time, according to the DBInstance provided. This value is intended
     * to reflect the time according to the database server.
     */
    public static Date getCurrentTimestamp(IT0Session session) throws SQLException {
        // Asks the database for its current time with the dialect's SQL. Returns null if no row
        // comes back.
        DBInstance db = session.getPersistenceInstance().getDBInstance();
        try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, db.getCurrentTimestampSql());
                ResultSet rs = p.executeQuery()) {
            if (rs != null && rs.next()) {
                return rs.getTimestamp(1);
            }
        }
        return null;
    }

    public static Date getMinDate(String tableName, String fieldName, IDBSession s) throws SQLException {
        // No condition, so the minimum covers every row.
        return getMinDate(tableName, fieldName, null, s);
    }



    public static java.util.Date getMinDate(SchemaColumn<?> column, IDBSession s) throws SQLException {
        // Reads both the table and field names from the column.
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
        // Runs "SELECT min(field) FROM table" with an optional Where, without the criteria
        // processor. If more than one row came back, the last one read would win.
        QueryTracebackData tracebackData = getQueryTraceback(tableName, s.getTenantInfo());
        preWhere(where, s);
        Date d = null;
        String query = "SELECT " +
                       tracebackData.getSQLComment() +
                       " min(" + s.getPersistenceInstance().getDBInstance().sqlIdentifier(fieldName) + ") FROM " +
                       s.getPersistenceInstance().getDBInstance().getDatabaseIdentifier(tableName);
        if (where != null) {
            String whereClause = whereToSQLStatement(s.getPersistenceInstance().getDBInstance(), where);
            if (whereClause.length() > 0) {
                query += ' ';
            }
            query += whereClause;
        }
        DBInstance db = s.getPersistenceInstance().getDBInstance();
        try (PreparedStatement pstmt = s.getPersistenceInstance().getPreparedStatement(s, query, tracebackData)) {
            setParametersWithValidation(db, where, pstmt, 1);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                if (resultSet != null) {
                    while (resultSet.next()) {
                        d = resultSet.getTimestamp(1);
                    }
                }
            }
        }
        postWhere(where, s.getConnection());
        return d;
    }

    /**
     * Runs the dialect's cleanup statements for a temporary table. Warnings with vendor code 10000
     * are logged at debug, and all others at warn.
     */
    protected static void doCleaupTemporaryTable(TemporaryTable temporaryTable, IDBSession session) throws SQLException {
        final DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        final String[] queries = dbInstance.cleanupStatementsForTemporaryTable(temporaryTable);
        if (queries == null) {
            return;
        }
        final List<String> queryList = Arrays.asList(queries);
        BiConsumer<SQLWarning, String> warningConsumer = null;
        if (log.isWarnEnabled()) {
            warningConsumer = (w,query) ->
                {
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
        // Runs the validation query 5 times on one Statement and returns the mean time in
        // nanoseconds, using integer division. On a SQLException it logs and returns null. The
        // connection is closed in every case, even when it could not be opened.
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
                return (endTime - startTime) / queryCount;
            }
        } catch (SQLException sqlException) {
            log.warn("Exception caught getting db ping time, returning null.", sqlException);
        } finally {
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
        // Wraps every object's XML in one element with the given name, even when the collection is
        // empty.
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
        // An empty list gives 0. The auto-commit handling follows doBatchInsert: commit or
        // rollback around the batch, then auto-commit is turned back on. The table cache is
        // cleared only in the branch where auto-commit is switched off.
        if (array.isEmpty()) {
            return 0;
        }
        int result = 0;
        Connection connection = session.getConnection();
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
        // The SET list comes from the first object's modified columns and is used for every
        // object. Each object therefore writes its current values for those columns, even ones it
        // did not change itself. Each object adds one batch entry keyed by its primary key.
        SchemaTable schemaTable = array.get(0).getSchemaTable();
        SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
        String tableName = schemaTable.getTableName();
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        List<SchemaColumn> columnsForUpdateStatement = dbInstance.schemaColumnsForUpdateStatement(columns);
        SchemaColumn<?> primaryKeySchemaColumn = getPrimaryKeySchemaColumn(columns);
        Set<String> propertiesModified = array.get(0).getPropertiesModified();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        if (primaryKeySchemaColumn != null && propertiesModified.size() > 0) {
            StringBuilder query = new StringBuilder(512); //size is just a guesstimate
            // Here the traceback comment is placed before UPDATE.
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
            // The same processor filter is ANDed on for every object in the batch.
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
                for (PersistentObject<?> dbObj: array) {
                    Map<String, Object> dbObjProps = dbObj.getProperties();
                    for (SchemaColumn<?> column : columnsForUpdateStatement) {
                        if (!column.isPrimaryKey()) {
                            if (propertiesModified.contains(column.getName())) {
                                // Positions restart at 1 for each object, because each batch entry
                                // binds its own full set.
                                dbInstance.setPropertyForPreparedStatement(column.getType(), statement, index, dbObjProps.get(column.getName()), column.getTrimOption());
                                index++;
                            }
                        }
                    }
                    // set primary key
                    dbInstance.setPropertyForPreparedStatement(primaryKeySchemaColumn.getType(), statement, index, dbObjProps.get(primaryKeySchemaColumn.getName()), primaryKeySchemaColumn.getTrimOption());
                    // set potential where parameters
                    index++;
                    // Filter parameters follow the key. The index is then reset for the next
                    // object.
                    setParametersWithValidation(dbInstance, where, statement, index);
                    // add to batch
                    statement.addBatch();
                    index = 1; // reset
                }
                // Adds up the per-entry counts the driver reports.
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
        // Widens a non-null Integer to a Long, and null stays null.
        return null == i ? null : new Long(i.intValue());
    }


    /**
     * Requires both the global switch and dialect paging support. When either is missing, paging
     * moves a scrollable cursor and totals come from last().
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
        // A null handler means no notification is sent.
        if (null != notifHandler) {
            notifHandler.notifyCmdStart(tenantId,query);
        }    
    }
    private static void doNotifEndError(SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                     String query,
                                     Integer tenantId,
                                     SQLException sqlex) {
        if (null != notifHandler) {
            // Reported as failed along with the exception message.
            notifHandler.notifyCmdDone(tenantId,query,true,sqlex.getMessage());
        }
    }
    private static void doNotifEndOk(SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                     String query,
                                     Integer tenantId) {
        if (null != notifHandler) {
            // Reported as successful with no message.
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

        // Runs the statements in order, each on its own Statement. Each one is reported as started
        // and then done or failed, and the first failure stops the rest after it is logged and
        // reported. Warnings go to the callback only when one is given.
        for (String query : queries) {
            if (log.isDebugEnabled()) {
                log.debug("runStatements\n" + query);
            }
            doNotifStart(notifHandler,query,dbSession.getTenantInfo().getID());
            try (Statement statement = dbSession.getPersistenceInstance().getStatement(dbSession.getConnection());){
                statement.executeUpdate(query);
                doNotifEndOk(notifHandler,query,dbSession.getTenantInfo().getID());
                if (warnings != null) {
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
        // The dialect writes the statement that moves the table's sequence to the given value. It
        // runs with no notifications or warning handling.
        final DBInstance dbInstance = s.getPersistenceInstance().getDBInstance();
        SchemaTable table = new PersistentObjectFactory<>(clazz).newInstance().getSchemaTable();
        // Generate the query.
        final String updateSequenceQuery = dbInstance.createSequenceUpdateQuery(table, newSequenceValue);
        runStatements(Arrays.asList(updateSequenceQuery), dbInstance, null, null, s);
    }


}
