package com.dranotix.persistence1.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IUpdateTableResults;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TableUsageInfo;
import com.dranotix.persistence1.TemporaryTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.UsageInfo;
import com.dranotix.persistence1.postgresql.PostgresqlIndex;
import com.dranotix.persistence1.postgresql.PostgresqlIndexFactory;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PostgreSQL support. Unquoted identifiers are folded to lower case by the server, so reserved
 * words are quoted in lower case too and every name matches whether or not it is quoted. Primary
 * keys are SERIAL or BIGSERIAL columns. Unique indexes are built by PostgresqlIndexFactory as
 * partial indexes, because a PostgreSQL unique index treats NULLs as distinct.
 *
 * Connection properties: database.PostgreSQL.server (host or host:port), database.PostgreSQL.user,
 * database.PostgreSQL.password, database.PostgreSQL.connectionParameters (appended to the URL)
 * and any other database.PostgreSQL.* key, which is passed to the driver without the prefix.
 */
public class PostgresqlInstance extends DBInstance {
	protected static final Log log = LogFactory.getLog(PostgresqlInstance.class);

	public static final String DEFAULT_PORT = "5432";

	private static final String SERVER_KEY = "PostgreSQL.server";
	private static final String CONNECTION_PARAMETERS_KEY = "PostgreSQL.connectionParameters";

	/** The server's limit for the length of names (NAMEDATALEN - 1). */
	private static final int MAX_IDENTIFIER_LENGTH = 63;
	/** The largest length a VARCHAR(n) or CHAR(n) may declare. */
	private static final int MAX_CHARACTER_LENGTH = 10485760;
	/** The largest B-tree index entry in bytes. */
	private static final int MAX_INDEX_ENTRY = 2712;
	/** The largest value of a BYTEA or TEXT column in bytes. */
	private static final int MAX_FIELD_SIZE = 1073741823;
	/** The driver's limit on bind parameters in one statement. */
	private static final int BIND_PARAMETER_LIMIT = 32767;

	/** Role names that the server reserves for itself. */
	private static final Set<String> RESERVED_USERNAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"public", "none", "current_role", "current_user", "session_user", "user")));

	/**
	 * The key words that PostgreSQL reserves and that cannot name a column unquoted. Entries are
	 * upper case because isReservedWord upper-cases its argument.
	 */
	private static final Set<String> RESERVED_WORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"ALL", "ANALYSE", "ANALYZE", "AND", "ANY", "ARRAY", "AS", "ASC", "ASYMMETRIC", "AUTHORIZATION", "BINARY",
			"BOTH", "CASE", "CAST", "CHECK", "COLLATE", "COLLATION", "COLUMN", "CONCURRENTLY", "CONSTRAINT", "CREATE",
			"CROSS", "CURRENT_CATALOG", "CURRENT_DATE", "CURRENT_ROLE", "CURRENT_SCHEMA", "CURRENT_TIME",
			"CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DEFERRABLE", "DESC", "DISTINCT", "DO", "ELSE", "END",
			"EXCEPT", "FALSE", "FETCH", "FOR", "FOREIGN", "FREEZE", "FROM", "FULL", "GRANT", "GROUP", "HAVING",
			"ILIKE", "IN", "INITIALLY", "INNER", "INTERSECT", "INTO", "IS", "ISNULL", "JOIN", "LATERAL", "LEADING",
			"LEFT", "LIKE", "LIMIT", "LOCALTIME", "LOCALTIMESTAMP", "NATURAL", "NOT", "NOTNULL", "NULL", "OFFSET",
			"ON", "ONLY", "OR", "ORDER", "OUTER", "OVERLAPS", "PLACING", "PRIMARY", "REFERENCES", "RETURNING",
			"RIGHT", "SELECT", "SESSION_USER", "SIMILAR", "SOME", "SYMMETRIC", "TABLE", "TABLESAMPLE", "THEN", "TO",
			"TRAILING", "TRUE", "UNION", "UNIQUE", "USER", "USING", "VARIADIC", "VERBOSE", "WHEN", "WHERE", "WINDOW",
			"WITH")));

	/**
	 * The primary key column of each table, by lower-case table name, as getPreparedStatementWithKeys
	 * needs it. An empty string marks a table without a primary key.
	 */
	private static final Map<String, String> primaryKeyColumns = new ConcurrentHashMap<>();

	@Override
	public IUpdateTableResults alterTableStatementsForSchemaTable(final SchemaTable currentSchemaTable, final SchemaTable desiredSchemaTable, final DatabaseMetaData dmd, IDBSession session) {
		final String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
		final List<String> queries = new ArrayList<String>();
		final List<String> foreignKeyCommands = new ArrayList<String>();

		for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {
			SchemaColumn<?> cc = findColumn(currentSchemaTable, c);
			String columnName = sqlIdentifier(c.getName());

			if (cc == null) {
				StringBuilder query = new StringBuilder(128);
				query.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(columnName).append(' ').append(getColumnType(c));
				// Existing rows need a value when a NOT NULL column is added.
				if (!c.isAllowNull() && !c.isPrimaryKey()) {
					query.append(" NOT NULL DEFAULT ").append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));
				}
				queries.add(query.toString());
				continue;
			}

			if (!sameStorageType(c, cc) || sizeOrPrecisionDiffers(c, cc)) {
				if (sqlColumnRequiresSize(c) && sameStorageType(c, cc) && c.getSize(this) < cc.getSize(this)) {
					log.warn("NOT SUPPORTED - Columns cannot be shortened. TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
				} else {
					String type = c.isPrimaryKey() ? getPlainColumnType(c) : getColumnType(c);
					queries.add("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + type + " USING " + columnName + "::" + type);
				}
			}

			if (c.isAllowNull() != cc.isAllowNull() && !c.isPrimaryKey()) {
				if (!c.isAllowNull()) {
					// Existing NULLs get the default first, so that SET NOT NULL does not fail.
					queries.add("UPDATE " + tableName + " SET " + columnName + "=" + getDefaultStringFromProperty(c.getType(), c.getDefaultValue())
							+ " WHERE " + columnName + " IS NULL");
					queries.add("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " SET NOT NULL");
				} else {
					queries.add("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " DROP NOT NULL");
				}
			}
		}

		final boolean isConstraint = alterTableConstraintsAndIndexes(currentSchemaTable, desiredSchemaTable, tableName, queries, foreignKeyCommands);
		final boolean cacheable = !isConstraint;

		return new IUpdateTableResults() {

			@Override
			public List<String> sqlCommands() {
				return queries;
			}

			@Override
			public List<String> deferredCommands() {
				return new ArrayList<String>();
			}

			@Override
			public boolean sqlCommandsCacheable() {
				return cacheable;
			}

			@Override
			public List<String> sqlRollbackCommands() {
				return null;
			}

			@Override
			public List<String> foreignKeyCommands() {
				return foreignKeyCommands;
			}
		};
	}

	/**
	 * Adds and drops unique and foreign key constraints, then the indexes. Each desired index is
	 * expanded into the indexes PostgreSQL needs for it; one whose twin in the database has the same
	 * definition is kept, the others are created, and database indexes that no longer match are
	 * dropped first.
	 *
	 * @return true when a constraint is dropped
	 */
	private boolean alterTableConstraintsAndIndexes(SchemaTable currentSchemaTable, SchemaTable desiredSchemaTable, String tableName, List<String> queries, List<String> foreignKeyCommands) {
		boolean isConstraint = false;

		for (SchemaColumn<?> desiredColumn : desiredSchemaTable.getSchemaColumns()) {
			SchemaColumn<?> currentColumn = desiredColumn.isPrimaryKey() ? null : findColumn(currentSchemaTable, desiredColumn);
			boolean uniqueAdd;
			boolean foreignKeyAdd;
			if (currentColumn == null) {
				uniqueAdd = !desiredColumn.isPrimaryKey() && desiredColumn.isUnique() && validateUniqueConstraint(desiredColumn);
				foreignKeyAdd = !desiredColumn.isPrimaryKey() && desiredColumn.isForeignKey() && shouldAddForeignKeyForColumn(desiredColumn);
			} else {
				uniqueAdd = (shouldAddNullableUniqueKeyExcludingNull(currentSchemaTable, desiredColumn) || shouldAddNonNullableUniqueKey(currentSchemaTable, desiredColumn))
						&& validateUniqueConstraint(desiredColumn);
				foreignKeyAdd = addForeignKey(currentSchemaTable, desiredColumn);
			}
			boolean uniqueRemove = currentColumn != null && currentColumn.getUniqueConstraintName() != null
					&& SchemaColumn.UniqueType.NOT_UNIQUE.equals(desiredColumn.getUniqueType()) && currentColumn.isUnique();
			boolean foreignKeyRemove = currentColumn != null && removeForeignKey(currentSchemaTable, desiredColumn);

			if (uniqueRemove) {
				isConstraint = true;
				queries.add("ALTER TABLE " + tableName + " DROP CONSTRAINT " + currentColumn.getUniqueConstraintName());
			}
			if (uniqueAdd) {
				queries.add("ALTER TABLE " + tableName + " ADD " + getConstraintUniqueForColumnSql(desiredColumn));
			}
			if (foreignKeyRemove && currentColumn.getForeignKeyConstraintName() != null) {
				isConstraint = true;
				// Dropped before anything else queued runs.
				queries.add(0, "ALTER TABLE " + tableName + " DROP CONSTRAINT " + currentColumn.getForeignKeyConstraintName());
			}
			if (foreignKeyAdd) {
				foreignKeyCommands.add("ALTER TABLE " + tableName + " ADD " + getConstraintForeignKeyForColumnSql(desiredColumn));
			}
		}

		SchemaIndex[] currentIndices = currentSchemaTable.getSchemaIndices();
		Map<String, SchemaIndex> indicesToDrop = new HashMap<>();
		if (currentIndices != null) {
			for (SchemaIndex i : currentIndices) {
				indicesToDrop.put(i.getIndexName().toLowerCase(Locale.ROOT), i);
			}
		}
		SchemaIndex[] desiredIndices = desiredSchemaTable.getSchemaIndices(this);
		if (desiredIndices != null) {
			for (SchemaIndex desiredIdx : desiredIndices) {
				for (PostgresqlIndex wanted : getPostgresqlIndices(desiredSchemaTable, desiredIdx)) {
					String name = wanted.getIndex().getIndexName().toLowerCase(Locale.ROOT);
					SchemaIndex current = indicesToDrop.get(name);
					if (current != null && compareIndexes(wanted.getIndex(), current)) {
						indicesToDrop.remove(name);
					} else {
						log.info("Will create index: " + desiredSchemaTable.getTableName() + "." + wanted.getIndex().getIndexName());
						queries.add(wanted.getCreateStatement());
					}
				}
			}
		}
		// Index drops run before everything else, so a changed index is dropped and then recreated.
		for (SchemaIndex indexToDrop : indicesToDrop.values()) {
			queries.add(0, dropIndexStatementForSchemaTable(currentSchemaTable, indexToDrop.getIndexName()));
		}
		return isConstraint;
	}

	private List<PostgresqlIndex> getPostgresqlIndices(SchemaTable table, SchemaIndex index) {
		if (index.isUnique()) {
			return new PostgresqlIndexFactory(index, table, this).getPostgresqlIndices();
		}
		return Collections.singletonList(new PostgresqlIndex(index, getIndexCreateStatements(table, index).get(0), table, this));
	}

	/**
	 * Unique indexes become the partial indexes of PostgresqlIndexFactory. Other indexes are built
	 * as usual, with their filter condition as a WHERE clause.
	 */
	@Override
	public List<String> getIndexCreateStatements(SchemaTable schemaTable, SchemaIndex idx) {
		if (idx.isUnique()) {
			List<String> statements = new ArrayList<>();
			for (PostgresqlIndex index : new PostgresqlIndexFactory(idx, schemaTable, this).getPostgresqlIndices()) {
				statements.add(index.getCreateStatement());
			}
			return statements;
		}
		List<String> statements = super.getIndexCreateStatements(schemaTable, idx);
		if (idx.getFilterCondition() != null && !idx.getFilterCondition().isEmpty()) {
			return Collections.singletonList(statements.get(0) + " WHERE " + idx.getFilterCondition());
		}
		return statements;
	}

	@Override
	public List<String> getIndexDropStatements(SchemaIndex idx) {
		return Collections.singletonList("DROP INDEX IF EXISTS " + sqlIdentifier(idx.getIndexName()));
	}

	@Override
	public String dropIndexStatementForSchemaTable(SchemaTable schemaTable, String indexName) {
		return PostgresqlIndex.buildDropStatement(indexName, schemaTable, this);
	}

	@Override
	public boolean indexNameMatchesDesiredUniqueIndex(String indexName, SchemaIndex desiredIndex) {
		return PostgresqlIndex.indexNameMatchesDesiredIndex(indexName, desiredIndex.getIndexName(), this);
	}

	/**
	 * A DO block that runs executeStatement once for each table that inherits from tableName; the
	 * statement sees the child table's name as partitionTable.name.
	 */
	public String createPartitionLoopStatement(String tableName, String executeStatement) {
		StringBuilder sb = new StringBuilder(512);
		sb.append("DO $$ DECLARE partitionTable RECORD; BEGIN ");
		sb.append("FOR partitionTable IN SELECT c.relname AS name FROM pg_inherits i ");
		sb.append("JOIN pg_class c ON c.oid = i.inhrelid JOIN pg_class p ON p.oid = i.inhparent ");
		sb.append("WHERE p.relname = '").append(StringUtils.replace(tableName.toLowerCase(Locale.ROOT), "'", "''")).append("' ");
		sb.append("LOOP ").append(executeStatement).append(" END LOOP; END $$");
		return sb.toString();
	}

	/**
	 * Names the server reserves for its own roles: a pg_ prefix and the special role names.
	 */
	public boolean isReservedUsername(String username) {
		if (username == null) {
			return false;
		}
		String name = username.trim().toLowerCase(Locale.ROOT);
		return name.startsWith("pg_") || RESERVED_USERNAMES.contains(name);
	}

	private boolean sameStorageType(SchemaColumn<?> left, SchemaColumn<?> right) {
		return storageType(left.getType()).equals(storageType(right.getType()));
	}

	private boolean sizeOrPrecisionDiffers(SchemaColumn<?> left, SchemaColumn<?> right) {
		if (!sameStorageType(left, right)) {
			return false;
		}
		if (sqlColumnRequiresSize(left) && left.getSize(this) != right.getSize(this)) {
			return true;
		}
		return sqlColumnRequiresPrecisionAndScale(left) && (left.getPrecision() != right.getPrecision() || left.getScale() != right.getScale());
	}

	/**
	 * Types that the server stores the same way: CLOB and LONGVARCHAR are TEXT, VARBINARY and
	 * LONGVARBINARY are BYTEA.
	 */
	private static Types.Type storageType(Types.Type type) {
		switch (type) {
		case CLOB:
			return Types.Type.LONGVARCHAR;
		case VARBINARY:
			return Types.Type.LONGVARBINARY;
		default:
			return type;
		}
	}

	@Override
	public boolean sqlColumnRequiresSize(SchemaColumn<?> column) {
		Types.Type type = column.getType();
		return Types.VARCHAR.equals(type) || Types.CHAR.equals(type);
	}

	@Override
	public boolean sqlColumnsEquals(SchemaColumn<?> left, SchemaColumn<?> right) {
		if (left == right) {
			return true;
		}
		EqualsBuilder eb = new EqualsBuilder()
				.append(getDatabaseIdentifier(left.getName()).toLowerCase(Locale.ROOT), getDatabaseIdentifier(right.getName()).toLowerCase(Locale.ROOT))
				.append(left.isAllowNull(), right.isAllowNull())
				.append(storageType(left.getType()), storageType(right.getType()));
		return eb.isEquals() && !sizeOrPrecisionDiffers(left, right);
	}

	/**
	 * The type of the column; a primary key becomes SERIAL or BIGSERIAL, so that the server numbers
	 * new rows.
	 */
	@Override
	public String getColumnType(SchemaColumn<?> schemaColumn) {
		if (schemaColumn.isPrimaryKey()) {
			switch (schemaColumn.getType()) {
			case INTEGER:
				return "SERIAL";
			case BIGINT:
				return "BIGSERIAL";
			case SMALLINT:
				return "SMALLSERIAL";
			default:
				break;
			}
		}
		return getPlainColumnType(schemaColumn);
	}

	private String getPlainColumnType(SchemaColumn<?> schemaColumn) {
		switch (schemaColumn.getType()) {
		case INTEGER:
			return "INTEGER";
		case BIGINT:
			return "BIGINT";
		case SMALLINT:
			return "SMALLINT";
		case REAL:
			return "REAL";
		case DATE:
			return "DATE";
		case TIMESTAMP:
			return "TIMESTAMP";
		case BOOLEAN:
			return "BOOLEAN";
		case DECIMAL:
			return "NUMERIC(" + schemaColumn.getPrecision() + ", " + schemaColumn.getScale() + ")";
		case VARCHAR:
			return "VARCHAR(" + schemaColumn.getSize(this) + ")";
		case CHAR:
		case LITERAL_SQL:
			return "CHAR(" + schemaColumn.getSize(this) + ")";
		case LONGVARCHAR:
		case CLOB:
			return "TEXT";
		case VARBINARY:
		case LONGVARBINARY:
			return "BYTEA";
		default:
			return "";
		}
	}

	@Override
	public String getIdentitySql(SchemaColumn<?> column) {
		// SERIAL in the column type already supplies the numbering.
		return "";
	}

	@Override
	public String getDefaultStringFromProperty(Types.Type type, Object value) {
		if (value == null) {
			return "NULL";
		}
		switch (type) {
		case BOOLEAN:
			return ((Boolean) value) ? "TRUE" : "FALSE";
		case DATE:
			return "DATE '" + new SimpleDateFormat("yyyy-MM-dd").format((Date) value) + "'";
		case TIMESTAMP:
			return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
		case VARBINARY:
		case LONGVARBINARY:
			if (!(value instanceof byte[])) {
				throw new IllegalArgumentException("Default value for binary data must be of type byte[]");
			}
			return "'\\x" + new String(Hex.encodeHex((byte[]) value)) + "'::bytea";
		default:
			return super.getDefaultStringFromProperty(type, value);
		}
	}

	/**
	 * The driver maps CLOB to large objects and BINARY to BYTEA; these map them to the types the
	 * columns really have.
	 */
	@Override
	public int getSQLType(Types.Type type) {
		switch (type) {
		case LONGVARCHAR:
		case CLOB:
			return java.sql.Types.VARCHAR;
		case VARBINARY:
		case LONGVARBINARY:
			return java.sql.Types.BINARY;
		default:
			return super.getSQLType(type);
		}
	}

	@Override
	public Types.Type getTypesType(ResultSet rs) throws SQLException {
		switch (rs.getInt(5)) {
		case java.sql.Types.NUMERIC:
			return Types.DECIMAL;
		case java.sql.Types.BINARY:
			return Types.LONGVARBINARY;
		default:
			return super.getTypesType(rs);
		}
	}

	/**
	 * Asks for the primary key column by name, so the driver returns just that column first; the
	 * name is looked up once per table from the table named by the INSERT.
	 */
	@Override
	public PreparedStatement getPreparedStatementWithKeys(Connection connection, String sql, int primaryKeyColumnNumber) throws SQLException {
		String keyColumn = getPrimaryKeyColumn(connection, insertTableName(sql));
		PreparedStatement stmt = keyColumn == null
				? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
				: connection.prepareStatement(sql, new String[] { keyColumn });
		setStatementDefaults(stmt);
		return stmt;
	}

	/**
	 * @return the table of an "INSERT INTO table (...)" statement, or null
	 */
	static String insertTableName(String sql) {
		int start = StringUtils.indexOfIgnoreCase(sql, "INSERT INTO ");
		if (start < 0) {
			return null;
		}
		start += "INSERT INTO ".length();
		int end = start;
		while (end < sql.length() && sql.charAt(end) != ' ' && sql.charAt(end) != '(') {
			end++;
		}
		String table = sql.substring(start, end).trim();
		if (table.startsWith("\"") && table.endsWith("\"") && table.length() > 1) {
			return table.substring(1, table.length() - 1);
		}
		return table.toLowerCase(Locale.ROOT);
	}

	private String getPrimaryKeyColumn(Connection connection, String tableName) throws SQLException {
		if (tableName == null) {
			return null;
		}
		String column = primaryKeyColumns.get(tableName);
		if (column == null) {
			column = "";
			DatabaseMetaData dmd = connection.getMetaData();
			try (ResultSet rs = dmd.getPrimaryKeys(null, getSchemaNameForDatabaseMetadata(dmd), tableName)) {
				if (rs.next()) {
					column = rs.getString(4);
				}
			}
			// A table that does not exist yet is not remembered, so a later insert looks again.
			if (!column.isEmpty()) {
				primaryKeyColumns.put(tableName, column);
			}
		}
		return column.isEmpty() ? null : column;
	}

	@Override
	public String getConnectionString(String databaseName, Properties connectionProperties) {
		StringBuilder url = new StringBuilder("jdbc:postgresql://");
		String server = connectionProperties.getProperty(SERVER_KEY, "localhost");
		url.append(server);
		if (server.indexOf(':') < 0 && !server.startsWith("[")) {
			url.append(':').append(DEFAULT_PORT);
		}
		url.append('/').append(databaseName);
		String parameters = connectionProperties.getProperty(CONNECTION_PARAMETERS_KEY);
		if (parameters != null && !parameters.isEmpty()) {
			url.append(parameters.startsWith("?") ? "" : "?").append(parameters);
		}
		return url.toString();
	}

	@Override
	public String getConnectionPoolKey(String databaseName, Properties connectionProperties) {
		// Several servers may hold databases with the same name, so the server is part of the key.
		String server = connectionProperties.getProperty(SERVER_KEY, "localhost");
		return databaseName + "_" + Math.abs(server.hashCode());
	}

	@Override
	public String getDatabaseHostKey() {
		return SERVER_KEY;
	}

	@Override
	public void encryptSensitiveInformation(SelectiveEncryptionProperties properties) {
		properties.encryptIfRequired("database.PostgreSQL.password");
	}

	@Override
	public void setDefaultConnectionProperties(Properties properties, Properties connectionProperties) {
		super.setDefaultConnectionProperties(properties, connectionProperties);

		connectionProperties.setProperty(SERVER_KEY, getProperty(properties, SERVER_KEY, "localhost"));
		connectionProperties.setProperty("user", getProperty(properties, "PostgreSQL.user", "postgres"));
		String password = getProperty(properties, "PostgreSQL.password");
		if (password != null) {
			connectionProperties.setProperty("password", password);
		}
		connectionProperties.setProperty("ApplicationName", getProperty(properties, "PostgreSQL.ApplicationName", "Security Manager"));

		// Every other "database.PostgreSQL.*" property goes to the driver without the prefix, so
		// it can override the defaults above.
		for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
			Object propKey = e.nextElement();
			if (!(propKey instanceof String)) {
				continue;
			}
			String propertyName = (String) propKey;
			if (!propertyName.startsWith("database.PostgreSQL.")) {
				continue;
			}
			String name = propertyName.substring("database.PostgreSQL.".length());
			if ("server".equals(name) || "connectionParameters".equals(name)) {
				continue;
			}
			connectionProperties.setProperty(name, properties.getProperty(propertyName));
		}
		String parameters = getProperty(properties, CONNECTION_PARAMETERS_KEY);
		if (parameters != null) {
			connectionProperties.setProperty(CONNECTION_PARAMETERS_KEY, parameters);
		}
	}

	@Override
	public void setLockTimeout(Connection connection) throws SQLException {
		if (lockTimeoutMilliseconds > 0) {
			executeStatements(connection, "SET lock_timeout = " + lockTimeoutMilliseconds);
		}
	}

	@Override
	public void clearLockTimeout(Connection connection) throws SQLException {
		if (lockTimeoutMilliseconds > 0) {
			executeStatements(connection, "SET lock_timeout = 0");
		}
	}

	/**
	 * Sets the session's statement_timeout to the DDL timeout.
	 *
	 * @return the previous statement_timeout in milliseconds
	 */
	@Override
	public int setDDLTimeout(ITenantInfo tenantInfo, Connection connection) throws SQLException {
		int previous = 0;
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("SELECT setting FROM pg_settings WHERE name = 'statement_timeout'")) {
			if (rs.next()) {
				previous = Integer.parseInt(rs.getString(1));
			}
		}
		int ddlTimeout = getDDLTimeout(tenantInfo);
		if (ddlTimeout > 0) {
			executeStatements(connection, "SET statement_timeout = " + (ddlTimeout * 1000L));
		}
		return previous;
	}

	@Override
	public void clearDDLTimeout(int previous, Connection connection) throws SQLException {
		executeStatements(connection, "SET statement_timeout = " + Math.max(previous, 0));
	}

	@Override
	public boolean isJITAvailable(Connection connection) {
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("SELECT count(*) FROM pg_settings WHERE name = 'jit'")) {
			return rs.next() && rs.getInt(1) > 0;
		} catch (SQLException e) {
			log.debug("Unable to check for JIT support", e);
			return false;
		}
	}

	@Override
	public void disableJIT(Connection connection) {
		try {
			executeStatements(connection, "SET jit = off");
		} catch (SQLException e) {
			log.warn("Unable to disable JIT", e);
		}
	}

	@Override
	public boolean isJITEnable(Connection connection) {
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("SELECT setting FROM pg_settings WHERE name = 'jit'")) {
			return rs.next() && "on".equalsIgnoreCase(rs.getString(1));
		} catch (SQLException e) {
			log.debug("Unable to read the JIT setting", e);
			return false;
		}
	}

	/**
	 * Reserved words are quoted in lower case, which is the name the server gives the unquoted
	 * form, so quoted and unquoted uses of a name agree.
	 */
	@Override
	public String sqlIdentifier(String sqlIdent) {
		String dbSqlIdent = getDatabaseIdentifier(sqlIdent);
		if (isReservedWord(dbSqlIdent)) {
			return '"' + dbSqlIdent.toLowerCase(Locale.ROOT) + '"';
		}
		return dbSqlIdent;
	}

	@Override
	public boolean isReservedWord(String identifier) {
		return RESERVED_WORDS.contains(identifier.toUpperCase(Locale.ROOT));
	}

	@Override
	public String fixCaseForMetadataQuery(String inputName) {
		return inputName.toLowerCase(Locale.ROOT);
	}

	@Override
	public String getSchemaNameForDatabaseMetadata(DatabaseMetaData dmd) throws SQLException {
		return dmd.getConnection().getSchema();
	}

	@Override
	public int getMaxIdentifierLength() {
		return MAX_IDENTIFIER_LENGTH;
	}

	@Override
	public int getMaxConstraintLength() {
		return MAX_IDENTIFIER_LENGTH;
	}

	@Override
	public int getMaxSqlChar() {
		return MAX_CHARACTER_LENGTH;
	}

	@Override
	public int getMaxSqlIndex() {
		return MAX_INDEX_ENTRY;
	}

	@Override
	public int getMaxSqlVarbinary() {
		return MAX_FIELD_SIZE;
	}

	@Override
	public int getMaxSqlVarchar() {
		return MAX_CHARACTER_LENGTH;
	}

	@Override
	public int getBindParameterLimit() {
		return BIND_PARAMETER_LIMIT;
	}

	@Override
	public boolean hasBooleanType() {
		return true;
	}

	@Override
	public boolean hasDirtyReads() {
		// READ UNCOMMITTED runs as READ COMMITTED
		return false;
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
	public boolean isTableNameAllowedInUpdate() {
		// UPDATE ... SET takes bare column names
		return false;
	}

	@Override
	public boolean automaticIndexCreationForForeignKeys() {
		return false;
	}

	@Override
	public StringBuilder appendLiteralPrefix(StringBuilder query) {
		// N'...' would make the literal a blank-padded CHAR
		return query;
	}

	@Override
	public String getCurrentTimestampDeltaSql(TimestampIntervalUnits units, int amountToAdd) {
		String unit;
		switch (units) {
		case Seconds:
			unit = "second";
			break;
		case Minutes:
			unit = "minute";
			break;
		default:
			unit = "week";
			break;
		}
		return "(CURRENT_TIMESTAMP + " + amountToAdd + " * INTERVAL '1 " + unit + "')";
	}

	@Override
	public String getMajorVersionSQL(String versionColumn) {
		// the major version is the part before the first '.'
		return "CAST(SPLIT_PART(" + versionColumn + ", '.', 1) AS INTEGER)";
	}

	@Override
	public String getDatabaseVersion(IDBSession connection) throws SQLException {
		try (PreparedStatement s = connection.getPersistenceInstance().getPreparedStatement(connection, "SHOW server_version");
				ResultSet rs = s.executeQuery()) {
			return rs.next() ? rs.getString(1) : "n/a";
		}
	}

	@Override
	public String[] createTableStatementsForTemporaryTable(TemporaryTable temporaryTable) {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TEMPORARY TABLE ").append(temporaryTable.getTableName());
		query.append(columnDefinitionsForSchemaTable(temporaryTable));
		query.append(temporaryTable.isPreserveOnCommit() ? " ON COMMIT PRESERVE ROWS" : " ON COMMIT DELETE ROWS");
		return new String[] { query.toString() };
	}

	@Override
	public boolean temporaryTablesSupportsDeleteOnCommit() {
		return true;
	}

	@Override
	public boolean canCheckForTemporaryTableExistence() {
		return true;
	}

	/**
	 * Temporary tables belong to the connection that made them; this looks only in the current
	 * connection's own temporary schema.
	 */
	@Override
	public boolean temporaryTableExists(SchemaTable table, IDBSession session) throws SQLException {
		String query = "SELECT 1 FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relname = ? AND n.oid = pg_my_temp_schema()";
		try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, query)) {
			p.setString(1, table.getTableName().toLowerCase(Locale.ROOT));
			try (ResultSet rs = p.executeQuery()) {
				return rs.next();
			}
		}
	}

	@Override
	public String[] cleanupStatementsForTable(String tableName) {
		return new String[] { "TRUNCATE TABLE " + tableName };
	}

	@Override
	public boolean hasBackupSupport() {
		return false;
	}

	@Override
	protected void onBackup(Persistence1Interface persistence1, File backupDir, String setName, ITenantInfo tenantInfo) throws SQLException {
		throw new SQLException("Backups of PostgreSQL databases are made with the server's own tools");
	}

	@Override
	public boolean hasCreateTenantDatabaseSupport() {
		return true;
	}

	@Override
	protected void onCreateTenantDatabase(Persistence1Interface persistence1, Connection connection, ITenantInfo tenantInfo, String[] additionalStatements) throws SQLException {
		String databaseName = tenantInfo.getProperties().getProperty("database.name");
		executeStatements(connection, "CREATE DATABASE " + quotedName(databaseName));
		if (additionalStatements != null) {
			// "?" in each additional statement stands for the database name
			for (String statement : additionalStatements) {
				executeStatements(connection, statement.replace("?", quotedName(databaseName)));
			}
		}
	}

	@Override
	public boolean hasDeleteTenantDatabaseSupport() {
		return true;
	}

	@Override
	protected void onDeleteTenantDatabase(Connection connection, ITenantInfo tenantInfo) throws SQLException {
		String databaseName = tenantInfo.getProperties().getProperty("database.name");
		// The server refuses to drop a database that has sessions, so they are ended first.
		try (PreparedStatement p = connection.prepareStatement("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = ? AND pid <> pg_backend_pid()")) {
			p.setString(1, databaseName);
			p.execute();
		}
		executeStatements(connection, "DROP DATABASE IF EXISTS " + quotedName(databaseName));
	}

	private static String quotedName(String name) {
		return "\"" + StringUtils.replace(name, "\"", "\"\"") + "\"";
	}

	@Override
	public boolean hasTenantDatabasePasswordSupport() {
		return false;
	}

	@Override
	public boolean hasSizeReportingSupport() {
		return true;
	}

	@Override
	public UsageInfo reportDatabaseUsage(Class<? extends PersistentObject<?>>[] persistentObjectTables, IContext context) throws UnsupportedOperationException, SQLException {
		List<String> tableNames = new ArrayList<>();
		for (Class<? extends PersistentObject<?>> poClass : persistentObjectTables) {
			try {
				tableNames.add(getDatabaseIdentifier(poClass.getDeclaredConstructor().newInstance().getSchemaTable().getTableName()).toLowerCase(Locale.ROOT));
			} catch (ReflectiveOperationException e) {
				log.error("Could not instantiate persistent object " + poClass.getName(), e);
			}
		}
		UsageInfo usageInfo = new UsageInfo();
		List<TableUsageInfo> tableUsage = new ArrayList<>();
		usageInfo.setTableUsageInfo(tableUsage);
		try (ITNConnection connection = context.beginConnection()) {
			Persistence1Interface persistence1 = connection.getPersistenceInstance();
			// A partitioned table's size includes the tables that inherit from it.
			String query = "SELECT c.relname, COALESCE(c.reltuples, 0), pg_total_relation_size(c.oid) "
					+ "+ COALESCE((SELECT SUM(pg_total_relation_size(i.inhrelid)) FROM pg_inherits i WHERE i.inhparent = c.oid), 0) "
					+ "FROM pg_class c WHERE c.relkind IN ('r', 'p') AND c.relname = ? AND pg_table_is_visible(c.oid)";
			try (PreparedStatement p = persistence1.getPreparedStatement(connection, query)) {
				for (String tableName : tableNames) {
					p.setString(1, tableName);
					try (ResultSet rs = p.executeQuery()) {
						if (rs.next()) {
							TableUsageInfo info = new TableUsageInfo();
							info.setTableName(rs.getString(1));
							info.setRowCount((int) Math.max(0, Math.min(Integer.MAX_VALUE, rs.getLong(2))));
							info.setSizeInBytes(rs.getLong(3));
							tableUsage.add(info);
						}
					}
				}
			}
			try (PreparedStatement p = persistence1.getPreparedStatement(connection, "SELECT pg_database_size(current_database())");
					ResultSet rs = p.executeQuery()) {
				if (rs.next()) {
					usageInfo.setDatabaseSize(rs.getLong(1));
				}
			}
			usageInfo.setDatabaseHost(persistence1.getDatabaseHost(context.getTenantInfo()));
			usageInfo.setDatabaseName(persistence1.getDatabaseName(context.getTenantInfo()));
		}
		return usageInfo;
	}

	@Override
	public boolean isTransientException(SQLException e) {
		// serialization_failure and deadlock_detected: the transaction can be tried again
		return "40001".equals(e.getSQLState()) || "40P01".equals(e.getSQLState());
	}

	@Override
	public boolean isTimeoutException(SQLException e) {
		// query_canceled (statement_timeout) and lock_not_available (lock_timeout)
		return super.isTimeoutException(e) || "57014".equals(e.getSQLState()) || "55P03".equals(e.getSQLState());
	}

	@Override
	public boolean isLogonException(SQLException e) {
		return "28P01".equals(e.getSQLState()) || "28000".equals(e.getSQLState());
	}

	@Override
	public boolean isOutOfSpaceException(SQLException e) {
		// disk_full and insufficient_resources
		return "53100".equals(e.getSQLState()) || "53000".equals(e.getSQLState());
	}

	@Override
	public boolean isAlreadyExistsException(SQLException e) {
		// duplicate_table and duplicate_object
		return "42P07".equals(e.getSQLState()) || "42710".equals(e.getSQLState()) || super.isAlreadyExistsException(e);
	}

	@Override
	public boolean isIntegrityConstraintViolationException(SQLException e) {
		return (e.getSQLState() != null && e.getSQLState().startsWith("23")) || super.isIntegrityConstraintViolationException(e);
	}

	@Override
	public boolean isSyntaxErrorException(SQLException e) {
		return "42601".equals(e.getSQLState()) || super.isSyntaxErrorException(e);
	}

	@Override
	public boolean isTableDoesNotExistException(SQLException e) {
		return "42P01".equals(e.getSQLState());
	}

	@Override
	public boolean isForeignKeyConstraintViolationException(SQLException e) {
		return "23503".equals(e.getSQLState());
	}

	@Override
	public boolean isUniqueKeyConstraintViolationException(SQLException e) {
		return "23505".equals(e.getSQLState());
	}

	/**
	 * A unique constraint treats NULLs as distinct, so a unique column that counts NULL as a value
	 * cannot be enforced by one; it is reported and left out.
	 */
	@Override
	protected boolean validateUniqueConstraint(SchemaColumn<?> desiredColumn) {
		super.validateUniqueConstraint(desiredColumn);
		if (SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType())) {
			log.warn("Unique columns with a single null value are not supported for PostgreSQL; the constraint will not be added. Column " + desiredColumn.getName());
			return false;
		}
		return true;
	}

	@Override
	public String createSequenceUpdateQuery(SchemaTable table, Number newSequenceValue) {
		SchemaColumn<?> key = null;
		for (SchemaColumn<?> c : table.getSchemaColumns()) {
			if (c.isPrimaryKey()) {
				key = c;
				break;
			}
		}
		if (key == null) {
			throw new IllegalArgumentException("Table " + table.getTableName() + " has no primary key");
		}
		String tableName = getDatabaseIdentifier(table.getTableName()).toLowerCase(Locale.ROOT);
		String columnName = getDatabaseIdentifier(key.getName()).toLowerCase(Locale.ROOT);
		// A DO block, because the statement is run as an update and may not return rows.
		return "DO $$ BEGIN PERFORM setval(pg_get_serial_sequence('" + tableName + "', '" + columnName + "'), " + newSequenceValue.longValue() + "); END $$";
	}

	/**
	 * The isolation is kept: PostgreSQL does not change it inside a running transaction, and the rows
	 * a SELECT ... FOR UPDATE reads are locked under its default (read committed).
	 */
	@Override
	public void setTransactionIsolationForUpdate(Connection connection) throws SQLException {
	}
}
