/*
 * Supplies the MySQL dialect for the generic database layer: column type names, identifier quoting
 * and length limits, paging and count queries, connection URL and properties, tenant database
 * creation and removal, session lock timeouts and error-code classification. The largest piece,
 * alterTableStatementsForSchemaTable, compares a current and a desired table schema and emits
 * ordered ALTER, UPDATE and index statements, keeping foreign key additions in a separate list.
 * Several methods rely on superclass state and helpers, such as lockTimeoutMilliseconds,
 * getProperty, executeStatements and findColumn.
 */
package com.dranotix.persistence1.db;

import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IUpdateTableResults;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TemporaryTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MySQL (InnoDB) support. Connection properties are read from database.mysql.server, .user and
 * .password, as DatabaseUtilities.getPropertiesForMySQL writes them.
 */
public class MySQLInstance extends DBInstance {
	protected static final Log log = LogFactory.getLog(MySQLInstance.class);

	public static final String DEFAULT_PORT = "3306";

	private static final String SERVER_KEY = "mysql.server";

	/**
	 * Looked up case-insensitively by isReservedWord; the set is unmodifiable, so one copy serves
	 * every instance and thread.
	 */
	private static final Set<String> RESERVED_WORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"ACCESSIBLE", "ADD", "ALL", "ALTER", "ANALYZE", "AND", "AS", "ASC", "BEFORE", "BETWEEN", "BIGINT", "BINARY",
			"BLOB", "BOTH", "BY", "CALL", "CASCADE", "CASE", "CHANGE", "CHAR", "CHARACTER", "CHECK", "COLLATE", "COLUMN",
			"CONDITION", "CONSTRAINT", "CONTINUE", "CONVERT", "CREATE", "CROSS", "CURRENT_DATE", "CURRENT_TIME",
			"CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATABASE", "DATABASES", "DECIMAL", "DECLARE", "DEFAULT",
			"DELAYED", "DELETE", "DESC", "DESCRIBE", "DISTINCT", "DIV", "DOUBLE", "DROP", "DUAL", "EACH", "ELSE",
			"ELSEIF", "ENCLOSED", "ESCAPED", "EXISTS", "EXIT", "EXPLAIN", "FALSE", "FETCH", "FLOAT", "FOR", "FORCE",
			"FOREIGN", "FROM", "FULLTEXT", "GRANT", "GROUP", "GROUPS", "HAVING", "IF", "IGNORE", "IN", "INDEX", "INNER",
			"INSERT", "INT", "INTEGER", "INTERVAL", "INTO", "IS", "JOIN", "KEY", "KEYS", "KILL", "LEADING", "LEFT",
			"LIKE", "LIMIT", "LINES", "LOAD", "LOCK", "LONG", "MATCH", "MOD", "NATURAL", "NOT", "NULL", "NUMERIC",
			"ON", "OPTION", "OR", "ORDER", "OUTER", "PRIMARY", "PROCEDURE", "RANGE", "READ", "REAL", "REFERENCES",
			"REGEXP", "RENAME", "REPEAT", "REPLACE", "REQUIRE", "RESTRICT", "RETURN", "REVOKE", "RIGHT", "RLIKE",
			"SCHEMA", "SELECT", "SET", "SHOW", "SMALLINT", "SQL", "TABLE", "THEN", "TO", "TRAILING", "TRIGGER",
			"TRUE", "UNION", "UNIQUE", "UNLOCK", "UNSIGNED", "UPDATE", "USAGE", "USE", "USING", "VALUES", "VARCHAR",
			"WHEN", "WHERE", "WHILE", "WITH", "WRITE", "XOR")));

	/**
	 * Builds the migration from the current to the desired schema. Order in sqlCommands matters:
	 * foreign key drops sit at the front, index drops follow them, then column adds and changes in
	 * column order, then index creations; foreign key additions are returned apart in
	 * foreignKeyCommands.
	 */
	@Override
	public IUpdateTableResults alterTableStatementsForSchemaTable(SchemaTable currentSchemaTable, SchemaTable desiredSchemaTable, DatabaseMetaData metaData, IDBSession session) {
		final String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
		final List<String> queries = new ArrayList<>();
		final List<String> foreignKeyCommands = new ArrayList<>();
		int foreignKeyDropCount = 0;

		for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {
			SchemaColumn<?> cc = findColumn(currentSchemaTable, c);
			// A column missing from the current table is added; a NOT NULL one also gets a DEFAULT
			// so existing rows receive a value.
			if (cc == null) {
				StringBuilder query = new StringBuilder(128);
				query.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(sqlIdentifier(c.getName())).append(' ').append(getColumnType(c));
				if (!c.isAllowNull()) {
					query.append(" NOT NULL DEFAULT ").append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));
				}
				queries.add(query.toString());
			} else if (!c.isPrimaryKey() && !sqlColumnsEquals(c, cc)) {
				// Primary key columns are never altered here. Shrinking a sized column of the same
				// type, e.g. VARCHAR(100) to VARCHAR(50), is refused with a warning and no
				// statement; widening or a type change goes through MODIFY COLUMN.
				if (sqlColumnRequiresSize(c) && c.getType().equals(cc.getType()) && c.getSize(this) < cc.getSize(this)) {
					log.warn("NOT SUPPORTED - Columns cannot be shortened. TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
				} else {
					// When a nullable column becomes NOT NULL, existing NULLs are set to the
					// default first, so the MODIFY that follows does not meet NULL rows.
					if (!c.isAllowNull() && cc.isAllowNull()) {
						queries.add("UPDATE " + tableName + " SET " + sqlIdentifier(c.getName()) + "=" + getDefaultStringFromProperty(c.getType(), c.getDefaultValue())
								+ " WHERE " + sqlIdentifier(c.getName()) + " IS NULL");
					}
					queries.add("ALTER TABLE " + tableName + " MODIFY COLUMN " + sqlIdentifier(c.getName()) + " " + getColumnType(c) + (c.isAllowNull() ? " NULL" : " NOT NULL"));
				}
			}
			// For a new column the decision comes from shouldAddForeignKeyForColumn alone; for an
			// existing one addForeignKey checks it against the current table.
			if (!c.isPrimaryKey() && c.isForeignKey() && (cc == null ? shouldAddForeignKeyForColumn(c) : addForeignKey(currentSchemaTable, c))) {
				foreignKeyCommands.add("ALTER TABLE " + tableName + " ADD " + getConstraintForeignKeyForColumnSql(c));
			}
			// Drops go to the front of queries, ahead of any column change, and
			// foreignKeyDropCount records how many so index drops can be placed right after them.
			if (cc != null && removeForeignKey(currentSchemaTable, c) && cc.getForeignKeyConstraintName() != null) {
				queries.add(0, "ALTER TABLE " + tableName + " DROP FOREIGN KEY " + cc.getForeignKeyConstraintName());
				foreignKeyDropCount++;
			}
		}

		// A current table with no index array is treated as having no indexes.
		SchemaIndex[] currentIndices = currentSchemaTable.getSchemaIndices() == null ? new SchemaIndex[0] : currentSchemaTable.getSchemaIndices();
		List<String> indicesToDrop = new ArrayList<>();
		// Every current index starts as a drop candidate and leaves the list only when a desired
		// index of the same name matches it.
		for (SchemaIndex i : currentIndices) {
			indicesToDrop.add(i.getIndexName());
		}
		for (SchemaIndex desiredIdx : desiredSchemaTable.getSchemaIndices(this)) {
			boolean create = true;
			for (SchemaIndex currentIdx : currentIndices) {
				// Names match case-insensitively. A same-named index that compareIndexes rejects
				// stays in the drop list and is also created, so it is dropped and then built
				// anew.
				if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
					if (compareIndexes(desiredIdx, currentIdx)) {
						indicesToDrop.remove(currentIdx.getIndexName());
						create = false;
					}
					break;
				}
			}
			if (create) {
				queries.addAll(getIndexCreateStatements(desiredSchemaTable, desiredIdx));
			}
		}
		for (String indexToDrop : indicesToDrop) {
			// Each drop is inserted at the same position, after the foreign key drops and before
			// the column statements, so the drops end up in reverse list order.
			queries.add(foreignKeyDropCount, dropIndexStatementForSchemaTable(currentSchemaTable, indexToDrop));
		}

		return new IUpdateTableResults() {
			@Override
			public List<String> sqlCommands() {
				return queries;
			}

			@Override
			public List<String> sqlRollbackCommands() {
				return null;
			}

			@Override
			public List<String> foreignKeyCommands() {
				return foreignKeyCommands;
			}

			@Override
			public List<String> deferredCommands() {
				return new ArrayList<>();
			}
		};
	}

	@Override
	public String dropIndexStatementForSchemaTable(SchemaTable schemaTable, String indexName) {
		// MySQL indexes belong to their table
		return "DROP INDEX " + sqlIdentifier(indexName) + " ON " + getDatabaseIdentifier(schemaTable.getTableName());
	}

	@Override
	public String[] createTableStatementsForTemporaryTable(TemporaryTable temporaryTable) {
		// The table name is used as given, without quoting, and no engine or charset options are
		// appended.
		return new String[] { "CREATE TEMPORARY TABLE " + temporaryTable.getTableName() + columnDefinitionsForSchemaTable(temporaryTable) };
	}

	@Override
	protected String tableOptionsForSchemaTable(SchemaTable schemaTable) {
		// Every table gets the same engine and charset, whatever schema is passed.
		return " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
	}

	@Override
	public String getColumnType(SchemaColumn<?> column) {
		switch (column.getType()) {
		case INTEGER:
			return "INT";
		case BIGINT:
			return "BIGINT";
		case SMALLINT:
			return "SMALLINT";
		case REAL:
			return "FLOAT";
		case DATE:
			return "DATE";
		case TIMESTAMP:
			// DATETIME(3) keeps millisecond precision.
			return "DATETIME(3)";
		case BOOLEAN:
			return "BOOLEAN";
		case DECIMAL:
			return "DECIMAL(" + column.getPrecision() + ", " + column.getScale() + ")";
		case VARCHAR:
			return "VARCHAR(" + column.getSize(this) + ")";
		case CHAR:
		// LITERAL_SQL columns are stored as fixed CHAR of the column size.
		case LITERAL_SQL:
			return "CHAR(" + column.getSize(this) + ")";
		case LONGVARCHAR:
		case CLOB:
			return "LONGTEXT";
		case VARBINARY:
			return "VARBINARY(" + column.getSize(this) + ")";
		case LONGVARBINARY:
			return "LONGBLOB";
		default:
			// Types without a case map to an empty string.
			return "";
		}
	}

	@Override
	public String getConnectionString(String databaseName, Properties properties) {
		String server = properties.getProperty(SERVER_KEY, "localhost");
		return "jdbc:mysql://" + server + (server.indexOf(':') < 0 ? ":" + DEFAULT_PORT : "") + "/" + databaseName;
	}

	@Override
	public String getIdentitySql(SchemaColumn<?> column) {
		return " AUTO_INCREMENT";
	}

	@Override
	public int getMaxIdentifierLength() {
		return 64;
	}

	@Override
	public int getMaxSqlChar() {
		return 255;
	}

	@Override
	public int getMaxSqlIndex() {
		return 3072;
	}

	@Override
	public int getMaxSqlVarbinary() {
		return 65535;
	}

	@Override
	public int getMaxSqlVarchar() {
		// a row holds at most 65535 bytes, and a utf8mb4 character takes up to four
		return 16383;
	}

	@Override
	public int getMaxColumnSize(Types.Type type) {
		switch (type) {
		case LONGVARCHAR:
		case CLOB:
			// Text columns map to LONGTEXT, so no size cap applies to them; other types use the
			// superclass limit.
			return Integer.MAX_VALUE;
		default:
			return super.getMaxColumnSize(type);
		}
	}

	@Override
	public char getQuoteCharacter(boolean wantOpenQuote) {
		// Opening and closing quotes are the same backtick, so the argument is ignored.
		return '`';
	}

	@Override
	public void limitQuery(StringBuilder query, int offset, int limit) {
		// Offset 20 and limit 10 append LIMIT 10 OFFSET 20.
		query.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
	}

	@Override
	public void limitQueryForCount(StringBuilder query, int maxRowsForCount) {
		// Every COUNT(*) in the query becomes 1 and the result is wrapped, so SELECT COUNT(*) FROM
		// t with a cap of 1000 becomes SELECT COUNT(*) FROM (SELECT 1 FROM t LIMIT 1000) AS tmp,
		// counting at most 1000 rows.
		String coreQuery = query.toString().replace("COUNT(*)", "1");
		query.setLength(0);
		query.append("SELECT COUNT(*) FROM (").append(coreQuery).append(" LIMIT ").append(maxRowsForCount).append(") AS tmp");
	}

	@Override
	public StringBuilder appendLiteralPrefix(StringBuilder query) {
		return query;
	}

	@Override
	public String getCurrentTimestampDeltaSql(TimestampIntervalUnits units, int amountToAdd) {
		// Any unit other than Seconds or Minutes becomes WEEK; a negative amount moves backwards,
		// e.g. Minutes and -5 give TIMESTAMPADD(MINUTE, -5, CURRENT_TIMESTAMP).
		String unit = units == TimestampIntervalUnits.Seconds ? "SECOND" : units == TimestampIntervalUnits.Minutes ? "MINUTE" : "WEEK";
		return "TIMESTAMPADD(" + unit + ", " + amountToAdd + ", CURRENT_TIMESTAMP)";
	}

	@Override
	public boolean hasBooleanType() {
		return false;
	}

	@Override
	public boolean hasDirtyReads() {
		return true;
	}

	@Override
	public boolean hasMultirowInsertSupport() {
		return true;
	}

	@Override
	public boolean hasNoActionSupport() {
		return true;
	}

	@Override
	public boolean hasOnUpdateSupport() {
		return true;
	}

	@Override
	public boolean hasBackupSupport() {
		return false;
	}

	@Override
	public boolean hasCreateTenantDatabaseSupport() {
		return true;
	}

	@Override
	public boolean hasDeleteTenantDatabaseSupport() {
		return true;
	}

	@Override
	public boolean hasTenantDatabasePasswordSupport() {
		return false;
	}

	@Override
	public boolean isReservedWord(String word) {
		// Upper-casing with Locale.ROOT keeps the lookup independent of the default locale.
		return RESERVED_WORDS.contains(word.toUpperCase(Locale.ROOT));
	}

	@Override
	protected void onBackup(Persistence1Interface persistence1, File backupDir, String setName, ITenantInfo tenantInfo) throws SQLException {
		// Always fails, matching hasBackupSupport returning false.
		throw new SQLException("Backups of MySQL databases are made with the server's own tools");
	}

	@Override
	protected void onCreateTenantDatabase(Persistence1Interface persistence1, Connection connection, ITenantInfo tenantInfo, String[] additionalStatements) throws SQLException {
		// Backticks inside the name are doubled and the whole name is wrapped in backticks, so a
		// name containing a backtick stays one identifier.
		String name = "`" + StringUtils.replace(tenantInfo.getProperties().getProperty("database.name"), "`", "``") + "`";
		executeStatements(connection, "CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
		if (additionalStatements != null) {
			for (String statement : additionalStatements) {
				// Every question mark in each extra statement is replaced by the quoted database
				// name.
				executeStatements(connection, statement.replace("?", name));
			}
		}
	}

	@Override
	protected void onDeleteTenantDatabase(Connection connection, ITenantInfo tenantInfo) throws SQLException {
		String name = "`" + StringUtils.replace(tenantInfo.getProperties().getProperty("database.name"), "`", "``") + "`";
		// IF EXISTS makes deleting a database that is already gone a no-op.
		executeStatements(connection, "DROP DATABASE IF EXISTS " + name);
	}

	@Override
	public void encryptSensitiveInformation(SelectiveEncryptionProperties properties) {
		// Only the password key is passed for encryption.
		properties.encryptIfRequired("database.mysql.password");
	}

	@Override
	public void setDefaultConnectionProperties(Properties properties, Properties connectionProperties) {
		// Superclass defaults go in first; the server defaults to localhost and the user to root,
		// and getConnectionString reads the same server key.
		super.setDefaultConnectionProperties(properties, connectionProperties);
		connectionProperties.setProperty(SERVER_KEY, getProperty(properties, SERVER_KEY, "localhost"));
		connectionProperties.setProperty("user", getProperty(properties, "mysql.user", "root"));
		String password = getProperty(properties, "mysql.password");
		// Without a configured password no password property is set at all.
		if (password != null) {
			connectionProperties.setProperty("password", password);
		}
	}

	@Override
	public void setLockTimeout(Connection connection) throws SQLException {
		// Nothing is set when the timeout is zero or negative. The value is whole seconds with a
		// floor of one: 2500 ms gives 2, 500 ms gives 1.
		if (lockTimeoutMilliseconds > 0) {
			// innodb_lock_wait_timeout is in whole seconds
			executeStatements(connection, "SET SESSION innodb_lock_wait_timeout = " + Math.max(1, lockTimeoutMilliseconds / 1000));
		}
	}

	@Override
	public void clearLockTimeout(Connection connection) throws SQLException {
		// Resets only under the same condition setLockTimeout used, restoring the server default
		// for the session.
		if (lockTimeoutMilliseconds > 0) {
			executeStatements(connection, "SET SESSION innodb_lock_wait_timeout = DEFAULT");
		}
	}

	@Override
	public boolean sqlColumnsEquals(SchemaColumn<?> left, SchemaColumn<?> right) {
		// Names compare upper-cased, then nullability and type; size, and then precision and
		// scale, are compared only while everything so far is equal and only for types that need
		// them.
		EqualsBuilder eb = new EqualsBuilder()
				.append(getDatabaseIdentifier(left.getName()).toUpperCase(Locale.ROOT), getDatabaseIdentifier(right.getName()).toUpperCase(Locale.ROOT))
				.append(left.isAllowNull(), right.isAllowNull())
				.append(left.getType(), right.getType());
		if (eb.isEquals() && sqlColumnRequiresSize(left)) {
			eb.append(left.getSize(this), right.getSize(this));
		}
		if (eb.isEquals() && sqlColumnRequiresPrecisionAndScale(left)) {
			eb.append(left.getPrecision(), right.getPrecision()).append(left.getScale(), right.getScale());
		}
		return eb.isEquals();
	}

	@Override
	public boolean isOutOfSpaceException(SQLException e) {
		// ER_RECORD_FILE_FULL and ER_DISK_FULL
		return e.getErrorCode() == 1114 || e.getErrorCode() == 1021;
	}

	@Override
	public boolean isForeignKeyConstraintViolationException(SQLException e) {
		// Matches on the vendor error code alone, not on SQLState.
		return e.getErrorCode() == 1451 || e.getErrorCode() == 1452;
	}

	@Override
	public boolean isUniqueKeyConstraintViolationException(SQLException e) {
		return e.getErrorCode() == 1062;
	}

	@Override
	public boolean isTableDoesNotExistException(SQLException e) {
		return e.getErrorCode() == 1146;
	}

	@Override
	public boolean isLogonException(SQLException e) {
		return e.getErrorCode() == 1045;
	}

	@Override
	public String getMajorVersionSQL(String versionColumn) {
		// Takes the text before the first dot and casts it to a number, so 8.0.33 gives 8.
		return "CAST(SUBSTRING_INDEX(" + versionColumn + ", '.', 1) AS UNSIGNED)";
	}

	@Override
	public String getDatabaseHostKey() {
		// The same key that setDefaultConnectionProperties fills and getConnectionString reads.
		return SERVER_KEY;
	}
}
