package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.EmbeddedInstance;
import com.dranotix.persistence1.db.OracleInstance;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that drop tables, test whether tables exist and read back table definitions
 * through JDBC metadata. They use the Oracle data dictionary and embedded system tables where the
 * instance type calls for them.
 */
public class PersistentPeer
{
    private static final Log log = LogFactory.getLog( PersistentPeer.class );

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
        final DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        String[] queries = dbInstance.dropTableStatementForSchemaTable(schemaTable);

        // With a non-null list, the statements are only collected; nothing is executed and no
        // notifications are sent.
        if (sqlCommands != null)
        {
            sqlCommands.addAll(Arrays.asList(queries));
        }
        else
        {
            for (String query : queries)
            {
                if (log.isDebugEnabled()) log.debug("doDropTable\n" + query);

                // Start is signalled before execution. End-ok is signalled before any warnings are
                // logged, and end-error is signalled just before the exception is rethrown, which
                // skips the remaining queries.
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
                            // Warnings that the instance maps to INFO are not logged.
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

    public static boolean tableExists(final SchemaTable schemaTable, final IDBSession dbInstance, final boolean optimize)
    throws SQLException
    {
        return tableExists(schemaTable.getTableName(), dbInstance, optimize);
    }

    public static boolean tableExists(final String tableName, final IDBSession session, final boolean optimize)
    throws SQLException
    {
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();

        DatabaseMetaData dmd = session.getConnection().getMetaData();
        String schema = dbInstance.getSchemaNameForDatabaseMetadata(dmd);
        String dbTableName = dbInstance.getDatabaseIdentifier(tableName);

        // Both sides are lowercased before comparison, so a match does not depend on how the
        // database folds identifier case.
        String lookingFor = dbTableName.toLowerCase();

        // The rows are shaped like getTables output, so column 3 is the table name in both paths.
        // The name is bound upper-cased and the schema is bound as the owner.
        if (optimize && dbInstance instanceof OracleInstance)
        {
            // On Oracle, query the data dictionary directly instead of the metadata API.
            String query = "SELECT NULL AS table_cat, o.owner AS table_schem, o.object_name AS table_name, " +
                    "o.object_type AS table_type, NULL AS remarks FROM all_objects o " +
                    "WHERE o.owner = ? AND o.object_name = ? AND o.object_type = 'TABLE'";

            try (PreparedStatement statement = session.getPersistenceInstance().getPreparedStatement(session, query))
            {
                dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 1, schema, null);
                dbInstance.setPropertyForPreparedStatement(Types.VARCHAR, statement, 2,
                        dbTableName.toUpperCase(), null);
                try (ResultSet rs = statement.executeQuery())
                {
                    while (rs.next())
                    {
                        if (rs.getString(3).toLowerCase().equals(lookingFor))
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        // Passing a null types array returns every table type, not only TABLE.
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

    public static boolean temporaryTableExists(final SchemaTable schemaTable,
                                               final IDBSession dbInstance)
    throws SQLException
    {
        // This applies only to tables marked temporary; any other table is rejected before the
        // database is touched.
        if (!schemaTable.isTemporary())
        {
            throw new IllegalArgumentException("Temporary Table Existence called on a non-temp table.");
        }

        DBInstance db = dbInstance.getPersistenceInstance().getDBInstance();

        // False is returned when the database cannot check, so false does not prove the table is
        // absent.
        return db.canCheckForTemporaryTableExistence()
                ? db.temporaryTableExists(schemaTable, dbInstance)
                : false;
    }

    protected static IUpdateTableResults doUpdateTable(final PersistentObject<?> object,
                                                       final SchemaManager.SchemaManagerNotificationHandler notifHandler,
                                                       final IDBSession session)
    throws SQLException
    {
        IUpdateTableResults updateTableResults = doUpdateTableGatherUpdateStatements(object, session);
        // The statements are gathered from the live definition first, then executed, and the
        // gathered results are returned to the caller.
        doUpdateTable(updateTableResults.sqlCommands(), notifHandler, session);
        return updateTableResults;
    }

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
                // Building a summary may throw; the exception is caught so that trace logging can
                // never abort the update.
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
        // This is null when the current definition could not be read, for example when the table
        // returned no columns.
        return updateTableResults;
    }

    /**
     * Reads the live definition of the desired table from JDBC metadata: its columns, foreign
     * keys, primary key, unique constraints and the indices matching desired ones. Indices that
     * are not recognized are recorded per column. Returns null when no columns are found.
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
                // The desired columns are passed so each metadata row can be interpreted against
                // them.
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
                // These are the getImportedKeys positions: 3 PKTABLE_NAME, 4 PKCOLUMN_NAME, 8
                // FKCOLUMN_NAME, 11 DELETE_RULE, 12 FK_NAME. A key on a column missing from
                // schemaColumnList is ignored.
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
                // Column 4 of getPrimaryKeys is COLUMN_NAME.
                String columnName = rs.getString(4);

                for (SchemaColumn<?> c : schemaColumnList)
                {
                    if (c.getName().equalsIgnoreCase(columnName))
                    {
                        c.setPrimaryKey(true);
                        // Every column reported as part of the primary key is also flagged
                        // auto-increment.
                        c.setAutoIncrement(true);
                        break;
                    }
                }
            }
        }

        ResultSet rs;

        // On Oracle, index info is read from the data dictionary directly so that
        // index names come back unmodified (used by indexNameMatchesDesiredUniqueIndex).
        PreparedStatement statement = null;

        if (dbInstance instanceof OracleInstance)
        {
            // The columns are aliased to match the getIndexInfo result layout: 4 NON_UNIQUE, 6
            // INDEX_NAME, 7 TYPE, 9 COLUMN_NAME, 10 ASC_OR_DESC, 13 FILTER_CONDITION. The loop
            // below reads both paths by position. Ordering by ordinal_position keeps each index's
            // columns in key order.
            String query = "SELECT null as table_cat, i.owner as table_schem, i.table_name, " +
                    "decode (i.uniqueness, 'UNIQUE', 0, 1) as non_unique, null as index_qualifier, i.index_name, " +
                    "1 as type, c.column_position as ordinal_position, c.column_name, null as asc_or_desc, " +
                    "i.distinct_keys as cardinality, i.leaf_blocks as pages, null as filter_condition " +
                    "FROM all_indexes i JOIN all_ind_columns c ON i.index_name = c.index_name " +
                    "WHERE i.table_name = ? AND i.owner = ? AND c.table_name = ? AND c.index_owner = ?  AND c.table_owner = ? " +
                    "ORDER BY non_unique, type, index_name, ordinal_position";

            statement = session.getPersistenceInstance().getPreparedStatement(session, query);
            dbInstance.setPropertyForPreparedStatement(java.sql.Types.VARCHAR, statement, 1,
                    tableName.toUpperCase(), null);
            dbInstance.setPropertyForPreparedStatement(java.sql.Types.VARCHAR, statement, 2, schemaName, null);
            dbInstance.setPropertyForPreparedStatement(java.sql.Types.VARCHAR, statement, 3,
                    tableName.toUpperCase(), null);
            dbInstance.setPropertyForPreparedStatement(java.sql.Types.VARCHAR, statement, 4, schemaName, null);
            dbInstance.setPropertyForPreparedStatement(java.sql.Types.VARCHAR, statement, 5, schemaName, null);

            rs = statement.executeQuery();
        }
        else
        {
            // With unique=false, all indexes are returned, and approximate=true lets the driver
            // use cached statistics.
            rs =
                dmd.getIndexInfo(
                        session.getPersistenceInstance().getDatabaseName(session.getTenantInfo()),
                        schemaName,
                        dbInstance.fixCaseForMetadataQuery(tableName), false, true);
        }

        while (rs.next())
        {
            // Column 7 is TYPE in the getIndexInfo layout, and 0 is tableIndexStatistic. The
            // Oracle query always returns 1 here, so on that path no row is skipped.
            if (rs.getShort(7) == 0) continue; //getShort(7) is tableIndexStatistic.  skip statistics.
            boolean nonUnique = rs.getBoolean(4);
            String indexName = rs.getString(6).toLowerCase();
            if (rs.wasNull()) continue; // skip statistics data
            // the column name is lowercased here;
            // keep the index name version with case intact.
            String rawIndexName = rs.getString(6);
            String columnName = rs.getString(9).toLowerCase();
            String sortOrder = rs.getString(10);
            // A null sort order, which is reported when the index does not support sorting, is
            // treated as ascending.
            final boolean indexAscending = sortOrder == null || sortOrder.equalsIgnoreCase("A");
            final String filterCondition = rs.getString(13);

            //This index is associated with an Oracle autogenerated index with an enforced
            // unique key.
            if (columnName.startsWith("sys_n")) 
            {
                // replace the generated column name with a placeholder
                columnName = "1";
            }

            // This starts true for every unique index row. It is cleared only when a matching
            // desired index is unique and has more than one column, so single-column unique
            // indexes become column-level unique keys.
            boolean createUniqueColumnConstraint = !nonUnique;
            // When the desired table declares no indices, nothing is added to schemaIndexList or
            // to the unrecognized map. Unique columns are still marked below.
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

                                createUniqueColumnConstraint = false;
                            }

                        }
                   }
                }
                // Only an index that matched no desired index is recorded. For each lowercased
                // column name, a later index overwrites an earlier one.
                if (!indexMatched)
                {
                    // Marks the index as being an unrecognized index for the specified column
                    // only if the column is in the desired schema table and not a primary or foreign key.
                    SchemaColumn<?> idxColumn = desiredSchema.get(columnName);
                    if (idxColumn != null && !idxColumn.isPrimaryKey() && !idxColumn.isForeignKey())
                    {
                        log.debug("Found an index in the database not present in the SchemaTable. tablename=" + tableName + "; columnName=" + columnName + "; indexName=" + rawIndexName);
                        unrecognizedIndicesPerColumn.put(columnName.toLowerCase(), rawIndexName);
                    }
                }
            }

            if (createUniqueColumnConstraint)
            {
                for (SchemaColumn<?> c : schemaColumnList)
                {
                    if (c.getName().equalsIgnoreCase(columnName))
                    {
                        // Primary key columns never get a unique key or a constraint name, even
                        // when a unique index covers them.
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
                                    // The name is looked up through SYSCONGLOMERATES, then
                                    // SYSKEYS, then SYSCONSTRAINTS. If several rows come back, the
                                    // last non-empty name wins. On any failure the warning is
                                    // logged and the conglomerate name is kept.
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
                            c.setUniqueConstraintName(rawIndexName);
                        }
                        // Only the first column whose name matches, ignoring case, is updated.
                        break;
                    }
                }
            }
        }

        // The index result set is closed here for both paths. The prepared statement exists only
        // on the Oracle path and is closed separately.
        rs.close();
        
        if (statement != null)
        {
            try { statement.close(); } catch (Throwable t)
            {
                log.warn("Unable to close statement", t);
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
            // When no index was collected, null is passed instead of an empty array.
            if (schemaIndexList.size() > 0)
            {
                schemaIndices = schemaIndexList.toArray(new SchemaIndex[schemaIndexList.size()]);
            }

            SchemaTable schemaTable = new SchemaTable(tableName, schemaColumns, schemaIndices, false);
            // Unrecognized indices are attached after construction, keyed by lowercased column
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

}
