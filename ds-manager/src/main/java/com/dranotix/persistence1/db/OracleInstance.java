/*
 * Adapts the shared database layer to Oracle. It writes Oracle DDL from schema descriptions
 * (national character and NUMBER types, a sequence plus a BEFORE INSERT trigger per primary key,
 * global temporary tables) and diffs a current table against a desired one into forward,
 * foreign-key and rollback statement lists. Connections are configured from database.Oracle.*
 * properties and switched to the tenant's user, through a proxy session when the pool is shared. A
 * failed proxy open records the user and throws a retry hint that isLogonException accepts, so the
 * retry grants CONNECT THROUGH first. Other methods manage tenant users, row limits, hints, errors
 * and LOB ordering.
 */
package com.dranotix.persistence1.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IUpdateTableResults;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.QueryHint;
import com.dranotix.persistence1.QueryHintFirstRows;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TableUsageInfo;
import com.dranotix.persistence1.TemporaryTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.UsageInfo;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.util.P1FeatureFlags;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.File;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * The DBInstance-derived class for Oracle.
 */
public class OracleInstance extends DBInstance {

    /**
     * Set of words prohibited from identifiers (column names, table names, etc.)
     */
    private static final Set<String> RESERVED_WORDS;

    /**
     * Message of the recoverable exception that requests a retry
     */
    private static final String EXCEPTION_RETRY_HINT = "DS-SQL-Retry";

    /*
     *  Oracle dictionary constraint name constants
     */
    private static final String UNIQUE = "U";
    /**
     * FOREIGN_KEY and UNIQUE are the CONSTRAINT_TYPE codes matched against ALL_CONSTRAINTS by
     * getRemoveConstraintAndIndexSQL. The names of new foreign key constraints are built with the
     * separate prefix "F" passed to getConstraintUID.
     */
    private static final String FOREIGN_KEY = "R";

    /**
     * These five flags hold their defaults until setDefaultConnectionProperties reloads them from
     * the Oracle.* settings. The first two are returned by the same-named accessor methods,
     * closeProxySessionOnConnClose is read by closeConnection and checkUserAfterTenantAssignment
     * by checkTenantUser. autoGrantProxyRight decides whether a failed proxy open in
     * tenantizeConnection is turned into a retry.
     */
    protected boolean addColumnExpressionToNullableFK = true;
    protected boolean addColumnExpressionToIndicies = true;
    protected boolean closeProxySessionOnConnClose = false;
    protected boolean checkUserAfterTenantAssignment = false;
    protected boolean autoGrantProxyRight = true;

    // Per host, the users that we attempted to open a proxy session for but
    // that did not have the proxy privilege.
    protected Map<String, Set<String>> usersNeedingProxyPrivilege = new HashMap<>();

    /**
     * Used by getConnectionString when Oracle.server carries no ":port" suffix, e.g. a server of
     * dbhost becomes host dbhost, port 1521.
     */
    public static final String DEFAULT_PORT = "1521";

    /*
     * DDL lock timeout in seconds.
     */
    private static int defaultDdlTimeoutInitial = 30;
    /**
     * Starts from the static initial value and is replaced by Oracle.ddlLockTimeout in
     * setDefaultConnectionProperties; getDefaultDdlTimeout returns it.
     */
    private int defaultDdlTimeout = defaultDdlTimeoutInitial;

    /**
     * A first pass over the desired columns emits ADD, UPDATE plus MODIFY, or MODIFY statements,
     * each with a matching rollback statement. Constraints and indexes are then appended by one of
     * two helpers chosen per tenant by a feature flag. Columns that exist only in the current
     * table are not dropped here. The result exposes the same ArrayList instances filled here.
     */
    @Override
    public IUpdateTableResults alterTableStatementsForSchemaTable(final SchemaTable currentSchemaTable,
                                                                  final SchemaTable desiredSchemaTable, final DatabaseMetaData dmd, final IDBSession session) {
        // Desired names pass through getDatabaseIdentifier so they can be compared, ignoring case,
        // with the names held in currentSchemaTable.
        String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
        final List<String> queries = new ArrayList<>();
        final List<String> foreignKeyCommands = new ArrayList<>();
        final List<String> rollbackQueries = new ArrayList<>();
        for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {
            boolean columnFound = false;
            // columnChanged starts true and is cleared only when a same-named column is found and
            // sqlColumnsEquals accepts it. A column that is not found keeps it true, but that case
            // is handled by the columnFound branch instead.
            boolean columnChanged = true;
            boolean columnNullableChanged = false;
            boolean columnTypeChanged = false;
            boolean currentIsPastDesired = false;
            boolean incorrectColumnSize = false;
            SchemaColumn<?> previousColumn = null;
            // check to see if this column is in our existing table or not
            for (SchemaColumn<?> cc : currentSchemaTable.getSchemaColumns()) {

                // case-insensitive compare of the column names
                if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(cc.getName())) {

                    // When the columns differ, the checks below work out which parts changed:
                    // size, type and nullability. Each part becomes a separate clause in the
                    // MODIFY statement.
                    if (sqlColumnsEquals(c, cc)) {
                        columnChanged = false;
                    }
                    else {
                        // for varchar and varbin, only the desired
                        // table is allowed to have a smaller size
                        if (sqlColumnRequiresSize(c) && c.getSize(this) != cc.getSize(this)) {
                            // Size only matters for types that sqlColumnRequiresSize accepts, e.g.
                            // VARCHAR up to 2000. currentIsPastDesired is set when the existing
                            // column is wider, such as a current NVARCHAR2(200) against a desired
                            // size of 100.
                            incorrectColumnSize = true;
                            switch (cc.getType()) {
                                case VARCHAR:
                                case VARBINARY:
                                    currentIsPastDesired = cc.getSize(this) > c.getSize(this);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // previousColumn is kept so the rollback MODIFY can restore the current
                        // column's type.
                        previousColumn = cc;

                        // Some type differences are treated as no change to
                        // the column type.
                        if (!c.getType().equals(cc.getType())) {
                            // A type difference starts as a change and is cleared below for pairs
                            // that share the same Oracle storage.
                            columnTypeChanged = true;
                        }
                        // CLOB and LONGVARCHAR both map to NCLOB in getColumnType, so a switch
                        // between them needs no MODIFY in either direction.
                        if (columnTypeChanged && Types.CLOB.equals(c.getType()) && Types.LONGVARCHAR.equals(
                             cc.getType()) || Types.LONGVARCHAR.equals(c.getType()) && Types.CLOB.equals(
                             cc.getType())) {
                            columnTypeChanged = false;
                        }

                        // A current TIMESTAMP column matches a desired DATE
                        if (columnTypeChanged && Types.DATE.equals(c.getType()) && Types.TIMESTAMP.equals(
                                cc.getType())) {
                            columnTypeChanged = false;
                        }

                        // A current INTEGER column matches a desired BIGINT
                        if (columnTypeChanged && Types.BIGINT.equals(c.getType()) && Types.INTEGER.equals(
                                cc.getType())) {
                            // Oracle stores an INTEGER column as NUMBER(38), the same type
                            // getColumnType writes for BIGINT, so no conversion is needed.
                            columnTypeChanged = false;
                        }

                        // Nullability changes on string types are ignored. Oracle stores '' as
                        // NULL, so a NOT NULL string column could not hold an empty string, and
                        // typeNeedsSpecialEmptyStringHandling marks these types.
                        if (c.isAllowNull() != cc.isAllowNull()) {
                            // on oracle, '' is the same as null
                            if (!typeNeedsSpecialEmptyStringHandling(c.getType())) {
                                columnNullableChanged = true;
                            }
                        }
                    }
                    columnFound = true;
                    break;
                }
            }
            // The new column gets a DEFAULT whenever it is NOT NULL so that existing rows receive
            // a value, giving ALTER TABLE T ADD (C INTEGER DEFAULT <default> NOT NULL). String
            // types are always added as nullable. The rollback drops the column again.
            if (!columnFound) {
                StringBuilder query = new StringBuilder(256);
                query.append("ALTER TABLE ");
                query.append(tableName);
                query.append(" ADD (");
                query.append(sqlIdentifier(c.getName()));
                query.append(" ");
                query.append(getColumnType(c));
                if (!c.isAllowNull() && !typeNeedsSpecialEmptyStringHandling(c.getType())) {
                    query.append(" DEFAULT ");
                    query.append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));
                    query.append(" NOT NULL");
                }
                query.append(')');
                queries.add(query.toString());

                // add rollback statements
                StringBuilder rollbackQuery = new StringBuilder(256);
                rollbackQuery.append("ALTER TABLE ");
                rollbackQuery.append(tableName);
                rollbackQuery.append(" DROP (");
                rollbackQuery.append(sqlIdentifier(c.getName()));
                rollbackQuery.append(')');
                rollbackQueries.add(rollbackQuery.toString());
            }
            else if (columnChanged) {
                // Before a column becomes NOT NULL, its existing NULLs are overwritten with the
                // default; otherwise the MODIFY below would fail on rows holding NULL. This UPDATE
                // is queued ahead of the MODIFY and has no rollback.
                if (columnNullableChanged && !c.isAllowNull()) {
                    StringBuilder query = new StringBuilder(128);
                    query.append("UPDATE ");
                    query.append(tableName);
                    query.append(" SET ");
                    query.append(sqlIdentifier(c.getName()));
                    query.append("=");
                    query.append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));
                    query.append(" WHERE ");
                    query.append(sqlIdentifier(c.getName()));
                    query.append(" IS NULL");
                    queries.add(query.toString());
                }

                // Shortening a VARCHAR or VARBINARY column is not supported,
                // only warn about it.
                if (incorrectColumnSize && currentIsPastDesired) {
                    log.warn("NOT SUPPORTED - VARCHAR or VARBINARY Columns cannot be shortened. TABLE-NAME: " +
                            tableName + " COLUMN-NAME: " + c.getName());
                } // Make the necessary changes to the field
                else if (columnNullableChanged || columnTypeChanged || incorrectColumnSize) {

                    // Only the parts that changed are written. A size change alone on a VARCHAR
                    // gives ALTER TABLE T MODIFY (C NVARCHAR2 (300)). A nullability change alone
                    // gives MODIFY (C NOT NULL) or MODIFY (C NULL).
                    StringBuilder query = new StringBuilder(256);
                    query.append("ALTER TABLE ");
                    query.append(tableName);
                    query.append(" MODIFY (");
                    query.append(sqlIdentifier(c.getName()));
                    query.append(' ');

                    if (columnTypeChanged || incorrectColumnSize) {
                        query.append(getColumnType(c));
                    }
                    if (columnNullableChanged) {
                        if (!typeNeedsSpecialEmptyStringHandling(c.getType())) {
                            if (!c.isAllowNull()) {
                                query.append(" NOT NULL");
                            }
                            else {
                                query.append(" NULL");
                            }
                        }
                    }

                    query.append(')');

                    queries.add(query.toString());

                    // add rollback statements
                    StringBuilder rollbackquery = new StringBuilder(256);
                    // The rollback mirrors the forward MODIFY: it restores previousColumn's type
                    // and inverts the nullability clause.
                    rollbackquery.append("ALTER TABLE ");
                    rollbackquery.append(tableName);
                    rollbackquery.append(" MODIFY (");
                    rollbackquery.append(sqlIdentifier(c.getName()));
                    rollbackquery.append(' ');

                    if (columnTypeChanged || incorrectColumnSize) {
                        rollbackquery.append(getColumnType(previousColumn));
                    }
                    if (columnNullableChanged) {
                        if (!typeNeedsSpecialEmptyStringHandling(c.getType())) {
                            if (!c.isAllowNull()) {
                                rollbackquery.append(" NULL");
                            }
                            else {
                                rollbackquery.append(" NOT NULL");
                            }
                        }
                    }

                    rollbackquery.append(')');
                    rollbackQueries.add(rollbackquery.toString());
                }
            }
        }
        // The flag defaults to true, which selects alterTableConstraintsAndIndexes. Both helpers
        // append to the same three lists, and foreign key additions go only to foreignKeyCommands.
        if (getFeatureFlagClient().boolVariation(P1FeatureFlags.USE_REFACTORED_DBINSTANCE_CODE.getKey(),
                session.getTenantInfo().getID(), true)) {
            alterTableConstraintsAndIndexes(currentSchemaTable, desiredSchemaTable, queries, foreignKeyCommands,
                    rollbackQueries);
        }
        else {
            alterTableConstraintsAndIndexesOld(currentSchemaTable, desiredSchemaTable, tableName, queries,
                    foreignKeyCommands, rollbackQueries);
        }

        // The result hands out the lists directly rather than copies. sqlCommandsCacheable reports
        // true, and deferredCommands returns a new empty list on each call.
        IUpdateTableResults updateTableResults = new IUpdateTableResults() {

            @Override
            public List<String> sqlCommands() {
                return queries;
            }

            @Override
            public List<String> deferredCommands() {
                return new ArrayList<String>();
            }

            @Override
            public List<String> sqlRollbackCommands() {
                return rollbackQueries;
            }

            @Override
            public List<String> foreignKeyCommands() {
                return foreignKeyCommands;
            }

            @Override
            public boolean sqlCommandsCacheable() {
                return true;
            }
        };
        return updateTableResults;
    }

    /**
     * Older form of the constraint and index diff, used when the feature flag is off. It compares
     * the isUnique and isForeignKey flags of each desired column with the same-named current
     * column, then diffs the index lists by name. It does not call validateUniqueConstraint and
     * looks at isUnique rather than at the unique type.
     */
    private void alterTableConstraintsAndIndexesOld(final SchemaTable currentSchemaTable,
                                                    final SchemaTable desiredSchemaTable,
                                                    String tableName,
                                                    final List<String> queries,
                                                    final List<String> foreignKeyCommands,
                                                    final List<String> rollbackQueries) {
        for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {
            boolean uniqueAdd = false;
            boolean uniqueRemove = false;
            boolean foreignKeyAdd = false;
            boolean foreignKeyRemove = false;
            boolean foundInExistingTable = false;
            String dropFkRollbackQuery = null;
            String addFkRollbackQuery = null;
            SchemaColumn<?> oldSchemaColumn = null;
            for (SchemaColumn<?> cc : currentSchemaTable.getSchemaColumns()) {
                if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(cc.getName())) {
                    foundInExistingTable = true;
                    // Primary key columns are skipped, so no unique or foreign key change is
                    // derived for them.
                    if (!c.isPrimaryKey()) {
                        // check for changes in unique
                        if (c.isUnique() && !cc.isUnique()) {
                            uniqueAdd = true;
                        }
                        else if (!c.isUnique() && cc.isUnique()) {
                            uniqueRemove = true;
                        }
                        // check for changes in foreign key
                        if (c.isForeignKey() && !cc.isForeignKey()) {
                            // A column that newly becomes a foreign key only gets a constraint
                            // when shouldAddForeignKeyForColumn agrees.
                            foreignKeyAdd = shouldAddForeignKeyForColumn(c);
                        }
                        else if (!c.isForeignKey() && cc.isForeignKey()) {
                            foreignKeyRemove = true;
                        }
                        else if (c.isForeignKey() && cc.isForeignKey() && !compareForeignKeys(c, cc)) {
                            // A foreign key that now refers elsewhere is removed and re-added.
                            // This is the case that later triggers the swap of the rollback
                            // statements.
                            foreignKeyRemove = true;
                            foreignKeyAdd = true;
                        }
                        oldSchemaColumn = cc;
                    }
                    break;
                }
            }
            if (!foundInExistingTable && !c.isPrimaryKey()) {
                // Column wasn't in original table. Need to add an constraints
                // for it.

                if (c.isUnique()) {
                    uniqueAdd = true;
                }
                // A new column gets its foreign key here without the shouldAddForeignKeyForColumn
                // check that is applied to existing columns.
                if (c.isForeignKey()) {
                    foreignKeyAdd = true;
                }

                // If the column isn't in the existing table, then add the
                // column constraint on as it doesn't happen in the old alter
                // table sql
            }

            // Removal works from oldSchemaColumn, so the constraint dropped and the one the
            // rollback re-creates are both those of the current column.
            if (uniqueRemove && oldSchemaColumn != null) {

                String sql = getRemoveConstraintAndIndexSQL(tableName, oldSchemaColumn.getName(), UNIQUE);
                queries.add(sql);
                log.debug(String.format("Unique constraint check and removal SQL [%s]", sql));
                StringBuffer rollbackQuery = new StringBuffer();
                rollbackQuery.append("ALTER TABLE ");
                rollbackQuery.append(tableName);
                rollbackQuery.append(" ADD ");
                rollbackQuery.append(getConstraintUniqueForColumnSql(oldSchemaColumn));
                rollbackQueries.add(rollbackQuery.toString());
            }
            if (uniqueAdd) {
                StringBuilder query = new StringBuilder(128);
                query.append("ALTER TABLE ");
                query.append(tableName);
                query.append(" ADD ");
                String constraintName = getConstraintUID(UNIQUE, c);
                query.append(getConstraintUniqueForColumnSqlWithName(c, constraintName));
                queries.add(query.toString());
                // A rollback DROP CONSTRAINT is recorded only for existing columns. For a new
                // column, the DROP of the whole column recorded earlier also removes its
                // constraint.
                if (foundInExistingTable) {
                    StringBuffer rollbackQuery = new StringBuffer();
                    rollbackQuery.append("ALTER TABLE ");
                    rollbackQuery.append(tableName);
                    rollbackQuery.append(" DROP CONSTRAINT ");
                    rollbackQuery.append(constraintName);
                    rollbackQueries.add(rollbackQuery.toString());
                }
            }
            // The drop block is inserted at position 0 so it runs before any column MODIFY or
            // index statement already queued.
            if (foreignKeyRemove && oldSchemaColumn != null) {
                // add in the necessary rollback statements
                String sql = getRemoveConstraintAndIndexSQL(tableName, oldSchemaColumn.getName(), FOREIGN_KEY);
                queries.add(0, sql);
                StringBuffer rollbackQuery = new StringBuffer();
                rollbackQuery.append("ALTER TABLE ");
                rollbackQuery.append(tableName);
                rollbackQuery.append(" ADD ");
                rollbackQuery.append(getConstraintForeignKeyForColumnSql(oldSchemaColumn));
                addFkRollbackQuery = rollbackQuery.toString();
                rollbackQueries.add(addFkRollbackQuery);
                // Add in any indexes we dropped out b/c of the foreign key
                // constraints
                SchemaIndex[] allCurrentIndices = currentSchemaTable.getAllSchemaIndices(this, true);
                // The drop block also removes the TABLE_COLUMN index behind the key. The rollback
                // therefore re-creates the current index named by getUnrecognizedIndexPerColumn,
                // when one with that name exists.
                String fkIdxName = currentSchemaTable.getUnrecognizedIndexPerColumn(oldSchemaColumn.getName());
                for (SchemaIndex idx : allCurrentIndices) {
                    if (idx.getIndexName().equalsIgnoreCase(fkIdxName)) {
                        rollbackQueries.addAll(getIndexCreateStatements(desiredSchemaTable, idx));
                    }
                }
            }
             // The constraint name comes from getConstraintUID with prefix "F", and the same name
             // is used in the rollback DROP CONSTRAINT.
             if (foreignKeyAdd) {
                 StringBuilder query = new StringBuilder(64);
                query.append("ALTER TABLE ");
                query.append(tableName);
                query.append(" ADD ");
                String constraintName = getConstraintUID("F", c);
                query.append(getConstraintForeignKeyForColumnSqlWithName(c, constraintName));
                // order the foreign key commands because we have to execute
                // them last
                foreignKeyCommands.add(query.toString());
                if (foundInExistingTable) {
                    StringBuffer rollbackQuery = new StringBuffer();
                    rollbackQuery.append("ALTER TABLE ");
                    rollbackQuery.append(tableName);
                    rollbackQuery.append(" DROP CONSTRAINT ");
                    rollbackQuery.append(constraintName);
                    dropFkRollbackQuery = rollbackQuery.toString();
                    rollbackQueries.add(dropFkRollbackQuery);
                }
           }

            if (addFkRollbackQuery != null && dropFkRollbackQuery != null) {
                // reverse the alter table position so that when ran in reverse
                // we remove
                // the foreign key before dropping the index as per the error
                // SQL Error: ORA-02429: cannot drop index used for enforcement
                // of unique/primary key
                Collections.swap(rollbackQueries,
                        rollbackQueries.indexOf(addFkRollbackQuery),
                        rollbackQueries.indexOf(dropFkRollbackQuery));
            }
       }
        // Every current index name starts in indicesToDrop and is removed only when a desired
        // index of the same name, ignoring case, passes compareIndexes. Current {IX_A, IX_B}
        // against desired {IX_A unchanged, IX_B changed, IX_C} gives DROP INDEX IX_B at the front
        // of queries, plus creates for IX_B and IX_C at the end.
        SchemaIndex[] currentSchemaTableIndices = currentSchemaTable.getSchemaIndices();
        SchemaIndex[] desiredSchemaTableIndices = desiredSchemaTable.getSchemaIndices(this);
        Set<String> indicesToDrop = new HashSet<>();

        // Null index arrays are treated as empty, so a table without indexes goes through the same
        // loops.
        if (currentSchemaTableIndices == null) {
            currentSchemaTableIndices = new SchemaIndex[0];
        }
        if (desiredSchemaTableIndices == null) {
            desiredSchemaTableIndices = new SchemaIndex[0];
        }
        for (SchemaIndex i : currentSchemaTableIndices) {
            indicesToDrop.add(i.getIndexName());
        }
        for (SchemaIndex desiredIdx : desiredSchemaTableIndices) {
            boolean bCreateIndex = true;
            for (SchemaIndex currentIdx : currentSchemaTableIndices) {
                if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
                    if (compareIndexes(desiredIdx, currentIdx)) {
                        // index matches, no need to re-create - remove from
                        // drop list
                        indicesToDrop.remove(currentIdx.getIndexName());
                        bCreateIndex = false;
                    }
                    break;
                }
            }

            if (bCreateIndex) {
                queries.addAll(getIndexCreateStatements(desiredSchemaTable, desiredIdx));
                // Rollback drops for newly created indexes go to the front so they run before the
                // rollback statements queued earlier.
                rollbackQueries.addAll(0, getIndexDropStatements(desiredIdx));
            }
        }
        for (String indexToDrop : indicesToDrop) {
            // Drops go to position 0, so an old index is removed before a changed index with the
            // same name is created later in the list. The rollback re-creates the dropped index
            // from its current definition.
            queries.add(0, "DROP INDEX " + indexToDrop);
            for (final SchemaIndex i : currentSchemaTableIndices) {
                if (i.getIndexName().equals(indexToDrop)) {
                    rollbackQueries.addAll(getIndexCreateStatements(desiredSchemaTable, i));
                }
            }
        }
    }

    /**
     * Tests if unique constraint is valid and if not valid throws illegal
     * state exception
     *
     * @param desiredColumn The column to test if valid
     * @return whether the column is valid
     * @throws IllegalStateException in case column is not valid
     */
    @Override
    protected boolean validateUniqueConstraint(final SchemaColumn<?> desiredColumn) {
        // The base checks run first and may throw on their own. This override then rejects
        // UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN and returns true for every other unique type.
        super.validateUniqueConstraint(desiredColumn);

        if (SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType())) {
            throw new IllegalStateException(
                    "Unique columns with unique null values is currently not supported for Oracle. " +
                            "Invalid column " + desiredColumn.getName());
        }

        return true;
    }

    /**
     * Newer constraint and index diff. For each desired column it validates the unique type, asks
     * the base helpers whether a unique or foreign key must be added or removed, and emits
     * statements through the append helpers. An unsupported unique type throws
     * IllegalStateException, which ends alterTableStatementsForSchemaTable without a result.
     */
    private void alterTableConstraintsAndIndexes(final SchemaTable currentSchemaTable,
                                                 final SchemaTable desiredSchemaTable,
                                                 final List<String> queries,
                                                 final List<String> foreignKeyCommands,
                                                 final List<String> rollbackQueries) {
        String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
        for (final SchemaColumn<?> desiredColumn : desiredSchemaTable.getSchemaColumns()) {

            validateUniqueConstraint(desiredColumn);

            boolean shouldAddUniqueKey =
                    shouldAddNullableUniqueKeyExcludingNull(currentSchemaTable, desiredColumn) ||
                            shouldAddNonNullableUniqueKey(currentSchemaTable, desiredColumn);

            boolean shouldRemoveUniqueKey =
                    shouldRemoveNullableUniqueKeyExcludingNull(currentSchemaTable, desiredColumn) ||
                            shouldRemoveNonNullableUniqueKey(currentSchemaTable, desiredColumn);

            boolean foreignKeyAdd = addForeignKey(currentSchemaTable, desiredColumn);
            boolean foreignKeyRemove = removeForeignKey(currentSchemaTable, desiredColumn);

            // oldSchemaColumn stays null for primary keys, so no unique or foreign key removal is
            // emitted for them.
            SchemaColumn<?> oldSchemaColumn = desiredColumn.isPrimaryKey() ?
                    null : findColumn(currentSchemaTable, desiredColumn);
            String dropFkRollbackQuery = null;
            String addFkRollbackQuery = null;

            // For a column absent from the current table, the helper answers are replaced. A
            // unique key is added for the two unique types that sqlColumnsEquals also treats as
            // constrained. A foreign key is added only when shouldAddForeignKeyForColumn agrees.
            if (findColumn(currentSchemaTable, desiredColumn) == null && !desiredColumn.isPrimaryKey()) {

                // Handle the exceptional case when the column is not in the
                // existing table. Need to add an constraints for it.

                shouldAddUniqueKey = SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(
                        desiredColumn.getUniqueType()) ||
                        SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals(
                                desiredColumn.getUniqueType());

                foreignKeyAdd = desiredColumn.isForeignKey() && shouldAddForeignKeyForColumn(desiredColumn);
            }

            if (shouldRemoveUniqueKey && oldSchemaColumn != null) {
                appendUniqueRemoveQuery(oldSchemaColumn, tableName, queries, rollbackQueries);
            }

            if (shouldAddUniqueKey) {
                // The last argument decides whether a rollback DROP CONSTRAINT is recorded; for a
                // new column, the column DROP already undoes it.
                appendUniqueAddQuery(
                        desiredColumn,
                        tableName,
                        queries,
                        rollbackQueries,
                        findColumn(currentSchemaTable, desiredColumn) != null);
            }

            // addFkRollbackQuery and dropFkRollbackQuery are both non-null only when a foreign key
            // is replaced on an existing column, which is the case the swap below handles.
            if (foreignKeyRemove && oldSchemaColumn != null) {
                addFkRollbackQuery = appendForeignKeyRemove(
                        currentSchemaTable,
                        desiredSchemaTable,
                        tableName,
                        oldSchemaColumn,
                        queries,
                        rollbackQueries);
            }

            if (foreignKeyAdd) {
                dropFkRollbackQuery = appendForeignKeyAddQuery(
                        desiredColumn,
                        tableName,
                        foreignKeyCommands,
                        rollbackQueries,
                        findColumn(currentSchemaTable, desiredColumn) != null);
            }

            if (addFkRollbackQuery != null && dropFkRollbackQuery != null) {
                // reverse the alter table position so that when ran in reverse
                // we remove
                // the foreign key before dropping the index as per the error
                // SQL Error: ORA-02429: cannot drop index used for enforcement
                // of unique/primary key
                Collections.swap(rollbackQueries,
                    rollbackQueries.indexOf(addFkRollbackQuery),
                        rollbackQueries.indexOf(dropFkRollbackQuery));
            }
        }

        // Same index diff as in alterTableConstraintsAndIndexesOld; each tenant runs only one of
        // the two, depending on the feature flag.
        SchemaIndex[] currentSchemaTableIndices = currentSchemaTable.getSchemaIndices();
        SchemaIndex[] desiredSchemaTableIndices = desiredSchemaTable.getSchemaIndices(this);
        Set<String> indicesToDrop = new HashSet<>();

        if (currentSchemaTableIndices == null) {
            currentSchemaTableIndices = new SchemaIndex[0];
        }
        if (desiredSchemaTableIndices == null) {
            desiredSchemaTableIndices = new SchemaIndex[0];
        }
        for (SchemaIndex i : currentSchemaTableIndices) {
            indicesToDrop.add(i.getIndexName());
        }
        for (SchemaIndex desiredIdx : desiredSchemaTableIndices) {
            boolean bCreateIndex = true;
            for (SchemaIndex currentIdx : currentSchemaTableIndices) {
                if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
                    if (compareIndexes(desiredIdx, currentIdx)) {
                        // index matches, no need to re-create - remove from
                        // drop list
                        indicesToDrop.remove(currentIdx.getIndexName());
                        bCreateIndex = false;
                    }
                    break;
                }
            }

            if (bCreateIndex) {
                queries.addAll(getIndexCreateStatements(desiredSchemaTable, desiredIdx));
                rollbackQueries.addAll(0, getIndexDropStatements(desiredIdx));
            }
        }
        for (String indexToDrop : indicesToDrop) {
            queries.add(0, "DROP INDEX " + indexToDrop);
            for (final SchemaIndex i : currentSchemaTableIndices) {
                if (i.getIndexName().equals(indexToDrop)) {
                    rollbackQueries.addAll(getIndexCreateStatements(desiredSchemaTable, i));
                }
            }
        }
    }

    /**
     * Queues ALTER TABLE ... ADD for the foreign key in foreignKeyCommands and, for an existing
     * column, records the matching DROP CONSTRAINT among the rollbacks. Returns that rollback
     * text, or null for a new column, so the caller can recognise a replaced key and swap the
     * rollback order.
     */
    private String appendForeignKeyAddQuery(SchemaColumn<?> c,
                                            String tableName,
                                            List<String> foreignKeyCommands,
                                            List<String> rollbackQueries,
                                            boolean foundInExistingTable) {
        StringBuilder query = new StringBuilder(64);
        query.append("ALTER TABLE ");
        query.append(tableName);
        query.append(" ADD ");
        String constraintName = getConstraintUID("F", c);
        query.append(getConstraintForeignKeyForColumnSqlWithName(c, constraintName));
        // order the foreign key commands because we have to execute them last
        foreignKeyCommands.add(query.toString());
        if (foundInExistingTable) {
            StringBuffer rollbackQuery = new StringBuffer();
            rollbackQuery.append("ALTER TABLE ");
            rollbackQuery.append(tableName);
            rollbackQuery.append(" DROP CONSTRAINT ");
            rollbackQuery.append(constraintName);
            rollbackQueries.add(rollbackQuery.toString());
            return rollbackQuery.toString();
        }
        return null;
    }

    /**
     * Puts the PL/SQL drop block at the head of queries and records a rollback that adds the old
     * foreign key back. It also re-creates, in the rollback, any current index named by
     * getUnrecognizedIndexPerColumn, because the drop block removes the TABLE_COLUMN index too.
     * Returns the re-add text for the caller's swap.
     */
    private String appendForeignKeyRemove(SchemaTable currentSchemaTable,
                                          SchemaTable desiredSchemaTable, String tableName,
                                          SchemaColumn<?> oldSchemaColumn,
                                          List<String> queries,
                                          List<String> rollbackQueries) {
        String sql = getRemoveConstraintAndIndexSQL(tableName, oldSchemaColumn.getName(), FOREIGN_KEY);
        queries.add(0, sql);
        StringBuffer rollbackQuery = new StringBuffer();
        rollbackQuery.append("ALTER TABLE ");
        rollbackQuery.append(tableName);
        rollbackQuery.append(" ADD ");
        rollbackQuery.append(getConstraintForeignKeyForColumnSql(oldSchemaColumn));
        rollbackQueries.add(rollbackQuery.toString());

        SchemaIndex[] allCurrentIndices = currentSchemaTable.getAllSchemaIndices(this, true);
        String fkIdxName = currentSchemaTable.getUnrecognizedIndexPerColumn(oldSchemaColumn.getName());
        for (SchemaIndex idx : allCurrentIndices) {
            if (idx.getIndexName().equalsIgnoreCase(fkIdxName)) {
                rollbackQueries.addAll(getIndexCreateStatements(desiredSchemaTable, idx));
            }
        }
        return rollbackQuery.toString();
    }

    /**
     * Adds the unique constraint under the name from getConstraintUID. The rollback DROP
     * CONSTRAINT uses that same name and is recorded only when the column already existed.
     */
    private void appendUniqueAddQuery(SchemaColumn<?> c,
                                      String tableName,
                                      List<String> queries,
                                      List<String> rollbackQueries,
                                      boolean foundInExistingTable) {

        StringBuilder query = new StringBuilder(128);
        query.append("ALTER TABLE ");
        query.append(tableName);
        query.append(" ADD ");
        String constraintName = getConstraintUID(UNIQUE, c);
        query.append(getConstraintUniqueForColumnSqlWithName(c, constraintName));
        queries.add(query.toString());
        if (foundInExistingTable) {
            StringBuffer rollbackQuery = new StringBuffer();
            rollbackQuery.append("ALTER TABLE ");
            rollbackQuery.append(tableName);
            rollbackQuery.append(" DROP CONSTRAINT ");
            rollbackQuery.append(constraintName);
            rollbackQueries.add(rollbackQuery.toString());
        }
    }

    /**
     * Queues the block that drops the column's unique constraint and any index with the same name.
     * The rollback re-adds the constraint through getConstraintUniqueForColumnSql for the old
     * column, without the generated name used by appendUniqueAddQuery.
     */
    private void appendUniqueRemoveQuery(SchemaColumn<?> oldSchemaColumn,
                                         String tableName,
                                         List<String> queries,
                                         List<String> rollbackQueries) {

        String sql = getRemoveConstraintAndIndexSQL(tableName, oldSchemaColumn.getName(), UNIQUE);
        queries.add(sql);
        log.debug(String.format("Unique constraint check and removal SQL [%s]", sql));
        StringBuffer rollbackQuery = new StringBuffer();
        rollbackQuery.append("ALTER TABLE ");
        rollbackQuery.append(tableName);
        rollbackQuery.append(" ADD ");
        rollbackQuery.append(getConstraintUniqueForColumnSql(oldSchemaColumn));
        rollbackQueries.add(rollbackQuery.toString());
    }

    /**
     * Appends a sequence and a BEFORE INSERT trigger for the first primary key column, since
     * getIdentitySql adds no identity clause. The trigger fills the key with NVL, so an explicit
     * key value is kept and a NULL one gets the next sequence value. Table ORDERS with key ID
     * yields CREATE SEQUENCE <seq_ORDERS> CACHE 200 and a trigger selecting NVL(:new.ID,
     * <seq>.NEXTVAL) into :new.ID.
     */
    @Override
    public String[] createTableStatementsForSchemaTable(final SchemaTable schemaTable, ITenantInfo tenantInfo)
            throws SQLException {
        String[] tableCommands = super.createTableStatementsForSchemaTable(schemaTable, tenantInfo);

        // The tenant's Oracle user is placed before the sequence name in the trigger only when
        // PersistentPeer.isQueryTraceBackContentTenantIdEnabled is true.
        String username = tenantInfo.getProperties().getProperty("database.Oracle.user");

        for (SchemaColumn<?> column : schemaTable.getSchemaColumns()) {
            if (column.isPrimaryKey()) {

                List<String> queries = new ArrayList<>();
                StringBuilder query = new StringBuilder(1024);
                String tableName = getDatabaseIdentifier(schemaTable.getTableName());
                String seqName = getDatabaseIdentifier("seq_" + tableName);
                String trgName = getDatabaseIdentifier("trg_" + tableName);

                // The base statements come first so the table exists before the trigger that
                // refers to it.
                queries.addAll(Arrays.asList(tableCommands));

                query.append("CREATE SEQUENCE ").append(seqName).append(" CACHE 200");
                queries.add(query.toString());

                query.setLength(0);
                query.append("CREATE TRIGGER ");
                query.append(trgName);
                query.append(" BEFORE INSERT ON ");
                query.append(tableName);
                query.append("\nFOR EACH ROW\nBEGIN\n SELECT NVL(:new.");
                query.append(sqlIdentifier(column.getName()));
                query.append(", ");
                if (PersistentPeer.isQueryTraceBackContentTenantIdEnabled()) {
                    query.append(username).append('.');
                }

                query.append(seqName);
                query.append(".NEXTVAL)\n INTO :new.");
                query.append(sqlIdentifier(column.getName()));
                query.append("\n FROM DUAL;\nEND;");
                queries.add(query.toString());

                // Returning inside the loop means only the first primary key column gets a
                // sequence and trigger. A table without a primary key keeps the base statements
                // unchanged.
                return queries.toArray(new String[queries.size()]);
            }
        }
        return tableCommands;
    }

    /**
     * Each drop is wrapped in a PL/SQL block whose WHEN OTHERS handler discards any error. A
     * missing trigger, sequence or table therefore does not fail the drop. The trigger and
     * sequence names are derived as in createTableStatementsForSchemaTable, and the trigger is
     * dropped first.
     */
    @Override
    public String[] dropTableStatementForSchemaTable(final String schemaTableName) {
        List<String> queries = new ArrayList<>();
        String seqName = getDatabaseIdentifier("seq_" + schemaTableName);
        String trgName = getDatabaseIdentifier("trg_" + schemaTableName);
        queries.add("BEGIN\n EXECUTE IMMEDIATE 'DROP TRIGGER " + trgName + "';\n EXCEPTION WHEN OTHERS THEN NULL;\nEND;");
        queries.add("BEGIN\n EXECUTE IMMEDIATE 'DROP SEQUENCE " + seqName + "';\n EXCEPTION WHEN OTHERS THEN NULL;\nEND;");
        queries.add("BEGIN\n EXECUTE IMMEDIATE 'DROP TABLE " + schemaTableName + "';\n EXCEPTION WHEN OTHERS THEN NULL;\nEND;");
        return queries.toArray(new String[queries.size()]);
    }

    /**
     * For LONGVARCHAR and CLOB, the metadata size is halved, e.g. 4000 becomes 2000. Every other
     * type passes through unchanged.
     */
    @Override
    protected int getColumnSizeFromMetadata(final Types.Type type, final int columnSize) {
        switch (type) {
            case LONGVARCHAR:
            case CLOB:
                return columnSize / 2;
            default:
                return columnSize;
        }
    }

    /**
     * Text uses national character types. VARCHAR up to getMaxSqlVarchar (2000) becomes NVARCHAR2
     * (n) and anything larger NCLOB. VARBINARY up to 2000 becomes RAW (n), while larger sizes fall
     * through to BLOB. DECIMAL 10,2 gives NUMBER (10, 2). SMALLINT, BIGINT and BOOLEAN become
     * NUMBER(5), NUMBER(38) and NUMBER(1), the sizes getTypesType reads back.
     */
    @Override
    public String getColumnType(final SchemaColumn<?> schemaColumn) {
        StringBuilder query = new StringBuilder(100);
        Types.Type type = schemaColumn.getType();
        switch (type) {
            case VARCHAR:
                if (schemaColumn.getSize(this) <= getMaxSqlVarchar()) {
                    query.append("NVARCHAR2 (");
                    query.append(schemaColumn.getSize(this));
                    query.append(')');
                }
                else {
                    return "NCLOB";
                }
                break;
            case VARBINARY:
                if (schemaColumn.getSize(this) <= getMaxSqlVarbinary()) {
                    query.append("RAW (");
                    query.append(schemaColumn.getSize(this));
                    query.append(')');
                    break;
                }
                // larger sizes are stored as BLOB
            case LONGVARBINARY:
                return "BLOB";
            case LONGVARCHAR:
            case CLOB:
                return "NCLOB";
            // These types use the enum constant's name directly as the Oracle type name.
            case DATE:
            case INTEGER:
            case REAL:
            case TIMESTAMP:
                return type.toString();
            case SMALLINT:
                return "NUMBER(5)";
            case BIGINT:
                return "NUMBER(38)";
            case CHAR: {
                query.append("NCHAR (");
                query.append(schemaColumn.getSize(this));
                query.append(")");
            }
                break;
            case DECIMAL: {
                query.append("NUMBER (");
                query.append(schemaColumn.getPrecision());
                query.append(", ");
                query.append(schemaColumn.getScale());
                query.append(')');
            }
                break;

            case BOOLEAN: {
                return "NUMBER(1)";
            }
        }
        return query.toString();
    }


    /**
     * With Oracle.ldapEnable set to 1, the URL is jdbc:oracle:thin:@ followed by Oracle.ldapSyntax
     * as given; a non-numeric value throws NumberFormatException. Otherwise the [user],
     * [password], [host], [port] and [sid] placeholders of jdbcConnectionString are filled. With
     * the default template, Oracle.server dbhost:1522 and instance orcl give
     * jdbc:oracle:thin:@//dbhost:1522/orcl.
     */
    @Override
    public String getConnectionString(final String databaseName, final Properties connectionProperties) {
        // LDAP enable/disable support for oracle instance.
        // if the ldap is set to 1 then need ldapSyntax property from oracle.
        // if the ldap is set to 0 then it is normal connection.
        int ldapEnable = Integer.parseInt(connectionProperties.getProperty("Oracle.ldapEnable", "0"));

        if (ldapEnable == 1) {
            log.debug("[Oracle] - Enable LDAP Syntax");
            String ldapSyntax = connectionProperties.getProperty("Oracle.ldapSyntax", "");

            if (ldapSyntax.isEmpty()) {
                log.warn("[Oracle] - LDAP syntax is enabled but LDAP syntax path is empty.");
            }
            // formatted the LDAP syntax into a oracle call: jdbc:oracle:thin:@<ldapSyntax>
            StringBuilder connectionString = new StringBuilder();
            connectionString.append("jdbc:oracle:thin:").append("@").append(ldapSyntax);
            return connectionString.toString();
        } else {
            final String user = connectionProperties.getProperty("user");
            final String password = connectionProperties.getProperty("password");
            final String serviceName = connectionProperties.getProperty("instance");
            String host = connectionProperties.getProperty("Oracle.server");
            String[] hostPort;
            if (host.indexOf(':') < 0) {
                hostPort = new String[]{host, DEFAULT_PORT};
            }
            else {
                // Only the first two parts of the split, host and port, are used in the
                // replacements below.
                hostPort = host.split(":");
            }

            // put in some defaults just in case connectionProperties didn't have these already
            connectionProperties.putIfAbsent("user", user);
            connectionProperties.putIfAbsent("password", password);

            return connectionProperties.getProperty("jdbcConnectionString").
                    replaceAll("\\[user]", user).
                    replaceAll("\\[password]", password).
                    replaceAll("\\[host]", hostPort[0]).
                    replaceAll("\\[port]", hostPort[1]).
                    replaceAll("\\[sid]", serviceName);
        }
    }

    /**
     * The database-specific Smart ConnectionString identifying key
     * to use for pool cache-lookups/inserts/etc.
     *
     * @param databaseName         the String of the database to user.
     * @param connectionProperties the Properties to use for this connection
     * @return the String containing the Smart Connection String connection
     * string.
     */
    @Override
    public String getConnectionPoolKey(final String databaseName, final Properties connectionProperties) {
        // With excludeUserFromKey, every user on one instance and server shares a key such as
        // orcl_<server hash>, and tenantizeConnection switches users through proxy sessions.
        // Otherwise the user is part of the key, e.g. orcl_tenant1_<server hash>, so each user
        // gets its own pool.
        if (connectionProperties.containsKey("excludeUserFromKey")) {
            return connectionProperties.getProperty("instance") + '_' + Math.abs(connectionProperties.getProperty(
                  "Oracle.server").hashCode());
        }
        return connectionProperties.getProperty("instance") + '_' + connectionProperties.getProperty("user") + '_' +
                Math.
                 abs(connectionProperties.getProperty("Oracle.server").hashCode());
    }

    /**
     * The same Oracle.server key is used for the pool key and as the host key in the proxy
     * privilege bookkeeping.
     */
    @Override
    public String getDatabaseHostKey() {
        return "Oracle.server";
    }
    
    /**
     * Tenantize a connection by switching it to the tenant's Oracle
     * user/schema, opening a proxy session for the tenant user when the
     * connection pool is shared between users.
     *
     * @param conn Unowned database connection.
     * @throws SQLException What this throws depend on the actual connection
     *                      and which case database is being tenantized since it would
     *                      be thrown by an appropriate call to set the tenant id in the remote
     *                      database session.
     */
    @Override
    public void tenantizeConnection(final Connection conn,
                                    ITenantInfo tenantInfo,
                                    final Properties connectionProperties)
            throws SQLException {

        // Unwrapping throws SQLException unless the connection is a DBCP DelegatingConnection
        // around an OracleConnection.
        OracleConnection oconn = getOracleConnection(conn);
        String tenantUser = connectionProperties.getProperty("user");
        if (tenantUser == null) {
            throw new SQLException("Oracle user/schema not known");
        }
        // A connection already logged in as the tenant user needs no switch, only the optional
        // check in checkTenantUser.
        if (tenantUser.equalsIgnoreCase(oconn.getUserName())) {
            checkTenantUser(oconn, tenantUser);
            return;
        }

        // Close any existing proxy session first
        if (oconn.isProxySession()) {
            if (log.isDebugEnabled()) {
                log.debug("Closing proxy session");
            }
            // Closing the proxy session returns the physical connection to its pool user, so a
            // session opened for a previous tenant is not carried over.
            oconn.close(OracleConnection.PROXY_SESSION);
        }

        // When the pool key excludes the user, the pooled connections belong to
        // the server user and a proxy session is opened for the tenant user.
        if (connectionProperties.containsKey("excludeUserFromKey")) {
            // No proxy session is opened when isT0 is true, when dbserver.user is absent, or when
            // it equals the tenant user. The connection then stays with the pool user, and
            // checkTenantUser rejects it only if its check is enabled.
            if (!tenantInfo.isT0()) {
                String user = connectionProperties.getProperty("dbserver.user");
                if (user != null && !tenantUser.equalsIgnoreCase(user)) {
                    Properties proxyProps = new Properties();
                    proxyProps.put(OracleConnection.PROXY_USER_NAME, tenantUser);
                    if (log.isDebugEnabled()) {
                        log.debug("Opening proxy session for user " + tenantUser);
                    }

                    String host = connectionProperties.getProperty("Oracle.server");
                    // If an earlier attempt recorded this user as lacking the proxy privilege, the
                    // grant is issued now on this connection, before the proxy open below.
                    grantProxyRightIfNeeded(conn, host, user, tenantUser);

                    // it is the caller that should close the connection.
                    try {
                        oconn.openProxySession(OracleConnection.PROXY_SESSION, proxyProps);
                    }
                    catch (SQLException exc) {
                        // this exception catches proxy open failure for better logging.
                        if (autoGrantProxyRight && (exc.getErrorCode() == 28150 || exc.getErrorCode() == 1017)) {
                            log.info(
                                     "Opening a proxy session failed for " + tenantUser
                               + ", will request a retry so we can try to grant the proxy privilege.");
                            rememberUserNeedsProxyRight(host, tenantUser);
                            throw new SQLRecoverableException(EXCEPTION_RETRY_HINT, exc);
                        }
                        else {
                            throw exc;
                        }
                    }
                }
            }
        }
        checkTenantUser(oconn, tenantUser);
    }

    /**
     * Takes the user out of the host's pending set while holding the map's lock, and grants
     * outside the lock. The grant therefore runs once per recorded failure even with concurrent
     * callers. If the grant throws, the user is already no longer pending.
     */
    private void grantProxyRightIfNeeded(Connection conn, String host, String dbUser, String tenantUser)
            throws SQLException {
        boolean grant = false;
        synchronized (usersNeedingProxyPrivilege) {
            Set<String> usersToGrantProxyTo = usersNeedingProxyPrivilege.get(host);
            if (usersToGrantProxyTo != null && usersToGrantProxyTo.contains(tenantUser)) {
                grant = true;
                usersToGrantProxyTo.remove(tenantUser);
            }
        }
        if (grant) {
            grantProxyPrivilege(conn, dbUser, tenantUser);
        }

    }

    /**
     * Records the user under the host, creating the host's set on first use. The lock on the map
     * matches the one in grantProxyRightIfNeeded, and repeated failures collapse into one set
     * entry.
     */
    private void rememberUserNeedsProxyRight(String host, String tenantUser) {
        synchronized (usersNeedingProxyPrivilege) {
            if (!usersNeedingProxyPrivilege.containsKey(host)) {
                usersNeedingProxyPrivilege.put(host, new HashSet<String>());
            }
            usersNeedingProxyPrivilege.get(host).add(tenantUser);
        }
    }

    /**
     * Determines whether or not an exception is an already-exists exception.
     * It is the DB instance's responsibility to determine database-specific
     * details.
     *
     * @param e the SQLException to evaluate.
     * @return true if this SQLException is an already-exists exception, false
     * if not.
     */
    @Override
    public boolean isAlreadyExistsException(final SQLException e) {
        // ORA-00955
        return e.getErrorCode() == 955;
    }

    /**
     * Determines whether or not an exception is an invalid escape character
     * error. It is the DB instance's responsibility to determine
     * database-specific details.
     *
     * @param e the SQLException to evaluate.
     * @return true if the exception indicates contents of the escape character
     * must be 1 length.
     */
    @Override
    public boolean isEscapeCharacterMustBeOfLength1Exception(final SQLException e) {
        // All three must hold together: the exception is an SQLDataException, the error code is
        // 1425 and the SQLState is 22019.
        return e instanceof SQLDataException && e.getErrorCode() == 1425 && "22019".equals(e.getSQLState());
    }

    /**
     * Does nothing unless checkUserAfterTenantAssignment is set. It first compares the
     * connection's user name with the tenant, then runs select USER from DUAL to compare the
     * session user reported by the server. A mismatch in either check throws SQLException; names
     * are compared ignoring case.
     */
    private void checkTenantUser(OracleConnection oconn, String tenantUser) throws SQLException {
        if (!checkUserAfterTenantAssignment) {
            return;
        }
        // Double check oconn
        if (!tenantUser.equalsIgnoreCase(oconn.getUserName())) {
            log.warn("Expecting tenant " + tenantUser + " but found " + oconn.getUserName());
            throw new SQLException("Connection assignment to tenant failed");
        }

        // Extra round trip to verify the session user
        Statement stmt = oconn.createStatement();
        ResultSet rset = stmt.executeQuery("select USER from DUAL");
        while (rset.next()) {
            String oracleUser = rset.getString(1);
            if (!tenantUser.equalsIgnoreCase(oracleUser)) {
                log.warn("Expecting tenant " + tenantUser + " but found " + oracleUser + " in session");
                throw new SQLException("Connection assignment to tenant failed remote check");
            }
        }
        rset.close();
        stmt.close();
    }

    /**
     * Seconds 30 gives (LOCALTIMESTAMP + INTERVAL '30' SECOND). Minutes 90 gives INTERVAL '90'
     * MINUTE(9). Weeks 2 is converted to days as INTERVAL '14' DAY(5). The explicit precisions
     * widen the leading field beyond Oracle's default of two digits, so values such as 90 minutes
     * or 365 days are accepted.
     */
    @Override
    public String getCurrentTimestampDeltaSql(final DBInstance.TimestampIntervalUnits units, final int amountToAdd) {
        StringBuilder sql = new StringBuilder(64);

        sql.append("(LOCALTIMESTAMP + INTERVAL '");
        switch (units) {
            case Seconds: {
                sql.append(amountToAdd);
                sql.append("' SECOND)");
            }break;
            case Minutes: {
                sql.append(amountToAdd);
                sql.append("' MINUTE(9))");
            }break;
            case Weeks: {
                sql.append(amountToAdd*7);
                sql.append("' DAY(5))");
            }break;
        }

        return sql.toString();
    }

    /**
     * Binary defaults must be byte[] and are written as HEXTORAW, with the bytes hex-encoded in
     * lower case by commons-codec; {0x0A, 0xFF} gives HEXTORAW('0aff'). An empty array or a null
     * value gives NULL, and a non-array binary default throws IllegalArgumentException. Other
     * types use the base formatting.
     */
    @Override
    public String getDefaultStringFromProperty(final Types.Type type, final Object value) {
        if (value == null) {
            return "NULL";
        }
        switch (type) {
            case VARBINARY:
            case LONGVARBINARY: {
                if (!(value instanceof byte[])) {
                    throw new IllegalArgumentException("Default value for binary data must be of type byte[]");
                }
                byte[] byteValue = (byte[]) value;
                StringBuilder sb = new StringBuilder((byteValue.length * 2) + 2);
                if (byteValue.length == 0) {
                    sb.append("NULL");
                }
                else {
                    sb.append("HEXTORAW('");
                    sb.append(Hex.encodeHex(byteValue));
                    sb.append("')");
                }
                return sb.toString();
            }
        }
        return super.getDefaultStringFromProperty(type, value);
    }

    @Override
    public String getIdentitySql(final SchemaColumn<?> column) {
        // in Oracle, autoincrementing columns are not created as part of the columns.
        // they have sequences instead.
        return "";
    }

    /**
     * Oracle identifiers such as table, column, sequence and trigger names are limited to 30
     * characters here.
     */
    @Override
    public int getMaxIdentifierLength() {
        return 30;
    }

    /**
     * The char, varbinary and varchar limits are all 2000. Above the varchar and varbinary limits,
     * getColumnType and sqlColumnRequiresSize switch to NCLOB or BLOB.
     */
    @Override
    public int getMaxSqlChar() {
        return 2000;
    }

    @Override
    public int getMaxSqlIndex() { return 900; }

    @Override
    public int getMaxSqlVarbinary() {
        return 2000;
    }

    @Override
    public int getMaxSqlVarchar() {
        return 2000;
    }

    /**
     * The driver is asked to return the given column after the insert, which lets callers read a
     * key set by the sequence trigger. setStatementDefaults then applies the base statement
     * settings.
     */
    @Override
    public PreparedStatement getPreparedStatementWithKeys(final Connection connection,
                                                          final String sql,
                                                          final int primaryKeyColumnNumber)
            throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql, new int[] {primaryKeyColumnNumber});
        setStatementDefaults(stmt);
        return stmt;
    }

    /**
     * VARCHAR NULLs become "" unless allowNulls is set, matching Oracle's storage of '' as NULL.
     * CLOB and LONGVARCHAR values are copied whole into a String, and LONGVARBINARY values into a
     * byte[]. A LOB longer than Integer.MAX_VALUE throws SQLException. A NULL binary LOB is
     * returned as null whatever allowNulls says.
     */
    @Override
    public Object getPropertyFromResultSet(final String tableName,
                                           final Types.Type type,
                                           final ResultSet rs,
                                           final int index,
                                           final boolean allowNulls,
                                           final boolean autoIncrements)
            throws SQLException {
        switch (type) {
            case VARCHAR: {
                Object o = rs.getString(index);
                if (rs.wasNull() && !allowNulls) {
                    return "";
                }
                return o;
            }
            case LONGVARCHAR:
            case CLOB: {
                final Clob c = rs.getClob(index);
                if (rs.wasNull()) {
                    if (allowNulls) {
                        return null;
                    }
                    return "";
                }
                // JDBC LOB positions start at 1, so getSubString(1, length) returns the whole
                // value.
                if (c.length() > Integer.MAX_VALUE) {
                    throw new SQLException("CLOB (LONGVARCHAR/CLOB) column too big to handle as a string.");
                }
                final int intLen = (int) c.length();
                return c.getSubString(1, intLen);
            }
            case LONGVARBINARY: {
                Blob b = rs.getBlob(index);
                if (rs.wasNull()) {
                    return null;
                }
                if (b.length() > Integer.MAX_VALUE) {
                    throw new SQLException("BLOB (LONGVARBINARY) column too big to handle as a byte array.");
                }
                final int intLen = (int) b.length();
                return b.getBytes(1, intLen);
            }
        }

        return super.getPropertyFromResultSet(tableName, type, rs, index, allowNulls,
                autoIncrements);
    }

    /**
     * Reads a row laid out like DatabaseMetaData.getColumns: position 5 holds the java.sql.Types
     * code, 6 the type name, 7 the size and 9 the decimal digits. NUMBER with digits above 0 is
     * DECIMAL. Otherwise sizes 1, 5 and 38 give BOOLEAN, SMALLINT and BIGINT, mirroring
     * getColumnType. A column created as INTEGER is NUMBER(38), reads back as BIGINT, and is
     * mapped back by overrideResultSetType.
     */
    @Override
    public Types.Type getTypesType(final ResultSet rs) throws SQLException {
        switch (rs.getInt(5)) {
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL: {
                if (rs.getString(6).equalsIgnoreCase("NUMBER")) {
                    if (rs.getInt(9) > 0) {
                        return Types.Type.DECIMAL;
                    }
                    else {
                        switch (rs.getInt(7)) {
                            case 1:
                                return Types.Type.BOOLEAN;
                            case 5:
                                return Types.Type.SMALLINT;
                            case 38:
                                return Types.Type.BIGINT;
                            default:
                                return Types.Type.INTEGER;
                        }
                    }
                }
            }
                // NUMERIC or DECIMAL columns whose type name is not NUMBER fall through to the
                // base mapping.
                break;
            case java.sql.Types.OTHER: {
                if (rs.getString(6).equalsIgnoreCase("NVARCHAR2")) {
                    return Types.Type.VARCHAR;
                }
                else if (rs.getString(6).equalsIgnoreCase("NCLOB")) {
                    return Types.Type.LONGVARCHAR;
                }
                else if (rs.getString(6).equalsIgnoreCase("NCHAR")) {
                    return Types.Type.CHAR;
                }
            }
        }
        return super.getTypesType(rs);
    }

    /**
     * DUAL is Oracle's one-row table, so the validation query returns exactly one row.
     */
    @Override
    public String getValidationQuery() {
        return "SELECT 1 FROM DUAL";
    }

    @Override
    public boolean hasBackupSupport() {
        return(false);
    }

    /**
     * There is no boolean column type here; getColumnType stores booleans as NUMBER(1).
     */
    @Override
    public boolean hasBooleanType() {
        return false;
    }

    @Override
    public boolean hasDirtyReads() {
        return false;
    }

    @Override
    public boolean hasMultirowInsertSupport() {
        return false;
    }

    @Override
    public boolean hasNoActionSupport() { return(false); }

    @Override
    public boolean hasOnUpdateSupport() {
        return(false);
    }

    /**
     * hasBackupSupport returns false, and this method throws in every case, so backups must come
     * from outside this layer.
     */
    @Override
    protected void onBackup(final Persistence1Interface persistence1,
                            final File backupDirectory,
                            final String backupSetName,
                            ITenantInfo tenantInfo)
            throws SQLException {
        throw new SQLException("Oracle databases must be backed up using external tools or scripts.");
    }

    /**
     * Only the two password properties go to encryptIfRequired; user names and server addresses
     * stay as they are.
     */
    @Override
    public void encryptSensitiveInformation(final SelectiveEncryptionProperties properties) {
        properties.encryptIfRequired("database.Oracle.password");
        properties.encryptIfRequired("database.Oracle.dbserver.password");
    }

    /**
     * Fills connectionProperties with Oracle defaults, then copies every database.Oracle.*
     * property except the server ones without that prefix. Because the copy runs after the
     * defaults, database.Oracle.user replaces the user set here. The method also sets the JVM-wide
     * user.timezone if it is absent and reloads the instance flags and the DDL timeout.
     */
    @Override
    public void setDefaultConnectionProperties(final Properties properties, final Properties connectionProperties) {
        super.setDefaultConnectionProperties(properties, connectionProperties);
        connectionProperties.put("defaultNChar", getProperty(properties, "Oracle.defaultNChar", "true"));
        connectionProperties.put("restrictGetTables", getProperty(properties, "Oracle.restrictGetTables", "true"));
        connectionProperties.setProperty("Oracle.server", getProperty(properties, "Oracle.server", "127.0.0.1"));
        connectionProperties.setProperty("Oracle.ldapEnable", getProperty(properties, "Oracle.ldapEnable", "0"));
        connectionProperties.setProperty("Oracle.ldapSyntax", getProperty(properties, "Oracle.ldapSyntax", ""));
        connectionProperties.setProperty("user", getProperty(properties, "Oracle.user", "dsm"));
        connectionProperties.setProperty("password", getProperty(properties, "Oracle.password", "dranotix"));
        connectionProperties.setProperty("instance", getProperty(properties, "name", "dsm"));

        // the connection string may be given in the jdbc syntax of the oracle thin driver,
        // default to something typical.
        connectionProperties.setProperty("jdbcConnectionString",
                getProperty(properties, "Oracle.jdbcConnectionString", "jdbc:oracle:thin:@//[host]:[port]/[sid]"));

        // Default fetch size for all statements prepared using a connection.
        connectionProperties.setProperty("defaultRowPrefetch",
                getProperty(properties, "Oracle.defaultRowPrefetch", "100"));

        // Pass database.Oracle.* properties (except the server ones) on to the connection
        for (final Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
            final Object propKey = e.nextElement();
            if (propKey instanceof String) {
                final String propertyName = (String) propKey;
                if (propertyName.startsWith("database.Oracle.") &&
                        !propertyName.startsWith("database.Oracle.server")) {
                    // substring(16) strips the 16 characters of "database.Oracle.", e.g.
                    // database.Oracle.defaultRowPrefetch becomes defaultRowPrefetch.
                    connectionProperties.setProperty(propertyName.substring(16), properties.getProperty(propertyName));
                }
            }
        }

        // putIfAbsent keeps any value copied by the loop above. Otherwise the driver is told not
        // to send the session time zone as a region name.
        connectionProperties.putIfAbsent("oracle.jdbc.timezoneAsRegion", "false");
        if (log.isDebugEnabled()) {
            log.debug(String.format("oracle.jdbc.timezoneAsRegion=%s",
                    connectionProperties.getProperty("oracle.jdbc.timezoneAsRegion")));
        }

        // setting the timezone so that the java Date class can work correctly
        // with Oracle.
        if (System.getProperty("user.timezone") == null) {
            // user.timezone is set only when it was unset, and it then applies to the whole JVM.
            // GMT is used if no default zone is returned.
            TimeZone tz = TimeZone.getDefault();
            if (tz == null) {
                tz = TimeZone.getTimeZone("GMT");
            }
            System.setProperty("user.timezone", tz.getID());
            if (log.isDebugEnabled()) {
                log.debug(String.format("User Timezone=%s", System.getProperty("user.timezone")));
            }
        }

        addColumnExpressionToNullableFK = Boolean.parseBoolean(getProperty(
                            properties, "Oracle.addColumnExpressionToNullableFK", "true"));
        addColumnExpressionToIndicies = Boolean.parseBoolean(getProperty(
                            properties, "Oracle.addColumnExpressionToIndicies", "true"));
        closeProxySessionOnConnClose = Boolean.parseBoolean(getProperty(
                            properties, "Oracle.closeProxySessionOnConnClose", "false"));
        checkUserAfterTenantAssignment = Boolean.parseBoolean(getProperty(
                            properties, "Oracle.checkUserAfterTenantAssignment", "false"));
        autoGrantProxyRight = Boolean.parseBoolean(getProperty(
                            properties, "Oracle.autoGrantProxyRight", "true"));
        // A non-integer Oracle.ddlLockTimeout throws NumberFormatException here, after the
        // connection properties above have been filled.
        defaultDdlTimeout = Integer.parseInt(getProperty(properties,
                "Oracle.ddlLockTimeout", String.valueOf(defaultDdlTimeoutInitial)));
    }

    // Oracle supports only read committed and serializable
    @Override
    public void setTransactionIsolation(final Connection connection, int transactionIsolationLevel)
            throws SQLException {
        // Unsupported levels are raised to the nearest stricter supported one: READ_UNCOMMITTED
        // becomes READ_COMMITTED and REPEATABLE_READ becomes SERIALIZABLE.
        if (transactionIsolationLevel == Connection.TRANSACTION_READ_UNCOMMITTED) {
            transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if (transactionIsolationLevel == Connection.TRANSACTION_REPEATABLE_READ) {
            transactionIsolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        super.setTransactionIsolation(connection, transactionIsolationLevel);
    }

    /**
     * EqualsBuilder skips further comparisons once a difference is found, so the later checks only
     * run while the columns still match. Unique types are reduced to whether a constraint is
     * enforced, and nullability counts except for empty-string types. Foreign table and column are
     * compared only for foreign keys, and size, precision and scale only where the type needs
     * them.
     */
    @Override
    public boolean sqlColumnsEquals(final SchemaColumn<?> left, final SchemaColumn<?> right) {
        if (left == right) {
            return true;
        }

        final EqualsBuilder eb = new EqualsBuilder();
        eb
            .append(getDatabaseIdentifier(left.getName()).toUpperCase(),
                getDatabaseIdentifier(right.getName()).toUpperCase())
            .append(left.getType(), right.getType())
            .append(left.isAutoIncrement(), right.isAutoIncrement())
            .append(left.isPrimaryKey(), right.isPrimaryKey())
            .append(left.isForeignKey(), right.isForeignKey())
           
            /* Only whether a unique constraint is present is compared */
            .append(SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(left.getUniqueType())
                        || SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals(
                            left.getUniqueType()),
                    SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(right.getUniqueType())
                        || SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals(
                            right.getUniqueType()))
            .append(left.getOnDelete(), right.getOnDelete());

        if (eb.isEquals() && left.isAllowNull() != right.isAllowNull()) {
            // on oracle, '' is the same as null
            if (!typeNeedsSpecialEmptyStringHandling(left.getType())) {
                // Appending true against false puts the builder into the not-equal state.
                eb.append(true, false);
            }
        }

        if (eb.isEquals() && left.isForeignKey()) {
            eb.append(getDatabaseIdentifier(left.getForeignTableName()).toUpperCase(),
                getDatabaseIdentifier(right.getForeignTableName()).toUpperCase());
            eb.append(getDatabaseIdentifier(left.getForeignColumnName()).toUpperCase(),
                getDatabaseIdentifier(right.getForeignColumnName()).toUpperCase());
        }

        // Size is compared only for sized types, so two VARCHAR columns of 3000 and 5000, both
        // stored as NCLOB, count as equal.
        if (eb.isEquals() && sqlColumnRequiresSize(left)) {
            eb.append(left.getSize(this), right.getSize(this));
        }

        if (eb.isEquals() && sqlColumnRequiresPrecisionAndScale(left)) {
            eb.append(left.getPrecision(), right.getPrecision()).append(left.getScale(), right.getScale());
        }

        return eb.isEquals();
    }

    /**
     * VARCHAR and VARBINARY need a size only while they fit NVARCHAR2 or RAW, up to 2000. Above
     * that they become NCLOB or BLOB, which take no size. CHAR always needs one.
     */
    @Override
    public boolean sqlColumnRequiresSize(final SchemaColumn<?> column) {
        switch (column.getType()) {
            case VARCHAR:
                return (column.getSize(this) <= getMaxSqlVarchar());
            case VARBINARY:
                return (column.getSize(this) <= getMaxSqlVarbinary());
            case CHAR:
                return true;
        }
        return false;
    }

    /**
     * Oracle stores '' as NULL. These types therefore skip nullability changes in the alter logic
     * and in sqlColumnsEquals, and getPropertyFromResultSet turns their NULLs back into "" when
     * nulls are not allowed.
     */
    @Override
    public boolean typeNeedsSpecialEmptyStringHandling(final Types.Type type) {
        switch (type) {
            case VARCHAR:
            case LONGVARCHAR:
            case CLOB:
            case LITERAL_SQL:
                return true;
            default:
                return super.typeNeedsSpecialEmptyStringHandling(type);
        }
    }

    /**
     * Only VARCHAR order-by items allow a cast; an item with a null type returns false.
     */
    @Override
    public boolean allowCastForOrderBy(final OrderBy.OrderByItem item) {
        if ((item.getType() != null) && Types.Type.VARCHAR.equals(item.getType())) {
            return true;
        }
        return false;
    }

    /**
     * Checks the identifier, case-insensitively, against the Oracle reserved words.
     */
    @Override
    public boolean isReservedWord(String identifier) {
        // The identifier is upper-cased before the lookup, so rownum matches ROWNUM.
        // RESERVED_WORDS is filled by the static block at the end of the class.
        return RESERVED_WORDS != null && RESERVED_WORDS.contains(identifier.toUpperCase());
    }

    /***
     * Sets read committed transaction isolation for updates.
     */
    @Override
    public void setTransactionIsolationForUpdate(final Connection connection) throws SQLException {
        // Unlike setTransactionIsolation, this sets READ_COMMITTED directly on the connection
        // without going through the base method.
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
    
    @Override
    public String getCurrentTimestampSql() {
        // SYSTIMESTAMP is the database server's time with its zone, whereas
        // getCurrentTimestampDeltaSql uses LOCALTIMESTAMP in the session time zone.
        return ("SELECT SYSTIMESTAMP FROM DUAL");
    }

    @Override
    public String lockTableStatementForSchemaTable(final String tableName, final boolean exclusiveLock, final Connection connection) throws SQLException {
        // Database-specific feature - Not required for derived classes
        return null;
    }

    /**
     * Oracle creates no index automatically for a foreign key constraint, so any index on such a
     * column is created separately.
     */
    @Override
    public boolean automaticIndexCreationForForeignKeys() {
        return false;
    }


    /**
     * A GLOBAL TEMPORARY TABLE keeps its definition in the schema while each session sees only its
     * own rows. isPreserveOnCommit chooses whether those rows survive a commit. Table TMP_IDS with
     * preserve set gives CREATE GLOBAL TEMPORARY TABLE TMP_IDS<columns> ON COMMIT PRESERVE ROWS.
     */
    @Override
    public String[] createTableStatementsForTemporaryTable(final TemporaryTable temporaryTable) {
        final StringBuilder query = new StringBuilder();
        query.append("CREATE GLOBAL TEMPORARY TABLE ");
        query.append(temporaryTable.getTableName());
        query.append(columnDefinitionsForSchemaTable(temporaryTable));
        if (temporaryTable.isPreserveOnCommit()) {
            query.append(" ON COMMIT PRESERVE ROWS");
        } else {
            query.append(" ON COMMIT DELETE ROWS");
        }
        return new String[] { query.toString() };
    }

    /**
     * Calls the base cleanup directly, so the TRUNCATE override below is not used for temporary
     * tables. The method is final and cannot be overridden.
     */
    @Override
    public final String[] cleanupStatementsForTemporaryTable(final TemporaryTable temporaryTable) {
        return super.cleanupStatementsForTable(temporaryTable.getTableName());
    }

    /**
     * TRUNCATE is DDL in Oracle and commits on its own, as implicitCommitOnDDLSQL reports.
     */
    @Override
    public String[] cleanupStatementsForTable(String tableName) {
        return new String[]{"TRUNCATE TABLE " + tableName};
    }
    
    /**
     * Matches the global temporary tables created above, whose definitions stay in the schema
     * after use.
     */
    @Override
    public boolean temporaryTablesPersist() {
        return true;
    }

    @Override
    public boolean implicitCommitOnDDLSQL() {
        // Oracle commits as part of DDL.
        return true;
    }

    @Override
    public boolean canCheckForTemporaryTableExistence() {
        return true;
    }

    @Override
    public boolean temporaryTableExists(final SchemaTable table, final IDBSession session) throws SQLException {
        return PersistentPeer.tableExists(table, session, false);
    }

    /**
     * After the base override, a BIGINT is turned back into INTEGER when the desired column of
     * that name, compared through getDatabaseIdentifier and ignoring case, is INTEGER. This is
     * needed because an INTEGER column is stored as NUMBER(38), which getTypesType reports as
     * BIGINT.
     */
    @Override
    protected Types.Type overrideResultSetType(final Types.Type type,
                                               final String columnName,
                                               final SchemaColumn<?>[] desiredSchemaColumns) {

        Types.Type returnType = super.overrideResultSetType(type, columnName, desiredSchemaColumns);

        // Map BIGINT back to INTEGER where the desired column is INTEGER.
        if (Types.Type.BIGINT.equals(returnType)) {
            // Loop through all the initial columns and see if the column type is INT
            for (final SchemaColumn<?> c : desiredSchemaColumns) {
                if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(columnName) &&
                        Types.Type.INTEGER.equals(c.getType())) {
                    returnType = Types.Type.INTEGER;
                }
            }
        }
        return returnType;
    }

    /**
     * Returns the flag loaded by setDefaultConnectionProperties, which is true until then;
     * addColumnExpressionToIndicies below works the same way.
     */
    @Override
    public boolean addColumnExpressionToNullableFK() {
        return addColumnExpressionToNullableFK;
    }

    @Override
    public boolean addColumnExpressionToIndicies() {
        return addColumnExpressionToIndicies;
    }

    @Override
    public boolean hasCreateTenantDatabaseSupport() {
        return (true);
    }

    /**
     * Grants the tenant's database.Oracle.user the right to connect through the user this
     * connection is logged in as.
     */
    public void grantProxyPrivilege(Connection connection, final ITenantInfo itenantInfo) throws SQLException {
        String tenantUser = itenantInfo.getProperties().getProperty("database.Oracle.user");
        grantProxyPrivilege(connection, getOracleConnection(connection).getUserName(), tenantUser);
    }

    /**
     * Character.isLetterOrDigit also accepts letters and digits outside ASCII. An empty name
     * passes because no character is checked, and a null name throws NullPointerException.
     */
    protected static boolean isValidOracleUsername(String username) {
        // Make sure that this string only contains letters/numbers/_/$/#
        // so that the SQL string building is injection-proof.  (Oracle usernames
        // are case insensitive.)
        for (char c : username.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both names are checked because they are concatenated into the statement. dbUser APP and
     * tenantUser T1 give ALTER USER T1 GRANT CONNECT THROUGH APP.
     */
    protected void grantProxyPrivilege(Connection connection, String dbUser, String tenantUser) throws SQLException {
        if (!isValidOracleUsername(dbUser) || !isValidOracleUsername(tenantUser)) {
            throw new SQLException("Invalid character in Oracle username");
        }
        String grantSql = "ALTER USER " + tenantUser + " GRANT CONNECT THROUGH " + dbUser;
        Statement statement = connection.createStatement();
        statement.execute(grantSql);
        statement.close();
        log.info("Successfully executed proxy right grant: " + grantSql);
    }

    /**
     * Recreates the tenant's Oracle user from scratch. If all_users already lists the name, the
     * user is dropped with CASCADE, removing all its objects. The user is then created in the
     * USERS and TEMP tablespaces and given the listed grants, each statement on its own Statement.
     * A failure is logged and rethrown, and earlier DDL stays in effect because it commits on its
     * own.
     */
    @Override
    protected void onCreateTenantDatabase(final Persistence1Interface persistence1,
                    final Connection connection, final ITenantInfo itenantInfo,
                    final String[] additionalStatements)
            throws SQLException {

        String username = itenantInfo.getProperties().getProperty("database.Oracle.user");
        String password = itenantInfo.getProperties().getProperty("database.Oracle.password");

        // the username is built into the SQL below
        if (username != null && !isValidOracleUsername(username)) {
            throw new SQLException("Invalid character in Oracle username");
        }

        String sqlQueryDatabaseExists = "SELECT * FROM all_users WHERE username='" + username + '\'';
        String sqlDropDatabaseScript = "DROP USER \"" + username + "\" CASCADE";

        String[] sqlCreateDatabaseScripts = {
                "CREATE USER " + username + " PROFILE DEFAULT IDENTIFIED BY " + password +
                        " DEFAULT TABLESPACE USERS TEMPORARY TABLESPACE TEMP ACCOUNT UNLOCK",

                "GRANT CREATE SEQUENCE TO " + username,
                "GRANT CREATE TABLE TO " + username,
                "GRANT CREATE TRIGGER TO " + username,
                "GRANT UNLIMITED TABLESPACE TO " + username,
                "GRANT \"CONNECT\" TO " + username,
                "GRANT \"RESOURCE\" TO " + username
        };

        Statement queryStatement = null, dropStatement = null, createStatement = null;
        ResultSet queryResultSet = null;

        try {
            queryStatement = persistence1.getStatement(connection);
            queryResultSet = queryStatement.executeQuery(sqlQueryDatabaseExists);
            // needToDrop is true when the lookup returns at least one row.
            boolean needToDrop = (queryResultSet != null && queryResultSet.next());
            if (needToDrop) {
                try {
                    dropStatement = connection.createStatement();
                    dropStatement.execute(sqlDropDatabaseScript);
                    dropStatement.close();
                    log.debug("Dropped user " + username + " successfully.");
                }
                catch (final SQLException e) {
                    log.error("Exception caught executing oracle delete db command: " + sqlDropDatabaseScript, e);
                    throw e;
                }
                finally {
                    if (dropStatement != null && !dropStatement.isClosed()) {
                        try {
                            dropStatement.close();
                        }
                        catch (SQLException ex) {
                            log.warn("Exception caught closing statement, ignoring.", ex);
                        }
                    }
                }

            }

            // Every occurrence of the password in the statement text is replaced by **** in the
            // log, which covers the IDENTIFIED BY clause.
            for (String createSql : sqlCreateDatabaseScripts) {
                // keep the password out of the log
                String loggedSql = password == null || password.isEmpty() ? createSql
                        : createSql.replace(password, "****");
                try {
                    createStatement = connection.createStatement();
                    createStatement.execute(createSql);
                    createStatement.close();
                    log.debug("Successfully executed create user/schema cmd: " + loggedSql);
                }
                catch (SQLException e) {
                    // we're going to use this for debugging, since the tests may not see the cause.
                    log.error("Exception caught executing oracle create db command: " + loggedSql, e);
                    throw e;
                }
                finally {
                    if (createStatement != null && !createStatement.isClosed()) {
                        try {
                            createStatement.close();
                        }
                        catch (SQLException ex) {
                            log.warn("Exception caught closing statement, ignoring.", ex);
                        }
                    }
                }
            }
        }
        finally {
            if (queryResultSet != null && !queryResultSet.isClosed()) {
                queryResultSet.close();
            }

            if (queryStatement != null && !queryStatement.isClosed()) {
                try {
                    queryStatement.close();
                }
                catch (final SQLException ex) {
                    log.warn("Exception caught closing statement, ignoring.", ex);
                }
            }
        }
    }

    @Override
    public boolean hasDeleteTenantDatabaseSupport() {
        return true;
    }

    /**
     * DROP USER ... CASCADE removes the tenant's schema together with its tables, sequences and
     * triggers. The statement is closed in finally if it is still open.
     */
    @Override
    protected void onDeleteTenantDatabase(Connection connection, final ITenantInfo itenantInfo) throws SQLException {
        String username = itenantInfo.getProperties().getProperty("database.Oracle.user");

        // the username is built into the SQL below
        if (username != null && !isValidOracleUsername(username)) {
            throw new SQLException("Invalid character in Oracle username");
        }

        String sqlDropDatabaseScript = "DROP USER " + username + " CASCADE";

        Statement dropStatement = null;

        try {
            dropStatement = connection.createStatement();
            dropStatement.execute(sqlDropDatabaseScript);
            dropStatement.close();
        }
        catch (final SQLException e) {
            throw e;
        }
        finally {
            if (dropStatement != null && !dropStatement.isClosed()) {
                dropStatement.close();
            }
        }
    }

    @Override
    public boolean hasReleaseSavepointSupport() {
        return(false);
    }

    @Override
    public boolean hasTenantDatabasePasswordSupport() {
        return true;
    }

    @Override
    public boolean hasSizeReportingSupport() {
        return true;
    }

    /**
     * Sums the bytes of the connected user's table, index and LOB segments through USAGE_QUERY and
     * returns the total with the tenant's host and database name. The table usage list stays the
     * empty list set at the start. The connection from beginConnection is returned through
     * context.close even on failure.
     */
    @Override
    public UsageInfo reportDatabaseUsage(Class<? extends PersistentObject<?>>[] persistentObjectTables, IContext context)
                    throws UnsupportedOperationException, SQLException {
        UsageInfo usageInfo = new UsageInfo();
        List<TableUsageInfo> tableUsage = new ArrayList<>();
        usageInfo.setTableUsageInfo(tableUsage);
        ITNConnection connection = context.beginConnection();
        ResultSet rs = null;
        Statement s = null;
        long numBytes = 0;
        try {
            s = connection.getPersistenceInstance().getStatement(connection.getConnection());
            rs = s.executeQuery(USAGE_QUERY);
            while (rs.next()) {
                // SUM returns one row, which is NULL when the user owns no segments; getLong then
                // gives 0.
                numBytes += rs.getLong(1);
            }

            usageInfo.setDatabaseSize(numBytes);
            usageInfo.setDatabaseHost(connection.getPersistenceInstance().getDatabaseHost(context.getTenantInfo()));
            usageInfo.setDatabaseName(connection.getPersistenceInstance().getDatabaseName(context.getTenantInfo()));
            return usageInfo;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (final SQLException e) {
                    // nothing we can do about an exception here for our
                    // purposes.
                    log.error(e);
                }
            }

            if (s != null) {
                try {
                    s.close();
                }
                catch (final SQLException e) {
                    // nothing we can do about an exception here for our
                    // purposes.
                    log.error(e);
                }
            }
            context.close(connection);
            connection = null;
        }
    }

    /**
     * The retry hint from tenantizeConnection is matched by the exception class and the exact
     * message. Error 1017 is a failed logon on its own. Anything else is decided by the base
     * class.
     */
    @Override
    public boolean isLogonException(final SQLException e) {

        // If the exception is a recoverable exception with the retry hint, we will
        // retry opening a proxy session.
        if (e != null && e instanceof SQLRecoverableException && e.getMessage().
                equals(EXCEPTION_RETRY_HINT)) {
            return true;
        }

        // invalid username/password
        if (e != null && 1017 == e.getErrorCode()) {
            return true;
        }
        return super.isLogonException(e);
    }

    /**
     * Oracle schemas are named after their owning users and stored in upper case, so the metadata
     * user name is upper-cased to match.
     */
    @Override
    public String getSchemaNameForDatabaseMetadata(final DatabaseMetaData dmd) throws SQLException {
        return(dmd.getUserName().toUpperCase());
    }

    /**
     * Exports the 2000 v$sql statements with the largest elapsed_time as CSV: a header of column
     * names, then one line per row. Values containing commas are quoted with embedded quotes
     * removed, and carriage returns and newlines become spaces. Binary columns show [binary];
     * columns of unhandled types stay empty after a message on standard output.
     */
    @Override
    public String getQueriesCSV(IContext context) throws SQLException {
        ITNConnection connection = null;
        ResultSet rs = null;
        Statement s = null;
        StringBuilder sb = new StringBuilder();
        try {
            connection = context.beginConnection();
            s = connection.getPersistenceInstance().getStatement(connection.getConnection());
            StringBuilder query = new StringBuilder("select * from v$sql where executions > 0 order by elapsed_time desc");
            // limitQuery wraps the ordered query in an outer ROWNUM filter, so the cut is made
            // after sorting by elapsed time.
            limitQuery(query, 2000);
            rs = s.executeQuery(query.toString());
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            int[] columnTypes = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                sb.append(rsmd.getColumnName(i + 1));
                columnTypes[i] = rsmd.getColumnType(i + 1);
                if (i < columnCount - 1) {
                    sb.append(",");
                }
            }
            sb.append("\n");

            while (rs.next()) {
                for (int i = 0; i < columnCount; i++) {
                    String columnValue = "";
                    switch (columnTypes[i]) {
                        case java.sql.Types.NUMERIC:
                            // NUMERIC columns are read as long first; if that throws, the value is
                            // read as double instead.
                            try {
                                columnValue = String.valueOf(rs.getLong(i + 1));
                            }
                            catch (Exception e) {
                                columnValue = String.valueOf(rs.getDouble(i + 1));
                            }
                            break;
                        case java.sql.Types.INTEGER:
                            columnValue = String.valueOf(rs.getInt(i + 1));
                            break;
                        case java.sql.Types.TIMESTAMP:
                            columnValue = String.valueOf(rs.getTimestamp(i + 1));
                            break;
                        case java.sql.Types.VARBINARY:
                            columnValue = "[binary]";
                            break;
                        case java.sql.Types.LONGVARCHAR:
                        case java.sql.Types.CHAR:
                        case java.sql.Types.VARCHAR:
                        case java.sql.Types.CLOB:
                            columnValue = rs.getString(i + 1);
                            break;
                        default:
                            System.out.println("Unhandled column type " + columnTypes[i]);
                            break;
                    }

                    if (columnValue != null) {
                        if (columnValue.indexOf(',') >= 0) {
                            sb.append('"');
                            sb.append(columnValue.replace("\"", "").replace("\r", " ").replace("\n", " "));
                            sb.append('"');
                        }
                        else {
                            sb.append(columnValue.replace("\r", " ").replace("\n", " "));
                        }
                    }
                    else {
                        sb.append(columnValue);
                    }
                    if (i < columnCount - 1) {
                        sb.append(",");
                    }
                }
                sb.append('\n');
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (final SQLException e) {
                    // nothing we can do about an exception here for our
                    // purposes.
                    log.error(e);
                }
            }

            if (s != null) {
                try {
                    s.close();
                }
                catch (final SQLException e) {
                    // nothing we can do about an exception here for our
                    // purposes.
                    log.error(e);
                }
            }

            if (connection != null) {
                context.close(connection);
                connection = null;
            }
        }
        return sb.toString();
    }

    /**
     * When closeProxySessionOnConnClose is set, the tenant's proxy session ends before close.
     * Otherwise it stays open, and tenantizeConnection closes it at the next switch.
     */
    @Override
    public void closeConnection(final Connection c) throws SQLException {
        if (closeProxySessionOnConnClose) {
            OracleConnection oconn = getOracleConnection(c);
            if (oconn.isProxySession()) {
                oconn.close(OracleConnection.PROXY_SESSION);
            }
        }
        c.close();
    }

    /**
     * Unwraps the pooled connection to the underlying Oracle connection.
     */
    private OracleConnection getOracleConnection(final Connection conn) throws SQLException {
        // Only DBCP-wrapped connections are unwrapped, down to their innermost delegate. A plain
        // OracleConnection passed in directly is not accepted.
        if (conn instanceof DelegatingConnection) {
            Connection delegate = ((DelegatingConnection<?>) conn).getInnermostDelegate();
            if (delegate instanceof OracleConnection) {
                return (OracleConnection) delegate;
            }
        }
        throw new SQLException("Could not extract Oracle connection");
    }

    /**
     * Provides the db type-specific details for limiting the query results to a maximum inclusive of a specified limit, 
     * updating the SQL string in-place
     * 
     * @param query {@link StringBuilder} instance containing the query  
     * @param limit maximum row count
     */
    @Override
    public void limitQuery(final StringBuilder query, final int limit) {
        // SELECT a FROM t ORDER BY a with limit 10 becomes SELECT * FROM (SELECT a FROM t ORDER BY
        // a) WHERE ROWNUM <= 10. The wrapping makes ROWNUM count the rows after ordering rather
        // than before.
        query.insert(0, "SELECT * FROM (");
        query.append(") WHERE ROWNUM <= ").append(limit);
    }

    /**
     * Builds a PL/SQL block that drops the constraint of the given type on the
     * column, together with its index, doing nothing when no such constraint exists.
     */
    public String getRemoveConstraintAndIndexSQL(String tableName, String columnName, String constraintType) {
        // The block finds the constraint of the given type on the column in the current schema and
        // drops it. It then drops an index only if ALL_INDEXES still lists one: for UNIQUE the
        // index named like the constraint, for a foreign key the TABLE_COLUMN index, e.g.
        // ORDERS_CUST_ID. Names are upper-cased to match the dictionary. NO_DATA_FOUND, raised
        // when no constraint exists, ends the block quietly.
        StringBuilder query = new StringBuilder();
        query.append("DECLARE\n");
        query.append("constraintName varchar2(20);\n");
        query.append("indexCount pls_integer;\n");
        query.append("BEGIN \n");
        // The owner is the session's current schema, so tables with the same name in other schemas
        // are not touched.
        String schemaSubSelect = "(SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL)";
        query.append("SELECT acc.CONSTRAINT_NAME INTO constraintName FROM ALL_CONS_COLUMNS acc ");
        query.append("INNER JOIN ");
        query.append("ALL_CONSTRAINTS ac ON acc.OWNER=ac.OWNER AND acc.CONSTRAINT_NAME=ac.CONSTRAINT_NAME ");
        query.append(String.format("WHERE ac.TABLE_NAME='%s' AND acc.COLUMN_NAME='%s' AND ac.OWNER=%s AND ac.CONSTRAINT_TYPE='%s';\n",
                tableName.toUpperCase(), columnName.toUpperCase(), schemaSubSelect, constraintType));
        // EXECUTE IMMEDIATE is needed because PL/SQL cannot run DDL statically, and the constraint
        // name is only known at run time.
        query.append(String.format("EXECUTE IMMEDIATE 'ALTER TABLE %s DROP CONSTRAINT '|| constraintName;\n", tableName));
        if (UNIQUE.equals(constraintType)) {
            query.append(String.format("SELECT COUNT(INDEX_NAME) INTO indexCount FROM ALL_INDEXES WHERE INDEX_NAME=constraintName AND TABLE_NAME='%s' AND OWNER=%s;\n",
                    tableName.toUpperCase(), schemaSubSelect));
            query.append("IF indexCount > 0 THEN\n");
            query.append("EXECUTE IMMEDIATE 'DROP INDEX '|| constraintName;\n");
            query.append("END IF;\n");
        }
        else if (FOREIGN_KEY.equals(constraintType)) {
            String fkIdxName = tableName.toUpperCase() + "_" + columnName.toUpperCase();
            query.append(String.format("SELECT COUNT(INDEX_NAME) INTO indexCount FROM ALL_INDEXES WHERE INDEX_NAME='%s' AND TABLE_NAME='%s' AND OWNER=%s;\n",
                    fkIdxName, tableName.toUpperCase(), schemaSubSelect));
            query.append("IF indexCount > 0 THEN\n");
            query.append(String.format("EXECUTE IMMEDIATE 'DROP INDEX %s';\n", fkIdxName));
            query.append("END IF;\n");
        }
        query.append("EXCEPTION WHEN NO_DATA_FOUND THEN\n");
        query.append("NULL;\n");
        query.append("END;");
        return query.toString();
    }

    /**
     * Provides the db type-specific details for limiting the query results to a maximum inclusive of a specified limit, 
     * linked to a given offset, updating the SQL string in-place 
     * 
     * @param query {@link StringBuilder} instance containing the query 
     * @param offset starting row number
     * @param limit maximum row count
     */
    @Override
    public void limitQuery(final StringBuilder query, final int offset, final int limit) {
        // Filters on the rownumber column that appendSelectForLimit adds to the inner select, so
        // the two must be used together. Offset 20 and limit 10 give rownumber BETWEEN 21 AND 30,
        // since ROW_NUMBER starts at 1.
        query.insert(0, "SELECT * FROM (");
        query.append(") WHERE rownumber BETWEEN ").append(offset + 1).append(" AND ").append(offset + limit);
    }

    /**
     * Appends the db-specific details for denoting the given orderBy String as an <b>extra</b> field to be returned when 
     * pagination is inferred for the query, - In Oracle, its ROW_NUMBER() OVER ({orderBy}) AS rownumber.
     * 
     * @param query {@link StringBuilder} instance containing the query 
     * @param orderBy the ORDER BY clause string
     */
    @Override
    public void appendSelectForLimit(final StringBuilder query, final String orderBy) {
        // Case while counting using SQL function COUNT()
        String tempOrderBy = orderBy.replace("COUNT", "COUNT(*)");
        // Every occurrence of COUNT in orderBy becomes COUNT(*), e.g. ORDER BY COUNT DESC becomes
        // ORDER BY COUNT(*) DESC, inside the ROW_NUMBER window.
        query.append(", ROW_NUMBER() OVER(").append(tempOrderBy).append(") rownumber");

    }


    /**
     * Provides the db type-specific details for limiting the results of a COUNT query to a maximum inclusive of a 
     * specified limit
     *
     * @param query {@link StringBuilder} instance containing the query
     * @param maxRowsForCount maximum row count
     * This method is for performance of huge dataset and need to be implemented in database class
     */
    @Override
    public void limitQueryForCount(StringBuilder query, int maxRowsForCount) {
        // Wrap the query in an outer COUNT(*) whose inner rows stop at maxRowsForCount
        String coreQuery = query.toString().replace("COUNT(*)", "1");
        // SELECT COUNT(*) FROM t WHERE x=1 with a limit of 500 becomes SELECT COUNT(*) FROM
        // (SELECT 1 FROM t WHERE x=1 AND ROWNUM <= 500), so counting stops at 500 rows. When the
        // text " WHERE " is absent, a WHERE ROWNUM clause is added instead.
        query.setLength(0);
        query.append("SELECT COUNT(*) FROM (").append(coreQuery);
        if (coreQuery.contains(" WHERE ")) {
            query.append(" AND ROWNUM <= ").append(maxRowsForCount).append(")");
        }
        else {
            query.append(" WHERE ROWNUM <= ").append(maxRowsForCount).append(")");
        }
    }

    @Override
    public void appendPostVerbHints(final StringBuilder query, final List<QueryHint> hints) {
        if (hints.isEmpty()) {
            return;
        }

        StringBuilder hintStr = new StringBuilder();
        for (QueryHint hint : hints) {
            if (hint instanceof QueryHintFirstRows) {
                if (hintStr.length() > 0) {
                    log.warn("Multiple first row hints detected, only first one will be applied");
                    continue;
                }

                hintStr.append("FIRST_ROWS(").append(((QueryHintFirstRows) hint).getFirstRows()).append(") ");
            }
        }

        if (hintStr.length() > 0) {
            query.append("/*+ ").append(hintStr.toString()).append("*/ ");
        }
    }

    @Override
    public String getMajorVersionSQL(String versionColumn) {
        // For version 19.3.0, INSTR finds the dot at 3 and SUBSTR(v, 0, 2) returns 19, because
        // Oracle treats start position 0 as 1. A value without a dot gives length -1, which yields
        // NULL.
        return "SUBSTR(" + versionColumn + ", 0, INSTR(" + versionColumn + ", '.')-1)";
    }

    @Override
    public boolean isOutOfSpaceException(final SQLException ex) {
        int errorCode = ex.getErrorCode();
        return errorCode == 1653 || errorCode == 1654;
    }

    /**
     * Selects the V$VERSION banner rows containing the word Database; getDatabaseVersion returns
     * the first one.
     */
    private static final String VERSION_QUERY = "SELECT BANNER FROM V$VERSION WHERE BANNER LIKE '%Database%'";

    @Override
    public String getDatabaseVersion(IDBSession connection) throws SQLException {
        // try-with-resources closes the statement and the result set. An empty result throws
        // SQLException rather than returning null.
        try (PreparedStatement statement = connection.getPersistenceInstance().getPreparedStatement(connection,
                VERSION_QUERY);
             ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
            else {
                throw new SQLException("No rows returned from db version query");
            }
        }
    }

    @Override
    public boolean isTableDoesNotExistException(final SQLException e) {
        return e.getErrorCode() == 942;
    }

    @Override
    public boolean isForeignKeyConstraintViolationException(SQLException e) {
        return "23000".equals(e.getSQLState()) && e.getErrorCode() == 2291;
    }

    @Override
    public boolean isUniqueKeyConstraintViolationException(SQLException e) {
        return "23000".equals(e.getSQLState()) && e.getErrorCode() == 1;
    }

    /**
     * Builds a script for a command-line SQL client. PL/SQL blocks, recognised by a trailing
     * newline plus END;, are followed by a line holding only a slash so they run. This covers the
     * blocks from getRemoveConstraintAndIndexSQL, dropTableStatementForSchemaTable and the primary
     * key trigger. Every other statement gets a semicolon, and the final PROMPT prints a
     * completion marker before exit.
     */
    @Override
    public String createSqlScript(List<String> sql) {
        StringBuilder sb = new StringBuilder();
        for (String s : sql) {
            if (s.endsWith("\nEND;")) {
                sb.append(s);
                sb.append("\n/\n");
            }
            else {
                sb.append(s);
                sb.append(";\n");
            }
        }

        sb.append("\nPROMPT SM-SCRIPT-COMPLETED\nexit\n");
        return sb.toString();
    }

    /**
     * Sets the session's DDL_LOCK_TIMEOUT to the tenant's value from getDDLTimeout when that value
     * is positive, so DDL waits that many seconds for locks. A value of zero or below leaves the
     * session unchanged. The method returns 0 in every case.
     */
    @Override
    public int setDDLTimeout(final ITenantInfo tenantInfo, final Connection connection) throws SQLException {
        int ddlTimeout = getDDLTimeout(tenantInfo);
        if (ddlTimeout > 0) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER SESSION SET DDL_LOCK_TIMEOUT=" + ddlTimeout);
            }
        }
        return 0;
    }

    /**
     * Resets DDL_LOCK_TIMEOUT to 0 for the session, whatever int is passed in.
     */
    @Override
    public void clearDDLTimeout(final int unused, final Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER SESSION SET DDL_LOCK_TIMEOUT=0");
        }
    }

    @Override
    public int getDefaultDdlTimeout() {
        return defaultDdlTimeout;
    }

    // Position LOB type columns at the end of the statement
    @Override
    public List<SchemaColumn> schemaColumnsForInsertStatement(SchemaColumn[] columns) {
        return orderByLobTypeAsLastValue(columns);
    }

    @Override
    public List<SchemaColumn> schemaColumnsForUpdateStatement(SchemaColumn[] columns) {
        return orderByLobTypeAsLastValue(columns);
    }

    @Override
    public List<Values.Value> valuesForInsertStatement(List<Values.Value> values) {
        return orderByLobTypeAsLastValue(values);
    }

    @Override
    public List<Values.Value> valuesForUpdateStatement(List<Values.Value> values) {
        return orderByLobTypeAsLastValue(values);
    }

    /**
     * Stable sort on a boolean key. Boolean orders false before true, so non-LOB columns keep
     * their order and LOB columns follow in theirs: [CLOB a, INTEGER b, VARCHAR c] becomes [b, c,
     * a]. The value variant below applies the same LOB test without the primary key exception.
     */
    private List<SchemaColumn> orderByLobTypeAsLastValue(SchemaColumn[] columns) {
        return Arrays.stream(columns)
            .sorted(orderByConditonMatch(column -> isLobType(column), false))
            .collect(Collectors.toList());
    }

    private List<Values.Value> orderByLobTypeAsLastValue(List<Values.Value> values) {
        return values.stream()
                .sorted(orderByConditonMatch(value -> isLobType(value), false))
                .collect(Collectors.toList());
    }

    /**
     * With isMatchedOrder false the key is condition.test, so matching elements sort last; true
     * inverts the key and puts them first.
     */
    private <T> Comparator<T> orderByConditonMatch(Predicate<T> condition, boolean isMatchedOrder) {
        return Comparator.comparing(value -> isMatchedOrder ? !condition.test(value) : condition.test(value));
    }

    /**
     * Only CLOB and LONGVARCHAR count; binary types such as LONGVARBINARY are not moved.
     */
    private boolean isLobType(Types.Type type) {
        return type == Types.Type.CLOB || type == Types.Type.LONGVARCHAR;
    }

    /**
     * A primary key column stays in place even when its type is a LOB type.
     */
    private boolean isLobType(SchemaColumn column) {
        return !column.isPrimaryKey() && isLobType(column.getType());
    }

    private boolean isLobType(Values.Value value) {
        return isLobType(value.getType());
    }

    static {


        // Holds the Oracle reserved words checked by isReservedWord. The set is made unmodifiable
        // so it cannot change after class initialization.
        Set<String> reservedWords = new HashSet<>();

        reservedWords.add("ACCESS");
        reservedWords.add("ADD");
        reservedWords.add("ALL");
        reservedWords.add("ALTER");
        reservedWords.add("AND");
        reservedWords.add("ANY");
        reservedWords.add("AS");
        reservedWords.add("ASC");
        reservedWords.add("AUDIT");
        reservedWords.add("BETWEEN");
        reservedWords.add("BY");
        reservedWords.add("CHAR");
        reservedWords.add("CHECK");
        reservedWords.add("CLUSTER");
        reservedWords.add("COLUMN");
        reservedWords.add("COMMENT");
        reservedWords.add("COMPRESS");
        reservedWords.add("CONNECT");
        reservedWords.add("CREATE");
        reservedWords.add("CURRENT");
        reservedWords.add("DATE");
        reservedWords.add("DECIMAL");
        reservedWords.add("DEFAULT");
        reservedWords.add("DELETE");
        reservedWords.add("DESC");
        reservedWords.add("DISTINCT");
        reservedWords.add("DROP");
        reservedWords.add("ELSE");
        reservedWords.add("EXCLUSIVE");
        reservedWords.add("EXISTS");
        reservedWords.add("FILE");
        reservedWords.add("FLOAT");
        reservedWords.add("FOR");
        reservedWords.add("FROM");
        reservedWords.add("GRANT");
        reservedWords.add("GROUP");
        reservedWords.add("HAVING");
        reservedWords.add("IDENTIFIED");
        reservedWords.add("IMMEDIATE");
        reservedWords.add("IN");
        reservedWords.add("INCREMENT");
        reservedWords.add("INDEX");
        reservedWords.add("INITIAL");
        reservedWords.add("INSERT");
        reservedWords.add("INTEGER");
        reservedWords.add("INTERSECT");
        reservedWords.add("INTO");
        reservedWords.add("IS");
        reservedWords.add("LEVEL");
        reservedWords.add("LIKE");
        reservedWords.add("LOCK");
        reservedWords.add("LONG");
        reservedWords.add("MAXEXTENTS");
        reservedWords.add("MINUS");
        reservedWords.add("MLSLABEL");
        reservedWords.add("MODE");
        reservedWords.add("MODIFY");
        reservedWords.add("NOAUDIT");
        reservedWords.add("NOCOMPRESS");
        reservedWords.add("NOT");
        reservedWords.add("NOWAIT");
        reservedWords.add("NULL");
        reservedWords.add("NUMBER");
        reservedWords.add("OF");
        reservedWords.add("OFFLINE");
        reservedWords.add("ON");
        reservedWords.add("ONLINE");
        reservedWords.add("OPTION");
        reservedWords.add("OR");
        reservedWords.add("ORDER");
        reservedWords.add("PCTFREE");
        reservedWords.add("PRIOR");
        reservedWords.add("PRIVILEGES");
        reservedWords.add("PUBLIC");
        reservedWords.add("RAW");
        reservedWords.add("RENAME");
        reservedWords.add("RESOURCE");
        reservedWords.add("REVOKE");
        reservedWords.add("ROW");
        reservedWords.add("ROWID");
        reservedWords.add("ROWNUM");
        reservedWords.add("ROWS");
        reservedWords.add("SELECT");
        reservedWords.add("SESSION");
        reservedWords.add("SET");
        reservedWords.add("SHARE");
        reservedWords.add("SIZE");
        reservedWords.add("SMALLINT");
        reservedWords.add("START");
        reservedWords.add("SUCCESSFUL");
        reservedWords.add("SYNONYM");
        reservedWords.add("SYSDATE");
        reservedWords.add("TABLE");
        reservedWords.add("THEN");
        reservedWords.add("TO");
        reservedWords.add("TRIGGER");
        reservedWords.add("UID");
        reservedWords.add("UNION");
        reservedWords.add("UNIQUE");
        reservedWords.add("UPDATE");
        reservedWords.add("USER");
        reservedWords.add("VALIDATE");
        reservedWords.add("VALUES");
        reservedWords.add("VARCHAR");
        reservedWords.add("VARCHAR2");
        reservedWords.add("VIEW");
        reservedWords.add("WHENEVER");
        reservedWords.add("WHERE");
        reservedWords.add("WITH");

        RESERVED_WORDS = Collections.unmodifiableSet(reservedWords);
    }

    /**
     * user_segments lists only the connected user's segments, so the sum covers that schema's
     * tables, indexes and LOBs.
     */
    private static final String USAGE_QUERY = "SELECT sum(bytes) FROM user_segments WHERE segment_type in ( 'TABLE', 'INDEX', 'LOBSEGMENT', 'LOBINDEX' )";
}
