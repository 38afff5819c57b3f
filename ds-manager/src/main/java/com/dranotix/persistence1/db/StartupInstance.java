/*
 * Acts as a database dialect that answers every capability query with false, returns null or empty
 * results wherever SQL, column types or URLs would be produced, and reports fixed size limits. The
 * backup and tenant create/delete hooks throw SQLException, and their has...Support flags report
 * false, so callers can learn in advance that those hooks will fail.
 */
package com.dranotix.persistence1.db;

import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IUpdateTableResults;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TemporaryTable;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A database instance without any engine support: it produces no SQL and
 * rejects backup and tenant database operations.
 */
public class StartupInstance extends DBInstance {


    @Override
    public boolean hasDirtyReads()
    {
        return false;
    }


    @Override
    public boolean hasMultirowInsertSupport()
    {
        return false;
    }


    @Override
    public boolean hasOnUpdateSupport()
    {
        return false;
    }


    @Override
    public boolean hasNoActionSupport() {
      return false;
    }


    @Override
    public boolean hasBooleanType()
    {
        return false;
    }


    @Override
    public String getConnectionString(String dbName, Properties instanceProperties)
    {
      // No JDBC URL exists for this instance; callers get null, not an empty string.
      return null;
    }


    @Override
    public int getMaxIdentifierLength() {
      // The literal is 36 characters long, so identifiers are limited to 36 characters.
      return "abcdefghijklmnopqrstuvwxyz0123456789".length();
    }


    @Override
    public String getIdentitySql(SchemaColumn<?> col) {
        return null;
    }


    @Override
    public String[] dropTableStatementForSchemaTable(String tableName) {
        // An empty array means no drop statements are issued for the table.
        return new String[0];
    }


    @Override
    public boolean hasBackupSupport() {
      return false;
    }


    @Override
    protected void onBackup(Persistence1Interface p1i, File backupRoot, String name, ITenantInfo tenant) throws SQLException {
      throw new SQLException("Not supported");
    }


    @Override
    public IUpdateTableResults alterTableStatementsForSchemaTable(final SchemaTable table, SchemaTable originalTable,
                                                                  DatabaseMetaData metaData, IDBSession dbSession)
    {
        // Table changes produce no work: three of the lists are new, empty and mutable, but the
        // rollback list is null, so callers reading it must check for null.
        return new IUpdateTableResults()
        {

            @Override
            public List<String> sqlCommands()
            {
                return new ArrayList<String>();
            }


            @Override
            public List<String> deferredCommands()
            {
                return new ArrayList<String>();
            }

            @Override
            public List<String> sqlRollbackCommands()
            {
                return null;
            }


            @Override
            public List<String> foreignKeyCommands()
            {
                return new ArrayList<String>();
            }

        };
    }


    @Override
    public String getColumnType(SchemaColumn<?> column) {
        return null;
    }


    @Override
    public int getMaxSqlVarchar() {
        // Varchar, char and varbinary limits are all 2000 and the index limit is 900; these are
        // fixed values, with no engine to ask.
        return 2000;
    }


    @Override
    public int getMaxSqlChar() {
        return 2000;
    }


    @Override
    public int getMaxSqlVarbinary() {
        return 2000;
    }


    @Override
    public int getMaxSqlIndex() {
        return 900;
    }


    @Override
    public boolean sqlColumnsEquals(SchemaColumn<?> left, SchemaColumn<?> right) {
      // Always false, so any two columns, even identical ones, compare as different.
      return false;
    }


    @Override
    public boolean isReservedWord(String word) {
      // No word counts as reserved.
      return false;
    }


    @Override
    public String[] createTableStatementsForTemporaryTable(TemporaryTable table) {
        // Returns null rather than an empty array, unlike the drop statement method.
        return null;
    }

    @Override
    public boolean hasCreateTenantDatabaseSupport()
    {
        return false;
    }


    @Override
    protected void onCreateTenantDatabase(Persistence1Interface p1i, Connection dbConnection, ITenantInfo tenantInfo, String[] tenantTableDefs)
            throws SQLException
    {
        throw new SQLException("Not supported");
    }


    @Override
    public boolean hasDeleteTenantDatabaseSupport()
    {
        return false;
    }


    @Override
    protected void onDeleteTenantDatabase(Connection dbConnection, ITenantInfo tenantInfo)
            throws SQLException
    {
        throw new SQLException("Not supported");
    }


    @Override
    public String getMajorVersionSQL(String columName) {
      return null;
    }


    @Override
    public boolean isOutOfSpaceException(SQLException t) {
        // None of the three classifiers recognises any SQLException, so out-of-space, foreign key
        // and unique key failures are all reported as false.
        return false;
    }


    @Override
    public boolean isForeignKeyConstraintViolationException(SQLException e) {
        return false;
    }


	@Override
	public boolean isUniqueKeyConstraintViolationException(SQLException e) {
		return false;
	}


    @Override
    public boolean hasTenantDatabasePasswordSupport()
    {
        return false;
    }


    @Override
    public String getDatabaseHostKey()
    {
        // No host key is available; null is returned.
        return null;
    }

}
