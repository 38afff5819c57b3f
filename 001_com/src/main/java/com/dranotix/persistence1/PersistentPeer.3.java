package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that build and run SQL for whole-table max, update and delete, and for per-object
 * update, delete and unique inserts. Every write path invalidates PersistentObjectCache for the
 * table it wrote.
 */
public class PersistentPeer {
    private static final Log log = LogFactory.getLog(PersistentPeer.class);

    enum QueryType { NORMAL, COUNT, SUM, MAX, MIN, FORUPDATE, FORUPDATE_FULLLOCK }

    // General purpose
    // SELECT MAX(column) FROM table WHERE ...
    public static<T> long doLongMax( Criteria criteriaParameter, String tableName, String columnName,
                                   IDBSession session )
    throws SQLException {
        // The processor may add conditions to the caller's criteria. preWhere runs before the SQL
        // is built, and postWhere runs after the statement is closed.
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        preWhere(criteria.getWhere(), session);

        // This stays 0 when no row comes back. JDBC getLong also returns 0 for SQL NULL, so an
        // empty match is indistinguishable from a real maximum of 0.
        long max = 0;

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // The traceback's SQL comment is embedded right after the verb, and the same data is
        // passed to getPreparedStatement.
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
            // JDBC parameter indexes are 1-based.
            index = setParametersWithValidation(dbInstance, criteria, QueryType.MAX, p, index);

            try (ResultSet rs = p.executeQuery()) {
                if ( rs != null && rs. next() ) {
                    max = rs.getLong(1);
                }
            }
        }

        // Reset the total on the criteria after the query
        criteria.setTotal(0);
        // postWhere is reached only when the query completes without an exception.
        postWhere(criteria.getWhere(), session.getConnection());

        return max;
    }

    // Update - Apply the processor to the new criteria and perform the appropriate operation:
    public static int doUpdate( String tableName,
                             Values values, Where whereParameter,
                             IDBSession session)
            throws SQLException {
        // A null or empty value set returns 0 without touching the database or the cache.
        if ( values == null ) {
            return 0;
        }
        Where where = applyCriteriaProcessor(tableName, new Criteria(whereParameter)).getWhere();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());

        ArrayList<Values.Value> v = values.getValues();
        if ( v.isEmpty() ) {
            return 0;
        }

        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // The SET clause and the bindings must both walk this same list, or the placeholders and
        // values shift.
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
            // The table qualifier is written only when the value names a table and the database
            // accepts qualified columns in UPDATE.
            if ( value.getTable() != null && dbInstance.isTableNameAllowedInUpdate() )
            {
                query.append(dbInstance.sqlIdentifier(dbInstance.getDatabaseIdentifier(value.getTable())));
                query.append('.');
            }
            query.append(value.getColumn());
            query.append(" = ?");
        }

        String whereSQL = whereToSQLStatement(dbInstance, where, tableName);
        // An empty where yields no WHERE clause, so every row of the table is updated.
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
            // The SET values are bound first, in the same order as the SET clause, and the where
            // parameters continue from the next index. For example, two values take 1 and 2, and
            // the where starts at 3.
            for (Values.Value value : valuesForUpdateStatement)
            {
                dbInstance.setPropertyForPreparedStatement( value.getType(), p, index, value.getValue(), null );
                index++;
            }

            index = setParametersWithValidation(dbInstance, where, p, index);

            result = p.executeUpdate();
        }

        // Any update invalidates every cached object of the table, whatever rows the where
        // matched.
        PersistentObjectCache.invalidate(tableName, session);

        postWhere(where, session.getConnection());

        return result;
    }

    public static void doDelete( String tableName,
                                 Where where,
                                 IDBSession session)
            throws SQLException {
        doDelete( tableName, where, null, session );
    }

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
        dbInstance.appendPostTableHints(query, hints);

        // A null where deletes every row of the table.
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

        // If the table has no primary key column, nothing is deleted and the cache is left alone.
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
        return doUpdatePrivate( object, session, true );
    }

    /**
     * The table name comes from the first element only. The cache is invalidated once for that
     * table after all rows are written, so the list is expected to hold a single table's objects.
     */
    protected static <T extends IDBSession> int doUpdate(  List<? extends PersistentObject<?>> list,
                                                         IDBSession session )
    throws SQLException {
        if ( list.isEmpty() ) return 0;
        String tableName = list.get(0).getSchemaTable().getTableName();

        int rowsUpdated = 0;
        for ( PersistentObject<?> po : list ) {
            // Per-object invalidation is suppressed here and done once after the loop.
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
            for (SchemaColumn<?> column : columnsForUpdateStatement) {
                if ( !column.isPrimaryKey() && propertiesModified.contains(column.getName()) ) {
                    if ( printedOne ) query.append(", ");
                    query.append(dbInstance.sqlIdentifier(column.getName()));
                    query.append(" = ?");
                    printedOne = true;
                }
            }

            // Returning here happens when only the key column was marked modified. No statement is
            // prepared, and the cache is not invalidated.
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
            // The processor's where is ANDed after the key condition. A row the processor filters
            // out is not updated and counts toward a result of 0.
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

            // Binding order must follow the SQL text: modified non-key columns, then the key, then
            // the processor's where parameters. For example, with two modified columns these take
            // 1 and 2, the key takes 3, and the where parameters start at 4.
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

                index = setParametersWithValidation(dbInstance, where, p, index);
                res = p.executeUpdate();

                // Modified flags are cleared only after executeUpdate returns. If it throws, or if
                // nothing was printed, the object keeps its pending changes.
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
        if ( log.isDebugEnabled() ) log.debug("In doUniqueBridgeInsert()");

        PersistentObject<?> existingPersistentObject = null;
        SchemaColumn<?>[] columns = object.getSchemaTable().getSchemaColumns();

        // Only foreign-key columns whose type may appear in a WHERE are matched. A null key
        // becomes IS NULL. If no column qualifies, the criteria carry no condition, and any row of
        // the table counts as existing.
        Criteria crit= new Criteria();
        for (SchemaColumn column : columns) {
            String columnName = column.getName();
            Types.Type columnType = column.getType();
            if (column.isForeignKey() && !Types.typeIsInvalidInWhere(columnType)) {
                Object value = object.getProperty(columnName);
                if (value == null) {
                    crit.where(Where.Connector.AND, column.isNull());
                } else {
                    crit.where(Where.Connector.AND, column.eq(value));
                }
            }
        }

        crit.setMaxRows(1);
        List<? extends PersistentObject> pObjs = doSelect(object.getClass(), crit, session);
        if ( pObjs.size() > 0 ) {
            existingPersistentObject = pObjs.get(0);
        } else {
            doInsert(object, session);
        }
        // Returns null when no match was found and the object was just inserted. A non-null result
        // is the existing row, and the passed object is then not saved.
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
        if ( log.isDebugEnabled() ) log.debug("In doUniquelyNamedInsert()");

        updateUniqueNamesForObject( object, isNewObject, session );
        object.save(session);
        return object;
    }

    // Update all unique names to a unique entry
    protected static PersistentObject updateUniqueNamesForObject( PersistentObject<?> object, boolean isNewObject, IDBSession session )
    throws SQLException {
        if ( log.isDebugEnabled() ) log.debug("In updateUniqueNamesForObject()");
        Criteria crit = new Criteria();

        // See if the object has a column marked unique
        List<SchemaColumn<?>> uniqueColumns = object.getUniqueColumns();
        // This requires the table to have a primary key column, because its name is read
        // unconditionally.
        SchemaColumn pkColumn = getPrimaryKeySchemaColumn(object.getSchemaTable().getSchemaColumns());
        String pkColumnName = pkColumn.getName();
        if ( uniqueColumns.size()>0 ) {
            for ( SchemaColumn column : uniqueColumns ) {
                // Columns for which isUniqueValueCanBeDuplicated() is false take no part in the
                // count or in the renaming below.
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
                Where notPKID = new Where( pkColumn, Where.Operator.NOT_EQUAL,
                                           object.getProperty( pkColumn.getName() ) );
                crit.where(Where.Connector.AND, notPKID);
            }

            if ( doCount(object.getClass(), crit, session) == 0 ) {
                // No match, name is unique
                uniqueName = true;
            }
            else {
                // There was a match, versionify the name
                name = defaultName + "_" + postCount;
            }
            // postCount advances on every pass, so the name set on a miss lines up with the next
            // count. Pass 1 tries the base name, and pass 2 tries _2.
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
        return getUniqueName(clazz, columnName.getName(), defaultName, session);
    }

    protected static <T extends PersistentReadableObject<?>> String getUniqueName(Class<T> clazz, String columnName, String defaultName, ITNSession session)
            throws SQLException {
        int postCount = 2;
        String name = defaultName;
        // Unlike getUniqueNameForObject, no row is excluded here. When an existing object's own
        // name is checked, its row counts as a match.
        while ( true ) {
            Criteria crit = new Criteria().where(columnName, name);
            if ( doCount(clazz, crit, session) == 0 ) {
                break;
            }
            name = defaultName + "_" + postCount++;
        }
        return name;
    }

}
