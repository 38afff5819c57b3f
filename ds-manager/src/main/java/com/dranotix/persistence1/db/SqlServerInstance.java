/*
 * Implements the SQL Server dialect of DBInstance: T-SQL column types, DDL that moves a live table
 * toward a desired SchemaTable, connection strings and properties, tenant database creation,
 * deletion and backup, space reporting, and sorting of SQLExceptions by SQLState and error code.
 * alterTableStatementsForSchemaTable compares the current and desired tables column by column. It
 * returns immediate statements, deferred ALTER COLUMN statements and foreign-key statements. The
 * deferred statements are later passed to alterTableStatementsDeferredForSchema, which turns them
 * into one @altercolumnspec string followed by the T-SQL batch from getSlowBigIntMigrationScript.
 * Two fields carry state between calls. The static databaseMajorVersion is filled by
 * initParameters and read by the pre-2005 and pre-2012 checks. useDefaultCollation is set by
 * setDefaultConnectionProperties and controls whether getColumnType adds a COLLATE clause. Both
 * setters therefore have to run before the methods that read them.
 */
package com.dranotix.persistence1.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IUpdateTableResults;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.QueryHint;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.SqlServerRowLockHint;
import com.dranotix.persistence1.TableUsageInfo;
import com.dranotix.persistence1.TemporaryTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.UsageInfo;
import com.dranotix.persistence1.util.P1FeatureFlags;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All generated DDL quotes identifiers with square brackets (see getQuoteCharacter) and uses T-SQL
 * types and commands.
 */
public class SqlServerInstance extends DBInstance {
	/**
	 * One static logger shared by all instances; several upgrade decisions report here only as
	 * warnings and produce no SQL.
	 */
	protected static final Log log = LogFactory.getLog(SqlServerInstance.class);

	/**
	 * getConnectionString compares the "driver" connection property to these names ignoring case;
	 * only jTDS picks the jTDS URL form, and any other value, including an absent one, builds the
	 * Microsoft driver URL.
	 */
	public enum SqlServerDriver {
		MSJDBC,
		jTDS
	}

	/**
	 * Appended to every NTEXT, NVARCHAR and NCHAR column that getColumnType builds, unless
	 * useDefaultCollation is set, so text comparisons default to case-sensitive, accent-sensitive.
	 */
	private final static String COLLATION_DEFAULT = "Latin1_General_CS_AS"; // Case sensitive by default.
	/**
	 * Starts false and can only be switched to true by setDefaultConnectionProperties; nothing in
	 * this class sets it back to false.
	 */
	private boolean useDefaultCollation = false;

	/**
	 * isReservedWord upper-cases the identifier before the lookup, so every entry must be stored
	 * in upper case.
	 */
	private static final Set<String> RESERVED_WORDS;
	static {
		// Filled in a local set first so the static field is assigned exactly once, already
		// wrapped as read-only.
		Set<String> words = new HashSet<String>();
		words.add("ADD");
		words.add("ALL");
		words.add("ALTER");
		words.add("AND");
		words.add("ANY");
		words.add("AS");
		words.add("ASC");
		words.add("AUTHORIZATION");
		words.add("BACKUP");
		words.add("BEGIN");
		words.add("BETWEEN");
		words.add("BREAK");
		words.add("BROWSE");
		words.add("BULK");
		words.add("BY");
		words.add("CASCADE");
		words.add("CASE");
		words.add("CHECK");
		words.add("CHECKPOINT");
		words.add("CLOSE");
		words.add("CLUSTERED");
		words.add("COALESCE");
		words.add("COLLATE");
		words.add("COLUMN");
		words.add("COMMIT");
		words.add("COMPUTE");
		words.add("CONSTRAINT");
		words.add("CONTAINS");
		words.add("CONTAINSTABLE");
		words.add("CONTINUE");
		words.add("CONVERT");
		words.add("CREATE");
		words.add("CROSS");
		words.add("CURRENT");
		words.add("CURRENT_DATE");
		words.add("CURRENT_TIME");
		words.add("CURRENT_TIMESTAMP");
		words.add("CURRENT_USER");
		words.add("CURSOR");
		words.add("DATABASE");
		words.add("DBCC");
		words.add("DEALLOCATE");
		words.add("DECLARE");
		words.add("DEFAULT");
		words.add("DELETE");
		words.add("DENY");
		words.add("DESC");
		words.add("DISK");
		words.add("DISTINCT");
		words.add("DISTRIBUTED");
		words.add("DOUBLE");
		words.add("DROP");
		words.add("DUMP");
		words.add("ELSE");
		words.add("END");
		words.add("ERRLVL");
		words.add("ESCAPE");
		words.add("EXCEPT");
		words.add("EXEC");
		words.add("EXECUTE");
		words.add("EXISTS");
		words.add("EXIT");
		words.add("EXTERNAL");
		words.add("FETCH");
		words.add("FILE");
		words.add("FILLFACTOR");
		words.add("FOR");
		words.add("FOREIGN");
		words.add("FREETEXT");
		words.add("FREETEXTTABLE");
		words.add("FROM");
		words.add("FULL");
		words.add("FUNCTION");
		words.add("GOTO");
		words.add("GRANT");
		words.add("GROUP");
		words.add("HAVING");
		words.add("HOLDLOCK");
		words.add("IDENTITY");
		words.add("IDENTITY_INSERT");
		words.add("IDENTITYCOL");
		words.add("IF");
		words.add("IN");
		words.add("INDEX");
		words.add("INNER");
		words.add("INSERT");
		words.add("INTERSECT");
		words.add("INTO");
		words.add("IS");
		words.add("JOIN");
		words.add("KEY");
		words.add("KILL");
		words.add("LEFT");
		words.add("LIKE");
		words.add("LINENO");
		words.add("LOAD");
		words.add("MERGE");
		words.add("NATIONAL");
		words.add("NOCHECK");
		words.add("NONCLUSTERED");
		words.add("NOT");
		words.add("NULL");
		words.add("NULLIF");
		words.add("OF");
		words.add("OFF");
		words.add("OFFSETS");
		words.add("ON");
		words.add("OPEN");
		words.add("OPENDATASOURCE");
		words.add("OPENQUERY");
		words.add("OPENROWSET");
		words.add("OPENXML");
		words.add("OPTION");
		words.add("OR");
		words.add("ORDER");
		words.add("OUTER");
		words.add("OVER");
		words.add("PERCENT");
		words.add("PIVOT");
		words.add("PLAN");
		words.add("PRECISION");
		words.add("PRIMARY");
		words.add("PRINT");
		words.add("PROC");
		words.add("PROCEDURE");
		words.add("PUBLIC");
		words.add("RAISERROR");
		words.add("READ");
		words.add("READTEXT");
		words.add("RECONFIGURE");
		words.add("REFERENCES");
		words.add("REPLICATION");
		words.add("RESTORE");
		words.add("RESTRICT");
		words.add("RETURN");
		words.add("REVERT");
		words.add("REVOKE");
		words.add("RIGHT");
		words.add("ROLLBACK");
		words.add("ROWCOUNT");
		words.add("ROWGUIDCOL");
		words.add("RULE");
		words.add("SAVE");
		words.add("SCHEMA");
		words.add("SECURITYAUDIT");
		words.add("SELECT");
		words.add("SEMANTICKEYPHRASETABLE");
		words.add("SEMANTICSIMILARITYDETAILSTABLE");
		words.add("SEMANTICSIMILARITYTABLE");
		words.add("SESSION_USER");
		words.add("SET");
		words.add("SETUSER");
		words.add("SHUTDOWN");
		words.add("SOME");
		words.add("STATISTICS");
		words.add("SYSTEM_USER");
		words.add("TABLE");
		words.add("TABLESAMPLE");
		words.add("TEXTSIZE");
		words.add("THEN");
		words.add("TO");
		words.add("TOP");
		words.add("TRAN");
		words.add("TRANSACTION");
		words.add("TRIGGER");
		words.add("TRUNCATE");
		words.add("TRY_CONVERT");
		words.add("TSEQUAL");
		words.add("UNION");
		words.add("UNIQUE");
		words.add("UNPIVOT");
		words.add("UPDATE");
		words.add("UPDATETEXT");
		words.add("USE");
		words.add("USER");
		words.add("VALUES");
		words.add("VARYING");
		words.add("VIEW");
		words.add("WAITFOR");
		words.add("WHEN");
		words.add("WHERE");
		words.add("WHILE");
		words.add("WITH");
		// Contains a space, so it only matches an identifier that is exactly these two words.
		words.add("WITHIN GROUP");
		words.add("WRITETEXT");

		// Read-only wrapper, so no caller can add or remove words from the shared static set.
		RESERVED_WORDS = Collections.unmodifiableSet(words);
	}

	/**
	 * Works in two passes. The first pass builds column statements. A missing column becomes ADD.
	 * A changed column gets an optional UPDATE of its NULLs and then ALTER COLUMN, which is
	 * deferred when the column is a key, unique or indexed. The second pass adds constraint and
	 * index statements through one of two helpers chosen by a feature flag. The result exposes
	 * three lists and reports the statements as cacheable only if no existing constraint is
	 * dropped.
	 */
	@Override
	public IUpdateTableResults alterTableStatementsForSchemaTable(final SchemaTable currentSchemaTable, SchemaTable desiredSchemaTable, DatabaseMetaData dmd, IDBSession session) {
		if (log.isDebugEnabled()) {
			log.debug("alterTableStatementsForSchemaTable BEGIN, currentSchemaTable: " + currentSchemaTable + ", desiredSchemaTable: " + desiredSchemaTable);
		}
		// Names the desired table in database identifier form; every ADD, ALTER, UPDATE and
		// constraint statement below uses this name.
		String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
		// Statements that can run right away, in order; later helpers insert some drops at index
		// 0, so the final order is not simply append order.
		List<String> queries = new ArrayList<String>();
		// Holds ALTER COLUMN text that cannot run while keys or indexes depend on the column.
		// alterTableStatementsDeferredForSchema parses exactly the "ALTER TABLE t ALTER COLUMN c
		// type NULL|NOT NULL" shape built below.
		List<String> deferredCommands = new ArrayList<String>();
		// Filled only by the constraint helpers with ADD ... FOREIGN KEY statements; returned
		// separately through foreignKeyCommands().
		List<String> foreignKeyCommands = new ArrayList<String>();
		// Read once per call from the static server version; an unknown version (0) counts as not
		// pre-2005, so ALTER COLUMN is attempted.
		boolean isPreSQLServer2005 = isPreSQLServer2005();
		// Columns present only in the current table are never visited, so this method never drops
		// a column.
		SchemaColumn<?>[] schemaColumns = desiredSchemaTable.getSchemaColumns();
		for (SchemaColumn<?> c : schemaColumns) {
			if (log.isDebugEnabled()) {
				log.debug("alterTableStatementsForSchemaTable desired column: " + c.getName());
			}
			// The flags below are reset for each desired column and filled only by the matching
			// current column, if one exists.
			boolean columnFound = false;
			// Starts as true and is cleared only when a match is found that sqlColumnsEquals
			// accepts; it is ignored when no match exists, because columnFound then selects the
			// ADD branch.
			boolean columnChanged = true;
			// True only when the live VARCHAR or VARBINARY column is longer than desired; this
			// blocks the ALTER so data is never truncated.
			boolean currentIsPastDesired = false;
			boolean incorrectColumnSize = false;
			boolean incorrectNullability = false;
			for (SchemaColumn<?> cc : currentSchemaTable.getSchemaColumns()) {
				// The desired name goes through getDatabaseIdentifier, and the current name is
				// used as stored; the two are compared ignoring case, and the first match ends the
				// inner loop.
				if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(cc.getName())) {
					// sqlColumnsEquals covers name, auto-increment, primary key, nullability,
					// uniqueness, type, and size or precision where relevant, so any of these
					// differences reaches the else branch.
					if (sqlColumnsEquals(c, cc)) {
						columnChanged = false;
					} else { // sqlColumnsEquals was false, so something is different - we need to flag as a changed column
						// Sizes are compared only for sized SQL types: VARCHAR up to 4000,
						// VARBINARY up to 8000, and CHAR. An NTEXT- or IMAGE-mapped column never
						// sets incorrectColumnSize.
						if (sqlColumnRequiresSize(c)) {
							if (c.getSize(this) != cc.getSize(this)) {
								incorrectColumnSize = true;
								// here we know the sizes are different, but we only want to ALTER the column if the desired size is bigger
								switch (cc.getType()) {
									case VARCHAR:
									case VARBINARY: currentIsPastDesired = cc.getSize(this) > c.getSize(this);
									break;
								}
							}
						}
						// Records a nullability flip so a NOT NULL change can first fill the
						// existing NULLs.
						if (c.isAllowNull() != cc.isAllowNull()) {
							incorrectNullability = true;
						}
					}
					columnFound = true;
					break;
				}
			} // end for( cc: currentSchemaTable.getSchemaColumns() )
			// New column: built as ALTER TABLE ... ADD with the type from getColumnType, for
			// example "ALTER TABLE t ADD c INTEGER" for a nullable integer.
			if (!columnFound) {
				StringBuilder query = new StringBuilder(256);
				query.append("ALTER TABLE ");
				query.append(tableName);
				query.append(" ADD ");
				query.append(sqlIdentifier(c.getName()));
				query.append(" ");
				query.append(getColumnType(c));
				// A NOT NULL column added to a table that already has rows needs a value for those
				// rows, so a DEFAULT is appended. A null default value renders as "DEFAULT NULL"
				// through getDefaultStringFromProperty.
				if (!c.isAllowNull()) { // New column that doesn't allow null
					query.append(" NOT NULL DEFAULT ");
					query.append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));
				}
				queries.add(query.toString());
			} else if (columnChanged) { // column found already so perhaps it needs to altered to match the desired columns
				// On servers reporting a major version below 9, LONGVARCHAR, CLOB and
				// LONGVARBINARY columns (NTEXT and IMAGE here) only produce a warning, and no
				// statement is queued.
				if (isPreSQLServer2005 && !isPreSQLServer2005AlterableColumnType(c.getType())) { // TEXT, NTEXT, and IMAGE data types cannot be ALTERED prior to SQL Server 2005 and therefore, are not supported
					log.warn("NOT SUPPORTED - A Pre SQL Server 2005 version was detected and an ALTER COLUMN statement is suggested. " +
							 "TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
				} else {
					// The UPDATE goes into queries before the ALTER so that ALTER ... NOT NULL
					// does not meet existing NULLs. It is queued even when the ALTER below is
					// skipped for shrinking or deferred.
					if (incorrectNullability && !c.isAllowNull()) {
						// The column becomes non-nullable: set its null fields to the
						// default value before the column is altered.
						// incorrectNullability is always false when a new column is added.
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
					// Shrinking is refused: for example, NVARCHAR(255) to 100 only logs this
					// warning, and the column keeps its current definition.
					if (incorrectColumnSize && currentIsPastDesired) {
						// VARCHAR and VARBINARY columns are not shortened, raise warning instead of trying to ALTER
						log.warn("NOT SUPPORTED - VARCHAR or VARBINARY Columns cannot be shortened. " +
								 "TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
					} else { // supported ALTER > so assume other differences are ok to automatically fix
							 // also, we support the changing of VARCHAR/VARBINARY column sizes provided they are made longer
						StringBuilder query = new StringBuilder(256);
						// The statement layout (table, " ALTER COLUMN ", column, space, type, then
						// " NULL" or " NOT NULL") is what the deferred-statement parser relies on.
						query.append("ALTER TABLE ");
						query.append(tableName);
						query.append(" ALTER COLUMN ");
						query.append(sqlIdentifier(c.getName()));
						query.append(' ');
						query.append(getColumnType(c));
						// Nullability is always written out, so the trailing " NOT NULL" or "
						// NULL" is always there for the deferred parser to split the type from.
						if (!c.isAllowNull()) {
							query.append(" NOT NULL");
						} else {
							query.append(" NULL");
						}
						if (log.isDebugEnabled()) {
							log.debug("alter column statement for column: "+currentSchemaTable.getTableName() + "." + c.getName() + ": " + query.toString());
						}
						// Set to the first reason found, checked in order: primary key, foreign
						// key, unique, then membership in any current index.
						String cannotUpdateNowReason = null;
						// A key column cannot be altered while its constraint exists, so the
						// statement is deferred to the migration script, which drops and rebuilds
						// the keys.
						if (c.isPrimaryKey()) {
							cannotUpdateNowReason = " it is a primary key column";
						} else if (c.isForeignKey()) {
							cannotUpdateNowReason = " it is a foreign key column";
						} else if (SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(c.getUniqueType()) || SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(c.getUniqueType())) {
							cannotUpdateNowReason = " it is a unique key column";
						}
						// The index scan runs only if no key reason was found.
						if( null == cannotUpdateNowReason ) {
							// Uses the current table's indices, because those are what exist in
							// the database now.
							SchemaIndex[] indices = currentSchemaTable.getSchemaIndices();
							if( null != indices ) {
								// Both loops also stop as soon as a reason is set, so only the
								// first index containing the column is reported.
								for( int schemaIndexIdx = 0; null == cannotUpdateNowReason && schemaIndexIdx < indices.length; schemaIndexIdx++ ) {
									SchemaIndex schemaIndex = indices[schemaIndexIdx];
									SchemaIndex.Column[] indexColumns = schemaIndex.getColumns();
									for( int schemaIndexColumnIdx = 0; null == cannotUpdateNowReason && schemaIndexColumnIdx < indexColumns.length; schemaIndexColumnIdx++ ) {
										SchemaIndex.Column indexColumn = indexColumns[schemaIndexColumnIdx];
										String indexColumnName = indexColumn.getColumnName();
										// Same name matching as above: the desired name in
										// database identifier form, compared ignoring case.
										if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(indexColumnName)) {
											// The reported position is zero-based; the second
											// column of an index appears as "column number: 1".
											cannotUpdateNowReason = " it exists as column number: " + schemaIndexColumnIdx + " in index: "+ schemaIndex.getIndexName() ;
										}
									}
								}
							}
						}
						// Without a blocking reason, the ALTER COLUMN joins the immediate list
						// right after any UPDATE queued for the same column.
						if( null == cannotUpdateNowReason ) {
							if (log.isDebugEnabled()) {
								log.debug("Can update "+currentSchemaTable.getTableName() + "." + c.getName()+" immediately");
							}
							queries.add(query.toString());
						} else {
							// Logged at info level because deferral is expected for key or indexed
							// columns.
							log.info("Cannot update column "+currentSchemaTable.getTableName() + "." + c.getName()+" immediately. Reason: "+cannotUpdateNowReason);
							// The text is kept exactly as built so
							// alterTableStatementsDeferredForSchema can pull out the table,
							// column, type and nullability.
							deferredCommands.add(query.toString());
						}
					}
				}
			}
		} // end for (c: schemaColumns)

		// Last, alter the constraints and indexes
		boolean isConstraint = false;
		
		// The flag is evaluated per tenant and defaults to true, so the refactored helper runs
		// unless the flag is turned off; session must supply tenant info.
		if ( getFeatureFlagClient().boolVariation( P1FeatureFlags.USE_REFACTORED_DBINSTANCE_CODE.getKey(),  session.getTenantInfo().getID(), true ))
		   isConstraint = alterTableConstraintsAndIndexes(currentSchemaTable, desiredSchemaTable, queries, foreignKeyCommands);
		else
		   isConstraint = alterTableConstraintsAndIndexesOld(currentSchemaTable, desiredSchemaTable, tableName, queries, foreignKeyCommands, isConstraint);

		// Captured as final so the anonymous result below can return it. It is false as soon as
		// either helper queued a DROP CONSTRAINT for an existing unique or foreign key.
		final boolean cacheable = !isConstraint;
		// The returned object shares the three lists built above rather than copies, so later
		// changes to them are visible to its callers.
		return new IUpdateTableResults() {
			@Override
			public List<String> sqlCommands() {
				return queries;
			}

			@Override
			public List<String> deferredCommands() {
				return deferredCommands;
			}

			@Override
			public List<String> sqlRollbackCommands() {
				//n/a - rollback not supported
				return null;
			}

			@Override
			public List<String> foreignKeyCommands() {
				return foreignKeyCommands;
			}

			@Override
			public boolean sqlCommandsCacheable() {
				return cacheable;
			}
		};
	}

     // Previous implementation of the constraint and index changes, used when the
     // refactored code path is disabled.
     private boolean alterTableConstraintsAndIndexesOld(
        SchemaTable currentSchemaTable, SchemaTable desiredSchemaTable,
        String tableName, List<String> queries,
        List<String> foreignKeyCommands, boolean isConstraint) {
			// Looks only at desired columns. A constraint whose column is missing from the desired
			// table is never dropped here.
			for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {
				boolean uniqueAdd = false;
				boolean uniqueRemove = false;
				boolean foreignKeyAdd = false;
				boolean foreignKeyRemove = false;
				boolean foundInExistingTable = false;
				SchemaColumn<?> oldSchemaColumn = null;
				// Finds the current column by the same case-insensitive rule as the column pass
				// and stops at the first match.
				for (SchemaColumn<?> cc : currentSchemaTable.getSchemaColumns()) {
					if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(cc.getName())) {
						foundInExistingTable = true;
						// Primary-key columns are skipped: the flags stay false and
						// oldSchemaColumn stays null, so nothing is dropped or added for them.
						if (!c.isPrimaryKey()) {
							if (c.isUnique() && !cc.isUnique()) {
								uniqueAdd = true;
							} else if (!c.isUnique() && cc.isUnique()) {
								uniqueRemove = true;
							}

							if (c.isForeignKey() && !cc.isForeignKey()) {
								// Turning a column into a foreign key still asks
								// shouldAddForeignKeyForColumn whether to emit the constraint.
								foreignKeyAdd = shouldAddForeignKeyForColumn(c);
							} else if (!c.isForeignKey() && cc.isForeignKey()) {
								foreignKeyRemove = true;
							} else if (c.isForeignKey() && cc.isForeignKey()) {
								// When both sides are foreign keys but compareForeignKeys reports
								// a difference, the constraint is dropped and re-added.
								if (!compareForeignKeys(c, cc)) {
									foreignKeyRemove = true;
									foreignKeyAdd = true;
								}
							}
							// Set only for an existing non-primary-key column, which the drop
							// branches below require.
							oldSchemaColumn = cc;
						}
						break;
					}
				}
				// Column is new to the table, so every unique or foreign-key constraint it
				// declares is added.
				if (!foundInExistingTable) {
					if (!c.isPrimaryKey()) {
						if (c.isUnique()) {
							uniqueAdd = true;
						}

						if (c.isForeignKey()) {
							// In this path a new column's foreign key is added without consulting
							// shouldAddForeignKeyForColumn; the refactored path does consult it.
							foreignKeyAdd = true;
						}
					}
				}
				// Drops the constraint by the name recorded on the current column, which is the
				// name that exists in the database.
				if (uniqueRemove && oldSchemaColumn != null) {
					StringBuffer query = new StringBuffer();
					// Marks the result as not cacheable.
					isConstraint = true;
					query.append("ALTER TABLE ");
					query.append(tableName);
					query.append(" DROP CONSTRAINT ");
					query.append(oldSchemaColumn.getUniqueConstraintName());
					queries.add(query.toString());
				}
				// The constraint clause comes from getConstraintUniqueForColumnSql and is appended
				// after " ADD ".
				if (uniqueAdd) {
					StringBuilder query = new StringBuilder(128);
					query.append("ALTER TABLE ");
					query.append(tableName);
					query.append(" ADD ");
					query.append(getConstraintUniqueForColumnSql(c));
					queries.add(query.toString());
				}
				// oldSchemaColumn is null for new or primary-key columns, so a drop is only
				// generated for a column that exists.
				if (foreignKeyRemove && oldSchemaColumn != null) {
					StringBuilder query = new StringBuilder(64);
					isConstraint = true;
					query.append("ALTER TABLE ");
					query.append(tableName);
					query.append(" DROP CONSTRAINT ");
					query.append(oldSchemaColumn.getForeignKeyConstraintName());
					// Inserted at index 0 so the drop runs before everything queued so far,
					// including column ALTERs. For example, [ALTER COLUMN x] becomes [DROP
					// CONSTRAINT fk, ALTER COLUMN x].
					queries.add(0,query.toString());
					// The index backing the FK constraint is not part of the schema
					// definition and is reported as unrecognized, so drop it together
					// with the constraint.
					String fkIdxName = currentSchemaTable.getUnrecognizedIndexPerColumn(oldSchemaColumn.getName());
					// The index name is looked up on the current table. When no unrecognized index
					// is recorded for the column, only the constraint is dropped.
					if (fkIdxName != null) {
						queries.add(dropIndexStatementForSchemaTable(desiredSchemaTable, fkIdxName));
					}
				}
				// Foreign-key additions go to their own list, never into queries.
				if (foreignKeyAdd) {
					StringBuilder query = new StringBuilder(64);
					query.append("ALTER TABLE ");
					query.append(tableName);
					query.append(" ADD ");
					query.append(getConstraintForeignKeyForColumnSql(c));
					foreignKeyCommands.add(query.toString());
				}
			} // end for (desiredSchemaTable.getSchemaColumns())


			//Pick up indexes changes

			SchemaIndex currentSchemaTableIndices[] = currentSchemaTable.getSchemaIndices(); // indices that existed prior to this upgrade
			// The desired indices are fetched with this dialect passed in; the current ones come
			// straight from the live table.
			SchemaIndex desiredSchemaTableIndices[] = desiredSchemaTable.getSchemaIndices(this); // desired fully qualified indices) (this is the P1 schema)
			Set<String> indicesToDrop = new HashSet<String>();
			// Null index arrays are replaced by empty ones so the loops below need no null checks.
			if( currentSchemaTableIndices == null ) {
				currentSchemaTableIndices = new SchemaIndex[] {};
			}
			if( desiredSchemaTableIndices == null ) {
				desiredSchemaTableIndices = new SchemaIndex[] {};
			}

			// Every existing index starts out marked for dropping; an index is removed from the
			// set only when a desired index keeps it.
			for (SchemaIndex i : currentSchemaTableIndices) {
				indicesToDrop.add(i.getIndexName());
			}
			// A desired index with no same-named current index keeps bCreateIndex true and is
			// created.
			for (SchemaIndex desiredIdx : desiredSchemaTableIndices) {
				boolean bCreateIndex = true;
				for (SchemaIndex currentIdx : currentSchemaTableIndices) {
					// Names are compared ignoring case; the set removal uses the current index's
					// own name, which is the string that was added.
					if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
						if (compareIndexes(desiredIdx, currentIdx)) {
							//Desired matches current so we do not want to drop the index
							indicesToDrop.remove(currentIdx.getIndexName());
							bCreateIndex = false;
						} else if (desiredIdx.isClustered() && !currentIdx.isClustered()) { // want a clustered index and one doesn't exist
							log.info("Clustered index desired but is not clustered, will not change: " + desiredSchemaTable.getTableName() + "." + desiredIdx.getIndexName());
							indicesToDrop.remove(currentIdx.getIndexName());
							bCreateIndex = false;
						}
						break;
					}
				}
				// Creation statements are appended, so they run after the index drops inserted at
				// the front.
				if (bCreateIndex) {
					log.info("Will create index: " + desiredSchemaTable.getTableName() + "." + desiredIdx.getIndexName());
					queries.addAll(getIndexCreateStatements( desiredSchemaTable, desiredIdx ) );
				}
			}
			// The set is a HashSet, so the order among the index drops is unspecified.
			for( String indexToDrop : indicesToDrop ) {
				queries.add( 0,  dropIndexStatementForSchemaTable( currentSchemaTable, indexToDrop )  );
			}

			// True when any unique or foreign-key constraint drop was queued.
			return isConstraint;
		}

     // Same as {@link SqlServerInstance#alterTableConstraintsAndIndexesOld} but
     // with some refactoring.
     private boolean alterTableConstraintsAndIndexes(SchemaTable currentSchemaTable,
     SchemaTable desiredSchemaTable, List<String> queries, List<String> foreignKeyCommands) {

        // Rebuilt here from the desired table because this helper is not given the name the caller
        // computed.
        String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
        boolean isConstraint = false;

        // Same per-column decisions as the previous implementation, moved into named predicates.
        for (SchemaColumn<?> desiredColumn : desiredSchemaTable.getSchemaColumns()) {
            // Logs a warning for a unique type SQL Server cannot represent, namely a unique column
            // that allows several NULLs.
            validateUniqueConstraint(desiredColumn);
            // A unique key is added when the nullable-including-NULL or the non-nullable variant
            // calls for one; these predicates, like the remove and foreign-key ones, are
            // inherited.
            boolean shouldAddUniqueKey = shouldAddNullableUniqueKeyIncludingNull(currentSchemaTable, desiredColumn) ||
                                       shouldAddNonNullableUniqueKey(currentSchemaTable, desiredColumn);
            boolean shouldRemoveUniqueKey = shouldRemoveNullableUniqueKeyIncludingNull(currentSchemaTable, desiredColumn) ||
                                          shouldRemoveNonNullableUniqueKey(currentSchemaTable, desiredColumn);
            // Both foreign-key decisions are computed by inherited predicates for every column,
            // including ones missing from the current table.
            boolean foreignKeyAdd = addForeignKey(currentSchemaTable, desiredColumn);
            boolean foreignKeyRemove = removeForeignKey(currentSchemaTable, desiredColumn);
            // Null for primary-key columns and for columns missing from the current table, which
            // keeps the drop branches away from them.
            SchemaColumn<?> oldSchemaColumn =  desiredColumn.isPrimaryKey() ? null : findColumn(currentSchemaTable,desiredColumn);
            // If the desired column does not exist in the current table, only unique/foreign keys need to be added.
            if (findColumn(currentSchemaTable,desiredColumn) == null  && !desiredColumn.isPrimaryKey()) {
               // For a new non-primary-key column this overrides the earlier decision: a unique
               // key is added only for the two types SQL Server can express, so the type that
               // allows several NULLs is left out.
               shouldAddUniqueKey = SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType()) ||
                  SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType());
               // A new column's foreign key also has to pass shouldAddForeignKeyForColumn.
               foreignKeyAdd = desiredColumn.isForeignKey() && shouldAddForeignKeyForColumn(desiredColumn);
            }

            // A drop makes the results not cacheable.
            if (shouldRemoveUniqueKey && oldSchemaColumn != null) {
               isConstraint = true;
               appendUniqueKeyIncludingNullRemoveQuery(queries, tableName, oldSchemaColumn);
            }

            // Appended after any unique drop for the same column, so the old constraint is gone
            // before the new one is created.
            if (shouldAddUniqueKey) {
               appendUniqueKeyIncludingNullAddQuery(desiredColumn, queries, tableName);
            }

            // Puts the DROP CONSTRAINT first in queries and the drop of the backing index at the
            // end.
            if (foreignKeyRemove && oldSchemaColumn != null) {
               isConstraint = true;
               appendForeignKeyRemoveQuery(currentSchemaTable, desiredSchemaTable, oldSchemaColumn, queries, tableName);
            }

            // Goes to foreignKeyCommands, not queries.
            if (foreignKeyAdd) {
               appendForeignKeyAddQuery(desiredColumn, foreignKeyCommands, tableName);
            }
        }

		//Pick up indexes changes

        SchemaIndex currentSchemaTableIndices[] = currentSchemaTable.getSchemaIndices(); // indices that existed prior to this upgrade
        // The index reconciliation below works the same way as in the previous implementation.
        SchemaIndex desiredSchemaTableIndices[] = desiredSchemaTable.getSchemaIndices(this); // desired fully qualified indices) (this is the P1 schema)
        Set<String> indicesToDrop = new HashSet<String>();
        if( currentSchemaTableIndices == null ) {
            currentSchemaTableIndices = new SchemaIndex[] {};
        }
        if( desiredSchemaTableIndices == null ) {
            desiredSchemaTableIndices = new SchemaIndex[] {};
        }

        // Every current index is marked for dropping until a desired index keeps it.
        for (SchemaIndex i : currentSchemaTableIndices) {
            indicesToDrop.add(i.getIndexName());
        }
        // A desired index is created unless a same-named current index either matches or differs
        // only by being non-clustered.
        for (SchemaIndex desiredIdx : desiredSchemaTableIndices) {
            boolean bCreateIndex = true;
            for (SchemaIndex currentIdx : currentSchemaTableIndices) {
                if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
                    // compareIndexes decides whether a same-named index can stay unchanged.
                    if (compareIndexes(desiredIdx, currentIdx)) {
                        //Desired matches current so we do not want to drop the index
                        indicesToDrop.remove(currentIdx.getIndexName());
                        bCreateIndex = false;
                    } else if (desiredIdx.isClustered() && !currentIdx.isClustered()) { // want a clustered index and one doesn't exist
                        log.info("Clustered index desired but is not clustered, will not change: " + desiredSchemaTable.getTableName() + "." + desiredIdx.getIndexName());
                        indicesToDrop.remove(currentIdx.getIndexName());
                        bCreateIndex = false;
                    }
                    break;
                }
            }
            // Creation statements come from getIndexCreateStatements and may be several per index.
            if (bCreateIndex) {
                log.info("Will create index: " + desiredSchemaTable.getTableName() + "." + desiredIdx.getIndexName());
                queries.addAll(getIndexCreateStatements( desiredSchemaTable, desiredIdx ) );
            }
        }
        // Each drop is inserted at the front, ahead of every column, constraint and creation
        // statement already queued.
        for( String indexToDrop : indicesToDrop ) {
            queries.add( 0,  dropIndexStatementForSchemaTable( currentSchemaTable, indexToDrop )  );
        }

        // Returned to the caller, which turns it into the sqlCommandsCacheable flag.
        return isConstraint;
    }

	/**
	 * Overridden function for SQLServer. SQLServer does not support multiple
	 * null values in a unique key column. Therefore log a warning stating
	 * that such a unique constraint will not be added.
	 *
	 * @param desiredColumn The Desired SchemaColumn.
	 * @return false if column cannot add unique constraint.
	 */
	@Override
	protected boolean validateUniqueConstraint(SchemaColumn<?> desiredColumn) {
		// The base check runs first; the result here depends only on the SQL Server-specific test
		// below.
		super.validateUniqueConstraint(desiredColumn);
		// Only UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN is rejected; the other unique types return
		// true.
		if(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType())) {
			log.warn("Unique columns with multiple null values is currently not supported for SQLServer. Upgrade will continue, "
					 + "but constraint will not be added. "
					 + "Invalid column " + desiredColumn.getName());
			// Upgrades carry on: the alter helpers also leave this unique type out when they add
			// constraints.
			return false;
		}
		return true;
	}

	/**
	 * Appends the required query to remove the UNIQUE constraint present in
	 * oldSchemaColumn. The query is stored in queries list.
	 *
	 * @param queries The query list that the query will be added.
	 * @param tableName The database table name.
	 * @param oldSchemaColumn The current schema to compare with desired schema
	 * for the column.
	 */
	private void appendUniqueKeyIncludingNullRemoveQuery(List<String> queries, String tableName, SchemaColumn<?> oldSchemaColumn) {
		// Appended at the end of queries, unlike the foreign-key drop, which goes to the front.
		StringBuilder query = new StringBuilder();
		query.append("ALTER TABLE ");
		query.append(tableName);
		query.append(" DROP CONSTRAINT ");
		// Uses the current column's constraint name, since the desired column may carry a
		// different one.
		query.append(oldSchemaColumn.getUniqueConstraintName());
		// Caller sets isConstraint, which makes the whole result non-cacheable.
		queries.add(query.toString());
	}

	/**
	 * Appends the required query to add a UNIQUE constraint on a column. The
	 * query is stored in queries list.
	 *
	 * @param c The desired SchemaColumn.
	 * @param queries The query list that the query will be added.
	 * @param tableName The database table name.
	 */
	private void appendUniqueKeyIncludingNullAddQuery(SchemaColumn<?> c, List<String> queries, String tableName) {
		// The name says "IncludingNull", but every unique-add decision in this class is routed
		// here.
		StringBuilder query = new StringBuilder(128);
		query.append("ALTER TABLE ");
		query.append(tableName);
		query.append(" ADD ");
		// The full constraint clause, name included, comes from getConstraintUniqueForColumnSql.
		query.append(getConstraintUniqueForColumnSql(c));
		queries.add(query.toString());
	}

	/**
	 * Appends the required query to add a FK constraint on a column. The
	 * query is stored in queries list.
	 *
	 * @param c The desired SchemaColumn.
	 * @param foreignKeyCommands The query list that the query will be added.
	 * @param tableName The database table name.
	 */
	private void appendForeignKeyAddQuery(SchemaColumn<?> c, List<String> foreignKeyCommands, String tableName) {
		// Builds "ALTER TABLE t ADD " followed by the clause from
		// getConstraintForeignKeyForColumnSql.
		StringBuilder query = new StringBuilder(64);
		query.append("ALTER TABLE ");
		query.append(tableName);
		query.append(" ADD ");
		query.append(getConstraintForeignKeyForColumnSql(c));
		// Kept out of queries so the caller can run foreign-key additions as their own group.
		foreignKeyCommands.add(query.toString());
	}

	/**
	 * Appends the required query to remove the foreign key constraint present in
	 * oldSchemaColumn and also drops the unrecognized index on that column if any.
	 * The queries are stored in queries list.
	 *
	 * @param currentSchemaTable The current schema to compare with desired
	 * schema.
	 * @param desiredSchemaTable The desired schema.
	 * @param oldSchemaColumn The current schema to compare with desired schema
	 * for the column.
	 * @param queries The query list that the query will be added.
	 * @param tableName The database table name.
	 */
	private void appendForeignKeyRemoveQuery(SchemaTable currentSchemaTable, SchemaTable desiredSchemaTable, SchemaColumn<?> oldSchemaColumn, List<String> queries, String tableName) {
		// Drops by the foreign-key constraint name recorded on the current column.
		StringBuilder query = new StringBuilder(64);
		query.append("ALTER TABLE ");
		query.append(tableName);
		query.append(" DROP CONSTRAINT ");
		query.append(oldSchemaColumn.getForeignKeyConstraintName());
		// Index 0 puts the constraint drop ahead of earlier queued statements, such as a column
		// ALTER on the same column.
		queries.add(0, query.toString());
		// The index backing the FK constraint is not part of the schema
		// definition and is reported as unrecognized, so drop it together
		// with the constraint.
		String fkIdxName = currentSchemaTable.getUnrecognizedIndexPerColumn(oldSchemaColumn.getName());
		// SQL Server does not add an index for a foreign key on its own, so such an index appears
		// as unrecognized and is only dropped when one is recorded.
		if (fkIdxName != null) {
			// The drop is built with the desired table's name, but the index name comes from the
			// current table.
			queries.add(dropIndexStatementForSchemaTable(desiredSchemaTable, fkIdxName));
		}
	}

	/**
	 * Packs the deferred ALTER COLUMN statements into a single @altercolumnspec declaration
	 * followed by the migration script that applies them.
	 */
	@Override
	public List<String> alterTableStatementsDeferredForSchema(List<String> alterTableStatementsForTables, IContext context) {
		// Builds the spec string in a plain String; the same loop shape is also given an empty
		// list, which yields an empty spec.
		String alterColumnSpec = new String();
		// Each entry must be an ALTER COLUMN statement in the exact shape built by
		// alterTableStatementsForSchemaTable.
		for( String alterTableStatement : alterTableStatementsForTables ) {
			// For "ALTER TABLE hosts ALTER COLUMN hostid BIGINT NOT NULL", this is the index where
			// " ALTER COLUMN " starts, so the table part is "hosts".
			int tableEndPos = alterTableStatement.indexOf( " ALTER COLUMN ");
			// The table part runs from just after the fixed "ALTER TABLE " prefix up to " ALTER
			// COLUMN ".
			String tablePart = alterTableStatement.substring( "ALTER TABLE ".length(), tableEndPos );
			// The column name ends at the first space after " ALTER COLUMN ", so in the example
			// the column part is "hostid".
			int columnEndPos = alterTableStatement.indexOf( " ", tableEndPos + " ALTER COLUMN ".length() );
			// Extracts the column name between the keyword and that space.
			String columnPart = alterTableStatement.substring( tableEndPos + " ALTER COLUMN ".length(), columnEndPos );
			// only keeping datatypes and nullable boolean information
			int datatypeEndPos = alterTableStatement.lastIndexOf( " NOT NULL" );
			// Nullable is true only when no " NOT NULL" suffix exists.
			boolean nullable = false;
			// -1 means the statement ends with " NULL", so the column stays nullable.
			if( -1 == datatypeEndPos ) {
				nullable = true;
				// Points at the final " NULL", so the datatype slice stops before it.
				datatypeEndPos = alterTableStatement.lastIndexOf( " NULL");
			}
			// For the example the datatype is "BIGINT"; for "... NVARCHAR (255) COLLATE
			// Latin1_General_CS_AS NULL" it is "NVARCHAR (255) COLLATE Latin1_General_CS_AS".
			String datatypePart = alterTableStatement.substring(columnEndPos + 1, datatypeEndPos );

			// Entries are separated by '|', the delimiter the migration script splits on.
			if( !alterColumnSpec.isEmpty() ) {
				alterColumnSpec = alterColumnSpec + "|";
			}
			alterColumnSpec = alterColumnSpec + tablePart;
			alterColumnSpec = alterColumnSpec + ".";
			alterColumnSpec = alterColumnSpec + columnPart;
			alterColumnSpec = alterColumnSpec + ":";
			// Only the datatype is lower-cased; table and column keep their case. The example
			// gives "hosts.hostid:bigint".
			alterColumnSpec = alterColumnSpec + datatypePart.toLowerCase();
			// A nullable column gets the ":null" tag, which the script turns into nullable =
			// 'YES'.
			if( nullable ) {
				alterColumnSpec = alterColumnSpec + ":null";
			}
		}
		// Wraps the spec as a T-SQL variable declaration; the whole spec has to fit in the
		// declared 3192 characters.
		alterColumnSpec =  "declare @altercolumnspec nvarchar(3192) = '" + alterColumnSpec + "';" ;

		// The script is appended to the same string, so the variable declaration and the script
		// that reads it run in one batch.
		alterColumnSpec = alterColumnSpec + getSlowBigIntMigrationScript(context);

		// The result always holds exactly one command, whatever the number of input statements.
		ArrayList<String> commands = new ArrayList<String>();
		// With an empty input the spec is '', and the script's parse loop ends at once because
		// len('') is 0.
		commands.add(alterColumnSpec.toString());
		return commands;
	}

	// TEXT, NTEXT and IMAGE columns can only be altered directly from SQL Server 2005 on.
	private final static int SQLSERVER_2005_MAJOR_VERSION = 9;
	/**
	 * Major version 11 is the cutoff for isPreSQLServer2012, which decides supportsPaging.
	 */
	private final static int SQLSERVER_2012_MAJOR_VERSION = 11;

	// Major version of the database server (not of the database); 0 if unknown.
	private static int databaseMajorVersion = 0;

	/**
	 * Version 0 means unknown and returns false, so an undetected server is treated as modern; for
	 * example, 8 returns true and 9 returns false.
	 */
	public boolean isPreSQLServer2005() {
		// Reads the static field, so the answer reflects the last initParameters call of any
		// instance.
		return databaseMajorVersion > 0 && databaseMajorVersion < SQLSERVER_2005_MAJOR_VERSION;
	}

	/**
	 * An unknown version (0) also returns false here, so paging is assumed to be supported.
	 */
	public boolean isPreSQLServer2012() {
		return databaseMajorVersion > 0 && databaseMajorVersion < SQLSERVER_2012_MAJOR_VERSION;
	}
	/**
	 * Parses the text before the first period of the product version; "11.0.2100.60" gives 11.
	 */
	private int getSQLServerMajorVersion(DatabaseMetaData dmd) {
		int result = 0;
		try {
			String sqlServerVersion = dmd.getDatabaseProductVersion(); // e.g. A.x.y.z
			// The leading number is the major version.
			int firstPeriod = sqlServerVersion.indexOf('.'); // of A.x.y.z, this gets that "A" as the major version
			// A string without a period, or one starting with a period, leaves the result at 0
			// (unknown).
			if( firstPeriod > 0 ) {
				result = Integer.parseInt(sqlServerVersion.substring( 0, firstPeriod ));
			}
		} catch( Exception e ) {
			// Parse or metadata failures are logged, and 0 is returned, which the version checks
			// treat as modern.
			log.warn("Could not get database product version, will not assuming SQL Server version is at least 2005: " + e.getMessage());
			if( log.isDebugEnabled() ) {
				log.debug("Database product version stack trace.", e);
			}
		}
		// 0 here means unknown.
		return result;
	}

	/**
	 * These three types map to NTEXT or IMAGE in getColumnType; only they are refused an ALTER on
	 * pre-2005 servers.
	 */
	private boolean isPreSQLServer2005AlterableColumnType(Types.Type type) {
		// Every other type, including VARCHAR sizes that map to NTEXT, returns true.
		return !(Types.Type.LONGVARCHAR.equals(type) || Types.Type.CLOB.equals(type) || Types.Type.LONGVARBINARY.equals(type));
	}

	/* (non-Javadoc)
	 * @see com.dranotix.persistence1.db.DBInstance#dropIndexStatementForSchemaTable(com.dranotix.persistence1.SchemaTable, java.lang.String)
	 */
	@Override
	public String dropIndexStatementForSchemaTable(SchemaTable schemaTable, String indexName) {
		// following: DROP INDEX ?.? (e.g. "table_name.index_name")
		return "DROP INDEX " + schemaTable.getTableName() + '.' + sqlIdentifier(indexName);
	}

	/**
	 * Drops the table only if it exists, checked with the OBJECT_ID function.
	 */
	@Override
	public final String[] dropTableStatementForSchemaTable(final String schemaTableName) {
		// The same bracketed name goes inside the OBJECT_ID string literal and into DROP TABLE.
		String tableName = sqlIdentifier(schemaTableName);
		// OBJECT_ID with type 'U' matches user tables only, so a missing table makes the statement
		// a no-op instead of an error.
		String dropQuery = String.format("IF OBJECT_ID('%s', 'U') IS NOT NULL DROP TABLE %s", tableName, tableName);
		return new String[]{dropQuery};
	}

	/**
	 * Maps a schema column to its T-SQL type text. Character types get a COLLATE clause unless
	 * useDefaultCollation is set, and types not listed give an empty string.
	 */
	@Override
	public String getColumnType(SchemaColumn<?> schemaColumn) {
		// Returns only the type, with no name or nullability; callers add those.
		StringBuilder query = new StringBuilder(100);
		// Sizes and precision come from the column; getSize is evaluated against this dialect.
		Types.Type type = schemaColumn.getType();
		switch (type) {
			case VARCHAR:
				// 4000 is the boundary: size 4000 stays NVARCHAR (4000) and 4001 becomes NTEXT,
				// which matches sqlColumnRequiresSize.
				if (schemaColumn.getSize(this) > getMaxSqlVarchar()) { // NTEXT
					query.append("NTEXT");
					// With the default setting, a 255-character VARCHAR renders as "NVARCHAR (255)
					// COLLATE Latin1_General_CS_AS".
					if (!useDefaultCollation) {
						query.append(" COLLATE " + COLLATION_DEFAULT);
					}
				} else { // NVARCHAR
					// Unicode NVARCHAR is used for every VARCHAR up to the limit.
					query.append("NVARCHAR (");
					query.append(schemaColumn.getSize(this));
					query.append(")");
					if (!useDefaultCollation) {
						query.append(" COLLATE " + COLLATION_DEFAULT);
					}
				}
				break;
			case LONGVARCHAR:
			case CLOB: { // NTEXT
				// Both large text types map to NTEXT, which is why sqlColumnsEquals treats CLOB
				// and LONGVARCHAR as equal.
				query.append("NTEXT");
				if (!useDefaultCollation) {
					query.append(" COLLATE " + COLLATION_DEFAULT);
				}
				break;
			}
			case VARBINARY:
				// 8000 stays VARBINARY (8000) and 8001 becomes IMAGE.
				if (schemaColumn.getSize(this) > getMaxSqlVarbinary()) { // IMAGE
					query.append("IMAGE");
				} else { // VARBINARY
					query.append("VARBINARY (");
					query.append(schemaColumn.getSize(this));
					query.append(')');
				}
				break;
			case LONGVARBINARY: { // IMAGE
				// Always IMAGE, without a size.
				query.append("IMAGE");
				break;
			}
			case INTEGER:
			case BIGINT:
			case SMALLINT:
			case REAL: {
				// The enum name is used as the T-SQL type name; for example, BIGINT renders as
				// "BIGINT".
				query.append(type.toString());
				break;
			}
			case DATE: {
				// DATE becomes SMALLDATETIME; getTypesType maps that name back to DATE when
				// reading metadata.
				query.append("SMALLDATETIME");
				break;
			}
			case TIMESTAMP: {
				// TIMESTAMP maps to DATETIME.
				query.append("DATETIME");
				break;
			}
			case CHAR: {
				// Fixed-length text is Unicode NCHAR with the given size, collated like the other
				// character types.
				query.append("NCHAR (");
				query.append(schemaColumn.getSize(this));
				query.append(")");
				if (!useDefaultCollation) {
					query.append(" COLLATE " + COLLATION_DEFAULT);
				}
				break;
			}
			case DECIMAL: {
				// For precision 10 and scale 2 this gives "DECIMAL (10, 2)".
				query.append("DECIMAL (");
				query.append(schemaColumn.getPrecision());
				query.append(", ");
				query.append(schemaColumn.getScale());
				query.append(')');
				break;
			}
			case BOOLEAN: {
				// Matches getSQLType, which reports BOOLEAN as java.sql.Types.BIT.
				query.append("BIT");
				break;
			}
			// An unmapped type yields "", so the column definition would have no type text.
			default:
				break;
		}
		return query.toString();
	}

	@Override
	public String getConnectionString(String databaseName, Properties connectionProperties) {
		StringBuilder connectionString = new StringBuilder();

		// The host value is stored under "SqlServer.server" by setDefaultConnectionProperties; no
		// port is added here, so any port must be part of this value.
		String host = connectionProperties.getProperty("SqlServer.server");

		// A missing driver property becomes "", which selects the Microsoft driver branch.
		String driver = connectionProperties.getProperty("driver", "");
		// Case-insensitive, so "jtds" and "JTDS" both pick jTDS.
		if (SqlServerDriver.jTDS.name().equalsIgnoreCase(driver)) {
			log.debug("SQLServer connection using jTDS driver");
			// this uses the jTDS jdbc driver - http://jtds.sourceforge.net/
			connectionString.append("jdbc:jtds:sqlserver://");
			connectionString.append(host);
			connectionString.append('/');
			connectionString.append(databaseName);
		} else {
			// this uses the official MS JDBC driver
			log.debug("SQLServer connection using MSJDBC driver");
			// The database is passed as a databaseName URL property, not as a path segment.
			connectionString.append("jdbc:sqlserver://");
			connectionString.append(host);
			connectionString.append(";databaseName=");
			connectionString.append(databaseName);
		}

		// Other connection settings stay in the Properties object and are not put into the URL.
		return connectionString.toString();
	}

	@Override
	public String getDatabaseVersion(IDBSession connection) throws SQLException {
		// Reads product version, product level and edition, each converted to varchar.
		String VERSION_QUERY = "SELECT CONVERT(varchar(200), SERVERPROPERTY('productversion')), CONVERT(varchar(200), SERVERPROPERTY ('productlevel')), CONVERT(varchar(200), SERVERPROPERTY ('edition'))";
		// The statement comes from the session's persistence instance and is closed with the
		// result set.
		try (PreparedStatement s = connection.getPersistenceInstance().getPreparedStatement(connection, VERSION_QUERY)) {
			try (ResultSet rs = s.executeQuery()) {
				// Only the first row is read; the three values are joined with single spaces.
				if (rs.next()) {
					return rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3);
				} else {
					// An empty result is an error rather than an empty version string.
					throw new SQLException("No rows returned from db version query");
				}
			}
		}
	}

	@Override
	public String getDefaultStringFromProperty(Types.Type type, Object value) {
		// A null default renders as the SQL keyword NULL for every type.
		if (value == null) {
			return "NULL";
		}

		// Only binary types are handled here; everything else is formatted by the inherited
		// implementation.
		switch (type) {
			case VARBINARY:
			case LONGVARBINARY:
				// Binary defaults must be given as byte[]; any other object is rejected.
				if (!(value instanceof byte[])) throw new IllegalArgumentException("Default value for binary data must be of type byte[]");
				byte[] byteValue = (byte[])value;
				// Sized for the "0x" prefix plus two hex digits per byte.
				StringBuilder sb = new StringBuilder(byteValue.length * 2 + 2);
				sb.append("0x");
				// Hex.encodeHex writes lower-case digits, so bytes {0x0A, 0xFF} give the literal
				// 0x0aff.
				sb.append(Hex.encodeHex(byteValue));
				return sb.toString();
			default:
				// Every non-binary type falls through to the inherited formatting.
				return super.getDefaultStringFromProperty(type, value);
		}
	}

	@Override
	public String getIdentitySql(SchemaColumn<?> column) {
		// The leading space lets the caller append it straight after the column type; the column
		// argument is not looked at.
		return " IDENTITY";
	}

	@Override
	public int getMaxIdentifierLength() {
		// Identifier names here may be up to 128 characters long.
		return 128;
	}

	@Override
	public int getMaxSqlChar() {
		// Same limit as getMaxSqlVarchar, 4000.
		return 4000;
	}

	@Override
	public int getMaxSqlIndex() {
		// Fixed at 900 for this dialect; the unit is set by how callers use it.
		return 900;
	}

	@Override
	public int getMaxSqlVarbinary() {
		// This is the maximum size for a VARBINARY column before it becomes an IMAGE
		return 8000;
	}

	@Override
	public int getMaxSqlVarchar() {
		// This is the maximum size for a VARCHAR column before it becomes an NTEXT
		return 4000;
	}

	@Override
	public char getQuoteCharacter(boolean wantOpenQuote) {
		// Opening and closing brackets differ, which quoteDatabaseName relies on.
		return wantOpenQuote ? '[' : ']';
	}

	@Override
	public int getSQLType(Types.Type type) {
		// Only BOOLEAN is remapped; all other types use the inherited mapping.
		switch (type) {
			// BIT matches the BIT column type that getColumnType emits.
			case BOOLEAN: return java.sql.Types.BIT;
			default: return super.getSQLType(type);
		}
	}

	@Override
	public Types.Type getTypesType(ResultSet rs) throws SQLException {
		// On a DatabaseMetaData.getColumns row, column 5 is DATA_TYPE and column 6 is TYPE_NAME.
		switch (rs.getInt(5)) {
			case java.sql.Types.TIMESTAMP: {
				// The driver reports SMALLDATETIME as TIMESTAMP, so the type name tells a DATE
				// column from a DATETIME one.
				if (rs.getString(6).equalsIgnoreCase("smalldatetime")) return Types.DATE;
			}
		}
		// A TIMESTAMP with any other type name, and every other JDBC type, falls through to the
		// inherited mapping.
		return super.getTypesType(rs);
	}

	@Override
	public boolean hasBooleanType() {
		// true because BOOLEAN maps to BIT.
		return true;
	}

	@Override
	public boolean hasDirtyReads() {
		return true;
	}

	@Override
	public boolean hasMultirowInsertSupport() {
		// Inserts are issued one row per statement for this dialect.
		return false;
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
		return true;
	}

	@Override
	public boolean hasReleaseSavepointSupport() {
		// SqlServer does not support:
		// RELEASE SAVEPOINT
		// It uses:
		// "SAVE TRANSACTION" - to set a named savepoint
		// "ROLLBACK TRANSACTION" - to revert to a named savepoint, and also for all transactions
		// "COMMIT TRANSACTION" - to commit a transaction
		return false;
	}

	/**
	 * No lock statement is generated. Instead, the connection is moved to SERIALIZABLE isolation,
	 * which stays in force on that connection until something changes it.
	 */
	@Override
	public String lockTableStatementForSchemaTable(String tableName, boolean exclusiveLock, Connection connection) throws SQLException {
		//in Serializable semantics we have to keep track of each row visited and not allow it to but visited again
		connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		// A null statement tells the caller there is no SQL to run for the lock.
		return null;
	}

	@Override
	public void onBackup(Persistence1Interface persistence1, File backupDirectory, String backupSetName, ITenantInfo tenantInfo) throws SQLException {
		// Kept outside the try so the finally block can return the connection if one was obtained.
		Connection con = null;
		// The file name is the backup set name plus the ".dsm-backup" extension inside the given
		// directory.
		File backupFile = new File(backupDirectory, backupSetName+".dsm-backup");
		try {
			con = persistence1.getConnection(tenantInfo);
			// Creates the directory if needed; a mkdirs failure is not checked before the BACKUP
			// runs.
			if (!backupDirectory.exists()) backupDirectory.mkdirs();

			// BACKUP TO DISK writes on the database server, so the path has to be valid from that
			// server's point of view.
			try (PreparedStatement p = con.prepareStatement("BACKUP DATABASE ? TO DISK = ?")) {
				// Both the database name and the path are bound as parameters, not concatenated
				// into the SQL.
				p.setString(1, persistence1.getDatabaseName(tenantInfo));
				p.setString(2, backupFile.getPath());
				p.execute();
			}
		} finally {
			// The connection is returned through persistence1, not closed directly, whether the
			// backup succeeds or fails.
			if (con != null) {
				persistence1.closeConnection(con, tenantInfo);
			}
		}
	}

	@Override
	public void encryptSensitiveInformation(SelectiveEncryptionProperties properties) {
		// Only these two keys are passed to the encryption helper; other database.SqlServer.*
		// values are left as they are.
		properties.encryptIfRequired("database.SqlServer.password");
		properties.encryptIfRequired("database.SqlServer.trustStorePassword");
	}

	@Override
	public void setDefaultConnectionProperties(Properties properties, Properties connectionProperties) {
		// Inherited defaults go first, so the SQL Server values below and the pass-through loop
		// can overwrite them.
		super.setDefaultConnectionProperties(properties, connectionProperties);

		connectionProperties.setProperty("SqlServer.server", getProperty(properties, "SqlServer.server", SystemUtils.IS_OS_WINDOWS ? "." : "127.0.0.1"));
		// Each default below is then overwritten by a matching database.SqlServer.* entry from the
		// pass-through loop.
		connectionProperties.setProperty("user", getProperty(properties, "SqlServer.user", "sa"));
		connectionProperties.setProperty("password", getProperty(properties, "SqlServer.password", "DEFAULT_PASSWORD_PLACEHOLDER"));
		connectionProperties.setProperty("appName", getProperty(properties, "SqlServer.appName", "Example Vendor Inc."));
		connectionProperties.setProperty("progName", getProperty(properties, "SqlServer.progName", "Deep Security Manager"));
		// Stored as a string; performParameterChange later compares it with the database's actual
		// setting.
		connectionProperties.setProperty("useReadCommittedSnapshot", getProperty(properties, "SqlServer.useReadCommittedSnapshot", "true"));

		// Pass every "database.SqlServer.*" property except the server through to the driver.
		@SuppressWarnings("unchecked")
		Enumeration<String> e = (Enumeration<String>)(Enumeration<?>)properties.propertyNames();
		// Copies driver settings: "database.SqlServer.user" becomes connection property "user",
		// and it overwrites any default set above.
		while (e.hasMoreElements()) {
			Object propKey = e.nextElement();
			// Keys that are not Strings are skipped; the generic cast above is not checked at
			// runtime.
			if (!(propKey instanceof String)) continue;
			String propertyName = (String)propKey;
			// The prefix match is case-sensitive.
			if (!propertyName.startsWith("database.SqlServer.")) continue;
			String pName = propertyName.substring("database.SqlServer.".length());
			// "server" is skipped ignoring case, so the host stays under "SqlServer.server" and is
			// never sent as a plain driver property.
			if ("server".equalsIgnoreCase(pName)) continue;
			// Takes the value from the source properties under its full prefixed key.
			connectionProperties.setProperty(pName, properties.getProperty(propertyName));
		}

		// A lobBuffer from configuration wins; the 131072-byte default is used only when none was
		// passed through.
		if (!connectionProperties.containsKey("lobBuffer")) {
			// Amount of memory (in bytes) reserved for buffering LOB data: 128KB
			connectionProperties.setProperty("lobBuffer", "131072");
		}

		// Read from a separate prefix, so it never lands in the driver properties.
		String useDefaultCollationProperty = properties.getProperty("database.SqlServerInstance.useDefaultCollation");
		// Boolean.valueOf is true only for "true", ignoring case; the flag can only be switched on
		// here and stays on.
		if(null != useDefaultCollationProperty && Boolean.valueOf(useDefaultCollationProperty))
			useDefaultCollation = true;
	}

	public static final String DEFAULT_PORT = "1433";

	@Override
	public void setLockTimeout(Connection connection) throws SQLException {
		// lockTimeoutMilliseconds is inherited; zero or a negative value leaves the session's lock
		// timeout untouched.
		if (lockTimeoutMilliseconds > 0) {
			try (Statement p = connection.createStatement()) {
				// SET LOCK_TIMEOUT takes milliseconds and applies to the whole session on this
				// connection.
				p.execute("SET LOCK_TIMEOUT "+lockTimeoutMilliseconds);
			}
		}
	}

	@Override
	public void clearLockTimeout(Connection connection) throws SQLException {
		// Only resets when setLockTimeout would have set something, so the two calls stay
		// symmetric.
		if (lockTimeoutMilliseconds > 0) {
			try (Statement p = connection.createStatement()) {
				// -1 is the T-SQL value for waiting on locks without limit.
				p.execute("SET LOCK_TIMEOUT -1");
			}
		}
	}

	/**
	 * Does this column have a size?
	 */
	@Override
	public boolean sqlColumnRequiresSize(SchemaColumn<?> column) {
		// Matches getColumnType: only types that render with a size in parentheses return true.
		switch (column.getType()) {
			case VARCHAR: {
				// VARCHAR above 4000 becomes NTEXT, which has no size; for example, 5000 returns
				// false.
				return column.getSize(this) <= getMaxSqlVarchar();
			}
			case VARBINARY: {
				// VARBINARY above 8000 becomes IMAGE, which has no size.
				return column.getSize(this) <= getMaxSqlVarbinary();
			}
			// NCHAR always carries a size.
			case CHAR: return true;
		}
		// All other types, including DECIMAL, return false; precision and scale are checked
		// separately.
		return false;
	}

	@Override
	public boolean sqlColumnsEquals(SchemaColumn<?> left, SchemaColumn<?> right) {
		// Same object means equal, with no further checks.
		if (left == right) return true; // Quick out for same object

		// EqualsBuilder collects the comparisons; isEquals stays false once any appended pair
		// differs.
		EqualsBuilder eb = new EqualsBuilder();
		// Names are compared upper-cased after getDatabaseIdentifier. Uniqueness is reduced to a
		// yes or no, so UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN counts as not unique on both
		// sides.
		eb
				.append(getDatabaseIdentifier(left.getName()).toUpperCase(), getDatabaseIdentifier(right.getName()).toUpperCase()) // Ignore case on column names.
				.append(left.isAutoIncrement(), right.isAutoIncrement())
				.append(left.isPrimaryKey(), right.isPrimaryKey())
				.append(left.isAllowNull(), right.isAllowNull())
				.append(
						SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(left.getUniqueType())
								|| SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(left.getUniqueType()),
						SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(right.getUniqueType())
								|| SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(right.getUniqueType())
				);

		// First check its basic type (CLOB and LONGVARCHAR are treated as equal)
		if (!(
				(Types.CLOB.equals(left.getType()) && Types.LONGVARCHAR.equals(right.getType()))
						|| (Types.LONGVARCHAR.equals(left.getType()) && Types.CLOB.equals(right.getType()))
		)) {
			// Type is compared unless one side is CLOB and the other LONGVARCHAR, since both
			// render as NTEXT.
			eb.append(left.getType(), right.getType());
		}
		// Then check its size if necessary
		if (eb.isEquals() && sqlColumnRequiresSize(left)) eb.append(left.getSize(this), right.getSize(this));
		// Then check its precision/scale if necessary
		if (eb.isEquals() && sqlColumnRequiresPrecisionAndScale(left)) eb.append(left
				.getPrecision(), right.getPrecision()).append(left.getScale(), right.getScale());
		// Size and precision are compared only when everything before matched and the left column
		// needs them. For example, left VARCHAR(100) and right VARCHAR(200) are unequal, while two
		// NTEXT-sized VARCHARs are not size-compared.
		return eb.isEquals();
	}

	@Override
	public boolean isReservedWord(String identifier) {
		// The identifier is upper-cased, so "select" and "Select" both match "SELECT".
		return RESERVED_WORDS != null && RESERVED_WORDS.contains(identifier.toUpperCase());
	}

	@Override
	public String getForUpdateFromTableHint(boolean fullTableLock) {
		// A full-table lock uses TABLOCKX (exclusive table lock); otherwise UPDLOCK takes update
		// locks on the rows read.
		if (fullTableLock) {
			return " WITH (TABLOCKX)";
		}
		// Both hints start with a space so they can follow the table name directly.
		return " WITH (UPDLOCK)";
	}

	@Override
	public String getForUpdateSuffix() {
		// Locking is expressed through the table hint, so no suffix goes at the end of the query.
		return "";
	}

	@Override
	public boolean isTransientException(SQLException e) {
		// 1205: chosen as deadlock victim
		if (e.getErrorCode() == 1205) {
			return true;
		}
		// Error 1205 is the deadlock-victim code; every other exception is judged by the inherited
		// rule.
		return super.isTransientException(e);
	}

	@Override
	public boolean isIntegrityConstraintViolationException(SQLException e) {
		// Checks for null and matches SQLState 23000 alone, which covers the foreign-key and
		// unique violations tested separately below.
		return e != null && "23000".equals(e.getSQLState());
	}

	@Override
	public boolean isTimeoutException(SQLException e) {
		// Either the JDBC timeout subclass or SQLState HYT00 counts; HYT00 is matched ignoring
		// case.
		if (e instanceof SQLTimeoutException) {
			return true;
		}
		if ("HYT00".equalsIgnoreCase(e.getSQLState())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSyntaxErrorException(SQLException e) {
		// Relies only on SQLState S0001; no error code is checked.
		return "S0001".equals(e.getSQLState());
	}

	@Override
	public boolean automaticIndexCreationForForeignKeys() {
		// SQL Server does not index foreign-key columns by itself, which is why a foreign-key drop
		// also drops the unrecognized index found on that column.
		return false;
	}

	@Override
	public boolean hasClusteredIndexSupport() {
		return true;
	}

	@Override
	public String modifyTableNameToTemporary(String tableName) {
		// A leading '#' makes a local temporary table in tempdb, visible only to the session that
		// creates it.
		return "#" + tableName;
	}

	@Override
	public String[] createTableStatementsForTemporaryTable(TemporaryTable temporaryTable) {
		// The table name is expected to carry the '#' prefix already.
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE ");
		query.append(temporaryTable.getTableName());
		// Column definitions come from the inherited builder; no indexes or constraints are added
		// here.
		query.append(columnDefinitionsForSchemaTable(temporaryTable));
		return new String[]{query.toString()};
	}

	@Override
	public String[] cleanupStatementsForTable(String tableName) {
		// Empties the table and leaves it in place for reuse within the session.
		return new String[]{"TRUNCATE TABLE " + tableName};
	}

	@Override
	public boolean canCheckForTemporaryTableExistence() {
		return true;
	}

	@Override
	public boolean temporaryTableExists(SchemaTable table, IDBSession session) throws SQLException {
		// The table name is looked up in tempdb, where '#' tables live; OBJECT_ID returns NULL
		// when it does not exist.
		try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, "SELECT OBJECT_ID('tempdb.." + table.getTableName() + "')")) {
			try (ResultSet rs = p.executeQuery()) {
				if (rs != null && rs.next()) {
					// A non-null object id means the table exists.
					return null != rs.getObject(1);
				}
			}
		}
		// Reached when the query returns no row.
		return false;
	}

	@Override
	public boolean isTableDoesNotExistException(SQLException e) {
		// Both SQLState S0002 and error 208 must match.
		return "S0002".equals(e.getSQLState()) && e.getErrorCode() == 208;
	}

	@Override
	public boolean hasCreateTenantDatabaseSupport() {
		return true;
	}

	@Override
	protected void onCreateTenantDatabase(Persistence1Interface persistence1, Connection connection, ITenantInfo itenantInfo, String[] additionalStatements) throws SQLException {
		// The database name comes from the tenant's "database.name" property.
		String databaseName = itenantInfo.getProperties().getProperty("database.name");
		try (Statement createStatement = connection.createStatement()) {
			// Inside the double-quoted identifier, embedded quotes are doubled, so my"db becomes
			// "my""db".
			createStatement.execute("CREATE DATABASE \"" + StringUtils.replace(databaseName, "\"", "\"\"") + "\"");
		}
		// Each additional statement runs in its own Statement, in array order, after the database
		// exists.
		if (additionalStatements != null) {
			// "?" in each additional statement is replaced with the database name
			for (String additionalStatementString : additionalStatements) {
				try (Statement additionalStatement = connection.createStatement()) {
					// Every '?' is replaced with the raw, unquoted database name; this is a regex
					// replace, not a bound parameter.
					additionalStatement.execute(additionalStatementString.replaceAll("\\?", databaseName));
				}
			}
		}
	}

	@Override
	public boolean hasDeleteTenantDatabaseSupport() {
		return true;
	}

	@Override
	protected void onDeleteTenantDatabase(Connection connection, ITenantInfo itenantInfo) throws SQLException {
		// Uses the same "database.name" property that onCreateTenantDatabase used.
		String databaseName = itenantInfo.getProperties().getProperty("database.name");
		// Double quotes are doubled for the identifier form used in ALTER and DROP.
		String quotedDatabaseName = StringUtils.replace(databaseName, "\"", "\"\"");
		// SINGLE_USER WITH ROLLBACK IMMEDIATE disconnects other sessions and rolls back their
		// work; DROP DATABASE cannot succeed while the database is in use.
		String sqlDropAllConnectionScript = "ALTER DATABASE \"" + quotedDatabaseName + "\" SET SINGLE_USER WITH ROLLBACK IMMEDIATE ";
		// The existence test uses an N'' literal with single quotes doubled, so the drop is
		// skipped when the database is already gone.
		String sqlDropDatabaseScript = "IF EXISTS (SELECT * FROM master..sysdatabases WHERE name = N'" + StringUtils.replace(databaseName, "'", "''")
				+ "') DROP DATABASE \"" + quotedDatabaseName + "\"";
		Statement dropConnectionsStatement = null;
		Statement dropStatement = null;
		// The disconnect runs before the drop, each with its own Statement.
		try {
			dropConnectionsStatement = connection.createStatement();
			// If this step fails, the exception propagates and the drop is not attempted.
			dropConnectionsStatement.execute(sqlDropAllConnectionScript);
			dropConnectionsStatement.close();
			dropStatement = connection.createStatement();
			// The database is dropped only once other connections have been forced off.
			dropStatement.execute(sqlDropDatabaseScript);
			dropStatement.close();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			// Statements left open by an exception are closed here; the ones closed in the try are
			// skipped.
			if (dropConnectionsStatement != null && !dropConnectionsStatement.isClosed()) {
				dropConnectionsStatement.close();
			}
			if (dropStatement != null && !dropStatement.isClosed()) {
				dropStatement.close();
			}
		}
	}

	@Override
	public boolean hasSizeReportingSupport() {
		return true;
	}

	@Override
	public UsageInfo reportDatabaseUsage(Class<? extends PersistentObject<?>>[] persistentObjectTables, IContext context) throws UnsupportedOperationException, SQLException {
		// Filled in two phases that each use their own connection: database totals first, then
		// per-table figures.
		UsageInfo usageInfo = new UsageInfo();
		// Closed through context.close in the finally block below.
		ITNConnection connection = context.beginConnection();
		ResultSet rs = null;
		CallableStatement cs = null;
		try {
			// sp_spaceused with no argument reports the current database; column 1 holds its name
			// and column 2 its size.
			String sql = "{call sp_spaceused}";
			cs = connection.getConnection().prepareCall(sql);
			// Applies the inherited statement defaults before running.
			setStatementDefaults(cs);
			rs = cs.executeQuery();
			// Each row overwrites the name and size, so the last row read is the one kept.
			while (rs.next()) {
				usageInfo = parseUsageInfo(usageInfo, rs);
			}
			// The host is looked up on the same connection's persistence instance.
			usageInfo.setDatabaseHost(connection.getPersistenceInstance().getDatabaseHost(context.getTenantInfo()));
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if (cs != null) {
				try {
					cs.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			// Released even if the first phase fails, in which case the exception still
			// propagates.
			context.close(connection);
			connection = null;
		}
		// Cleared so the second finally block does not close the first result set again.
		rs = null;
		// With a null table list, only database totals are reported and the table usage list is
		// never set.
		if (persistentObjectTables != null) {
			try {
				// A fresh connection, since the first one was already given back.
				connection = context.beginConnection();
				// Same procedure called with a table name; it returns that table's name, row count
				// and reserved size.
				String sql = "{call sp_spaceused(?)}";
				cs = connection.getConnection().prepareCall(sql);
				setStatementDefaults(cs);
				// The list is attached only after every table succeeds; an instantiation failure
				// leaves the usage info without table figures.
				List<TableUsageInfo> tableUsages = new ArrayList<TableUsageInfo>();
				for (int t = 0; t < persistentObjectTables.length; t++) {
					// Each class needs a public no-argument constructor; it is instantiated only
					// to read its schema table name.
					PersistentObject<?> po = persistentObjectTables[t].newInstance();
					cs.setString(1, po.getSchemaTable().getTableName());
					// The prepared call is reused for every table, with only the parameter
					// changing.
					rs = cs.executeQuery();
					while (rs.next()) {
						TableUsageInfo ui = parseTableUsageInfo(rs);
						tableUsages.add(ui);
					}
					// Closed and cleared each round, so the finally block only closes a result set
					// left open by an exception.
					rs.close();
					rs = null;
				}
				// Set once, after all tables have been measured.
				usageInfo.setTableUsageInfo(tableUsages);
			} catch (IllegalAccessException | InstantiationException e) {
				// Reflection failures are logged, not thrown, so the database totals are still
				// returned.
				log.error("Could not instantiate persistent object", e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						log.error(e);
					}
				}
				if (cs != null) {
					try {
						cs.close();
					} catch (SQLException e) {
						log.error(e);
					}
				}
				// The second connection is released on every path.
				context.close(connection);
				connection = null;
			}
		}
		// Holds at least the database totals when the first phase succeeded.
		return usageInfo;
	}

	@Override
	public boolean isOutOfSpaceException(SQLException ex) {
		// Only the error code is used; SQLState is not consulted.
		int errorCode = ex.getErrorCode();
		// Exactly these two codes, 1105 and 1101, count as out of space.
		return errorCode == 1105 || errorCode == 1101;
	}

	/**
	 * Column 1 is the database name and column 2 the size text, which is trimmed before parsing.
	 */
	static UsageInfo parseUsageInfo(UsageInfo ui, ResultSet rs) throws SQLException {
		ui.setDatabaseName(rs.getString(1));
		// An unparseable size is stored as -1 (see parseSize).
		ui.setDatabaseSize(parseSize(rs.getString(2).trim()));
		return ui;
	}

	/**
	 * Builds one table entry from a single sp_spaceused row.
	 */
	static TableUsageInfo parseTableUsageInfo(ResultSet rs) throws SQLException {
		TableUsageInfo ui = new TableUsageInfo();
		ui.setTableName(rs.getString(1));
		// Unlike sizes, a bad row count is not caught here and throws NumberFormatException.
		ui.setRowCount(Integer.parseInt(rs.getString(2).trim()));
		// Column 3 is the reserved size, which becomes the table's size in bytes.
		long reservedSize = parseSize(rs.getString(3));
		ui.setSizeInBytes(reservedSize);
		return ui;
	}

	// Time of the last size parse warning, used to limit how often it is logged.
	private static long lastParseWarning = 0L;
	/**
	 * At most one parse warning per 60000 ms, that is, one per minute.
	 */
	private static final long TIME_BETWEEN_WARNINGS = 60000L;

	/**
	 * Parses a size as reported by sp_spaceused (e.g. "1234 KB") into bytes, or -1 if it cannot be parsed.
	 */
	private static long parseSize(String sizeString) {
		// Starts as 1 for values with no unit suffix, which are treated as bytes.
		long multiplier = 1L;
		String sizePart;
		// Each suffix needs a leading space; "1234 KB" becomes 1234 × 1024 = 1263616.
		if (sizeString.endsWith(" KB")) {
			sizePart = sizeString.substring(0, sizeString.length() - 3).trim();
			multiplier = 1024L;
		} else if (sizeString.endsWith(" MB")) {
			sizePart = sizeString.substring(0, sizeString.length() - 3).trim();
			multiplier = 1048576L;
		} else if (sizeString.endsWith(" GB")) {
			sizePart = sizeString.substring(0, sizeString.length() - 3).trim();
			multiplier = 1073741824L;
		} else if (sizeString.endsWith(" TB")) {
			sizePart = sizeString.substring(0, sizeString.length() - 3).trim();
			multiplier = 1099511627776L;
		} else {
			// No recognized suffix: the whole string is parsed as a number of bytes.
			sizePart = sizeString;
		}
		// Parsing goes through double so decimal sizes are accepted.
		try {
			double sizeD = Double.parseDouble(sizePart);
			// The cast applies to the floored value before the multiplication, so fractions are
			// dropped first: "12.75 MB" gives 12 × 1048576 = 12582912.
			return (long) Math.floor(sizeD) * multiplier;
		} catch (NumberFormatException e) {
			long now = System.currentTimeMillis();
			// Warnings are spaced by the shared static timestamp, so repeated bad values do not
			// flood the log.
			if (now - lastParseWarning > TIME_BETWEEN_WARNINGS) {
				log.warn("Unable to parse database size string '" + sizeString + "'. Database usage cannot be calculated.");
				lastParseWarning = now;
			}
			// -1 marks an unknown size to callers.
			return -1L;
		}
	}

	@Override
	public String getConnectionPoolKey(String databaseName, Properties connectionProperties) {
		// Only the master database is keyed by server, so master connections to different servers
		// get separate pools.
		if (databaseName.equals("master")) {
			String serverName = connectionProperties.getProperty("SqlServer.server");
			// For example "master_" followed by the absolute hash of the server string; a
			// different server normally yields a different key.
			return databaseName + "_" + Math.abs(serverName.hashCode());
		}
		// Every other database shares one pool key per name, whatever the server.
		return databaseName;
	}

	@Override
	public String getDatabaseHostKey() {
		// Same key that setDefaultConnectionProperties uses to store the host.
		return "SqlServer.server";
	}

	private String quoteDatabaseName(String dbName) {
		// Brackets the name and doubles any ']', so a]b becomes [a]]b].
		return new StringBuilder(dbName.length() + 2).append(getQuoteCharacter(true)).append(dbName.replace("]", "]]"))
				.append(getQuoteCharacter(false)).toString();
	}

	/**
	 * Switches READ_COMMITTED_SNAPSHOT on the tenant's database.
	 */
	private void setDBReadCommittedSnapshot(boolean enable, ITenantInfo tenantInfo, Persistence1Interface persistence1) throws SQLException {
		// The name is bracket-quoted because ALTER DATABASE cannot take it as a bound parameter.
		String databaseName = quoteDatabaseName(persistence1.getDatabaseName(tenantInfo));
		String enableSnapshot = enable ? "ON" : "OFF";
		StringBuilder query = new StringBuilder(256);
		// WITH ROLLBACK IMMEDIATE rolls back other sessions' open transactions so the option can
		// be changed.
		query.append("ALTER DATABASE " + databaseName + " SET READ_COMMITTED_SNAPSHOT " + enableSnapshot + " WITH ROLLBACK IMMEDIATE;");
		String queryText = query.toString();
		// Connection and statement are both closed by try-with-resources after the single execute.
		try (Connection connection = persistence1.getConnection(tenantInfo);
			 PreparedStatement p = persistence1.getPreparedStatement(connection, queryText, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null)) {
			p.execute();
		}
	}

	/**
	 * Reads the current option from sys.databases for the tenant's database.
	 */
	private boolean getDBReadCommittedSnapshot(ITenantInfo tenantInfo, Persistence1Interface persistence1) throws SQLException {
		String databaseName = persistence1.getDatabaseName(tenantInfo);
		// The name is bound as a parameter here, unlike the ALTER above.
		String query = "SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = ?;";
		try (Connection connection = persistence1.getConnection(tenantInfo);
			 PreparedStatement p = connection.prepareStatement(query)) {
			p.setString(1, databaseName);
			try (ResultSet rs = p.executeQuery()) {
				if (rs != null && rs.next()) {
					// The column value is turned into a string and parsed as a boolean.
					return Boolean.parseBoolean(rs.getObject(1).toString());
				}
				// No matching database row counts as disabled.
				return false;
			}
		}
	}

	@Override
	public void performParameterChange(IContext context, Persistence1Interface persistence1) {
		// Compares the configured useReadCommittedSnapshot value with the live database and
		// switches it only when they differ.
		try {
			ITenantInfo tenantInfo = context.getTenantInfo();
			// This value comes from the tenant's database properties, where
			// setDefaultConnectionProperties puts a "true" default.
			String property = persistence1.getDBProperties(tenantInfo).getProperty("useReadCommittedSnapshot");
			// An empty value means no change is requested.
			if (!property.isEmpty()) {
				boolean useDBReadCommittedSnapshot = Boolean.parseBoolean(property);
				// Checking first avoids the ALTER, and its rollback of other sessions, when
				// nothing would change.
				if (useDBReadCommittedSnapshot != getDBReadCommittedSnapshot(tenantInfo, persistence1)) {
					setDBReadCommittedSnapshot(useDBReadCommittedSnapshot, tenantInfo, persistence1);
				}
			}
		} catch (Exception e) {
			// Every failure is logged with the command to re-apply the change and is never
			// rethrown to the caller.
			log.error("Unable to apply parameter changes to tenant database for tenant " + context.getTenantInfo().toString()
					+ ". Should use \"dsm_c -action applyDatabaseParameterChange\" command to re-apply database property changes", e);
		}
	}

	@Override
	public String fixCaseForMetadataQuery(String inputName) {
		// Names are passed through unchanged for metadata lookups.
		return inputName;
	}

	@Override
	public void limitQuery(StringBuilder query, int limit) {
		// TOP must follow SELECT, or DISTINCT when present; only the first occurrence is used, and
		// the match is case-sensitive.
		String insertAfterString = "SELECT";
		// Looks for " DISTINCT " with spaces, so DISTINCT must stand as a separate word.
		if (query.toString().contains(" DISTINCT ")) {
			insertAfterString = "DISTINCT";
		}
		// "SELECT DISTINCT a FROM t" with limit 10 becomes "SELECT DISTINCT TOP(10) a FROM t".
		query.insert(query.indexOf(insertAfterString) + insertAfterString.length(), " TOP(" + limit + ")");
	}

	/**
	 * Needs both signs: the version text mentions azure, and a query on a catalog view must
	 * succeed.
	 */
	public boolean isAzure(ITNConnection con) {
		boolean isAzure = false;
		String azureQuery = "SELECT COUNT(*) FROM sys.database_event_sessions;";
		// The version text is lower-cased, so any casing of "Azure" matches; an empty version from
		// a failed lookup returns false.
		if (getVersion(con).toLowerCase().contains("azure")) {
			// The statement is closed by try-with-resources; only success or failure matters, not
			// the count.
			try (Statement s = con.getConnection().createStatement()) {
				// If this query fails, the error is logged and the result stays false.
				s.execute(azureQuery);
				isAzure = true;
			} catch (SQLException e) {
				log.error("Failed to validate that the database was in Azure.", e);
			}
		}
		// false whenever either check fails.
		return isAzure;
	}

	/**
	 * Returns "" on failure, so callers can lower-case it safely.
	 */
	public String getVersion(ITNConnection con) {
		String version = "";
		String versionQuery = "SELECT @@VERSION;";
		try (Statement s = con.getConnection().createStatement();
			 ResultSet rs = s.executeQuery(versionQuery)) {
			// Only the first row is read.
			rs.next();
			version = rs.getString(1);
		} catch (SQLException e) {
			// Logged as a warning; callers get an empty string.
			log.warn("Failed to validate database version.", e);
		}
		return version;
	}

	/**
	 * Returns "" when the server property cannot be read.
	 */
	public String getDatabaseServerCollation(ITNConnection con) {
		String collationQuery = "SELECT CONVERT(varchar(255), SERVERPROPERTY('Collation'));";
		String collation = "";
		try (Statement s = con.getConnection().createStatement();
			 ResultSet rs = s.executeQuery(collationQuery)) {
			// Only the first row is read.
			rs.next();
			collation = rs.getString(1);
		} catch (SQLException e) {
			log.warn("Failed to get database server collation.", e);
		}
		return collation;
	}

	/**
	 * SQL Server staged / saved data migration to be used within "dba" scripts.
	 *
	 * The script expects the variable altercolumnspec to be declared before it: a string with
	 * entries separated by the '|' delimiter, each of form "tablename.columnname:datatype[:null]"
	 * (the ":null" tag is optional and makes the altered column nullable).
	 * On Azure the server collation is applied to the name columns of the helper tables.
	 */
	public String getSlowBigIntMigrationScript(IContext context) {
		// Stays "" unless the server is detected as Azure, so name columns in the script's helper
		// tables normally use the database's default collation.
		String collation = "";
		// With no context there is no connection, and the script is produced without a collation
		// clause.
		if(context!=null) {
			// The connection is used only for detection and closed before the script is built.
			try (ITNConnection con = context.beginConnection()) {
				// Only on Azure are helper-table name columns given the server collation
				// explicitly, so they compare cleanly against catalog names.
				if(isAzure(con)) {
					collation = getDatabaseServerCollation(con);
					// An empty collation from a failed lookup leaves the clause out.
					if(!StringUtils.isEmpty(collation)) {
						collation = " COLLATE " + collation;
					}
				}
			} catch (SQLException e) {
				log.error("Failed to retrieve database server collation.", e);
			}
		}
		// Script steps: split @altercolumnspec into @upgrade_spec; copy back leftover
		// "_dsmupgradetemp" tables from an earlier failed run; collect primary keys, referencing
		// foreign keys and non-key indexes of the listed columns; widen the set of columns to
		// alter to include referencing foreign-key columns; drop foreign keys, unique constraints,
		// indexes and primary keys; except for the two edition IDs checked, copy each table to
		// "_dsmupgradetemp" and truncate it; alter the columns; copy rows back with identity
		// insert and reseed; recreate keys, cascades, unique constraints and indexes.
		return "\n"
				+ "print '1. Define table to store parsed @altercolumnspec: ' + @altercolumnspec;\n"
				+ "declare @upgrade_spec table (\n"
				+ "\tpk_table_name nvarchar(255)" + collation + "\n"
				+ "\t, pk_column_name nvarchar(255)" + collation + "\n"
				+ "\t, pk_datatype nvarchar(255)\n"
				+ "\t, nullable nvarchar(3)\n"
				+ ");\n"
				+ "\n"
				+ "declare @altercolumnentry nvarchar(512);\n"
				+ "declare @altercolumnspecidx int = len(@altercolumnspec);\n"
				+ "while (@altercolumnspecidx > 0    )\n"
				+ "begin\n"
				+ "\tset @altercolumnspecidx = charindex('|', @altercolumnspec);\n"
				+ "\tif (@altercolumnspecidx = 0)\n"
				+ "\tbegin\n"
				+ "\t\tset @altercolumnentry = @altercolumnspec;\n"
				+ "\t\tset @altercolumnspec = '';\n"
				+ "\tend\n"
				+ "\telse\n"
				+ "\tbegin\n"
				+ "\t\tset @altercolumnentry = substring(@altercolumnspec,1,@altercolumnspecidx-1);\n"
				+ "\t\tset @altercolumnspec = substring(@altercolumnspec,@altercolumnspecidx+1,len(@altercolumnspec)-@altercolumnspecidx);\n"
				+ "\tend\n"
				+ "\tprint 'current entry: ' + @altercolumnentry;\n"
				+ "\tprint 'remainder: ' + @altercolumnspec;\n"
				+ "\tdeclare @tableEndPos int = charindex('.', @altercolumnentry);\n"
				+ "\tdeclare @columnEndPos int = charindex(':', @altercolumnentry);\n"
				+ "\tprint '@tableEndPos: ' + cast(@tableEndPos as nvarchar(255));\n"
				+ "\tprint '@columnEndPos: ' + cast(@columnEndPos as nvarchar(255));\n"
				+ "\tdeclare @altercolumnentry_tableName nvarchar(127) = substring(@altercolumnentry,1,@tableEndPos-1);\n"
				+ "\tdeclare @altercolumnentry_columnName nvarchar(127) = substring(@altercolumnentry,@tableEndPos+1,@columnEndPos-@tableEndPos-1);\n"
				+ "\tdeclare @altercolumnentry_datatype nvarchar(127) = substring(@altercolumnentry,@columnEndPos+1,len(@altercolumnentry)-@columnEndPos);\n"
				+ "\tdeclare @altercolumnentry_nullable nvarchar(3) = 'NO';\n"
				+ "\tif (substring(@altercolumnentry_datatype,len(@altercolumnentry_datatype)-4, 5) = ':null')\n"
				+ "\tbegin\n"
				+ "\t\tset @altercolumnentry_nullable = 'YES';\n"
				+ "\t\tset @altercolumnentry_datatype = substring(@altercolumnentry_datatype,1, len(@altercolumnentry_datatype)-5);\n"
				+ "\tend\n"
				+ "\tprint 'adding record: ' + @altercolumnentry_tableName + ', ' + @altercolumnentry_columnName + ', ' + @altercolumnentry_datatype + ', ' + @altercolumnentry_nullable;\n"
				+ "\tinsert into @upgrade_spec(pk_table_name, pk_column_name, pk_datatype, nullable)\n"
				+ "\tvalues(@altercolumnentry_tableName,@altercolumnentry_columnName,@altercolumnentry_datatype, @altercolumnentry_nullable);\n"
				+ "end\n"
				+ "\n"
				+ "declare @dbname nvarchar(255);\n"
				+ "declare @dbid nvarchar(255);\n"
				+ "declare @schemaname nvarchar(255);\n"
				+ "declare @schemaid nvarchar(255);\n"
				+ "declare @editionID nvarchar(255);\n"
				+ "declare cur_dbinfo cursor for select db_name(), db_id(), schema_name(), schema_id(), cast(serverproperty('EditionID') as nvarchar(255));\n"
				+ "open cur_dbinfo;\n"
				+ "fetch next from cur_dbinfo into @dbname, @dbid, @schemaname, @schemaid, @editionID;\n"
				+ "close cur_dbinfo;\n"
				+ "deallocate cur_dbinfo;\n"
				+ "\n"
				+ "declare @recovery_model nvarchar(255);\n"
				+ "declare cur_recovery_model cursor for select recovery_model_desc from sys.databases where name = @dbname;\n"
				+ "open cur_recovery_model;\n"
				+ "fetch next from cur_recovery_model into @recovery_model;\n"
				+ "close cur_recovery_model;\n"
				+ "deallocate cur_recovery_model;\n"
				+ "print '2. Determined DB info: ' + ', @dbname: ' + @dbname + ', @dbid: ' + @dbid + ', @schemaname: ' + @schemaname + ', @schemaid: ' + @schemaid + ', @recovery_model: ' + @recovery_model;\n"
				+ "\n"
				+ "declare @identity_on nvarchar(1024);\n"
				+ "declare @identity_off nvarchar(1024);\n"
				+ "\n"
				+ "print '3. restoring lingering temporary tables existing in case of a previously failed upgrade attempt'\n"
				+ "-- this is not necessary if it's express edition, like steps 11 and 13 below, but letting things fall through just in case.\n"
				+ "declare @restore_temp_table_name nvarchar(2000);\n"
				+ "declare @restore_prev_temp_table_name nvarchar(2000)='';\n"
				+ "declare @restore_src_prev_table_name nvarchar(2000);\n"
				+ "declare @restore_temp_column_name nvarchar(4000);\n"
				+ "declare @restore_temp_columns_str nvarchar(4000) = '';\n"
				+ "declare cur_temptables cursor for select table_name, column_name from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME like '%_dsmupgradetemp';\n"
				+ "declare @restore_temp_row_number bigint;\n"
				+ "--\n"
				+ "open cur_temptables;\n"
				+ "fetch next from cur_temptables into @restore_temp_table_name, @restore_temp_column_name;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @restore_src_table_name nvarchar(2000) = substring(@restore_temp_table_name, 1, len(@restore_temp_table_name)-15) ;\n"
				+ "\tif (@restore_prev_temp_table_name = '')\n"
				+ "\tbegin\n"
				+ "\t\tset @restore_prev_temp_table_name = @restore_temp_table_name;\n"
				+ "\tend\n"
				+ "\telse if (@restore_temp_table_name <> @restore_prev_temp_table_name)\n"
				+ "\tbegin\n"
				+ "\t\tset @restore_src_prev_table_name = substring(@restore_prev_temp_table_name, 1, len(@restore_prev_temp_table_name)-15) ;\n"
				+ "\t\tset @identity_on  = '';\n"
				+ "\t\tset @identity_off = '';\n"
				+ "\t\tif objectproperty(object_id(@restore_src_prev_table_name), 'TableHasIdentity') = 1\n"
				+ "\t\tbegin\n"
				+ "\t\t\tset @identity_on  =  'set identity_insert ' + @restore_src_prev_table_name + ' on;  ';\n"
				+ "\t\t\tset @identity_off = ' set identity_insert ' + @restore_src_prev_table_name + ' off; '\n"
				+ "\t\t\t\t                + ' dbcc checkident  (' + @restore_src_prev_table_name + ',reseed); ';\n"
				+ "\t\tend\n"
				+ "\t\tprint @identity_on;\n"
				+ "\t\tprint 'insert into ' + @restore_src_prev_table_name + ' (' + @restore_temp_columns_str + ') select ' + @restore_temp_columns_str + ' from ' + @restore_prev_temp_table_name;\n"
				+ "\t\tprint @identity_off;\n"
				+ "\t\texec( @identity_on\n"
				+ "\t\t\t+ ' insert into ' + @restore_src_prev_table_name + ' (' + @restore_temp_columns_str + ') select ' + @restore_temp_columns_str + ' from ' + @restore_prev_temp_table_name\n"
				+ "\t\t\t+   @identity_off );\n"
				+ "\t\tprint 'drop table ' + @restore_prev_temp_table_name + '; ';\n"
				+ "\t\texec( 'drop table ' + @restore_prev_temp_table_name + '; ');\n"
				+ "\t\tset @restore_temp_columns_str = '';\n"
				+ "\t\tset @restore_prev_temp_table_name = @restore_temp_table_name;\n"
				+ "\tend\n"
				+ "\tif (@restore_temp_columns_str <> '' )\n"
				+ "\tbegin\n"
				+ "\t\tset @restore_temp_columns_str = @restore_temp_columns_str + ',';\n"
				+ "\tend\n"
				+ "\tset @restore_temp_columns_str = @restore_temp_columns_str + '[' + @restore_temp_column_name + ']';\n"
				+ "\n"
				+ "\tfetch next from cur_temptables into @restore_temp_table_name, @restore_temp_column_name;\n"
				+ "end\n"
				+ "close cur_temptables;\n"
				+ "deallocate cur_temptables;\n"
				+ "\n"
				+ "if (@restore_prev_temp_table_name <> '')\n"
				+ "begin\n"
				+ "\tset @restore_src_prev_table_name = substring(@restore_prev_temp_table_name, 1, len(@restore_prev_temp_table_name)-15) ;\n"
				+ "\tset @identity_on  = '';\n"
				+ "\tset @identity_off = '';\n"
				+ "\tif objectproperty(object_id(@restore_src_prev_table_name), 'TableHasIdentity') = 1\n"
				+ "\tbegin\n"
				+ "\t\tset @identity_on  =  'set identity_insert ' + @restore_src_prev_table_name + ' on;  ';\n"
				+ "\t\tset @identity_off = ' set identity_insert ' + @restore_src_prev_table_name + ' off; '\n"
				+ "\t\t\t                + ' dbcc checkident  (' + @restore_src_prev_table_name + ',reseed); ';\n"
				+ "\tend\n"
				+ "\tprint @identity_on\n"
				+ "\tprint 'insert into ' + @restore_src_prev_table_name + ' (' + @restore_temp_columns_str + ') select ' + @restore_temp_columns_str + ' from ' + @restore_prev_temp_table_name;\n"
				+ "\tprint @identity_off\n"
				+ "\texec( @identity_on\n"
				+ "\t\t+ ' insert into ' + @restore_src_prev_table_name + ' (' + @restore_temp_columns_str + ') select ' + @restore_temp_columns_str + ' from ' + @restore_prev_temp_table_name\n"
				+ "\t\t+   @identity_off );\n"
				+ "\tprint 'drop table ' + @restore_prev_temp_table_name + '; ';\n"
				+ "\texec( 'drop table ' + @restore_prev_temp_table_name + '; ');\n"
				+ "end\n"
				+ "\n"
				+ "print '4. determine primary keys'\n"
				+ "declare @pk_info table (\n"
				+ "\tpk_name nvarchar(255)" + collation + "\n"
				+ "\t, table_name nvarchar(255)\n"
				+ "\t, column_name nvarchar(255)\n"
				+ "\t, datatype nvarchar(255)\n"
				+ ");\n"
				+ "\n"
				+ "insert into @pk_info (pk_name, table_name, column_name, datatype)\n"
				+ "select distinct a.CONSTRAINT_NAME, a.TABLE_NAME, b.COLUMN_NAME, c.pk_datatype\n"
				+ "from INFORMATION_SCHEMA.TABLE_CONSTRAINTS a, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE b, @upgrade_spec c\n"
				+ "where a.TABLE_CATALOG = b.TABLE_CATALOG and a.TABLE_SCHEMA = b.TABLE_SCHEMA\n"
				+ "and a.TABLE_NAME = b.TABLE_NAME\n"
				+ "and b.TABLE_NAME = c.pk_table_name\n"
				+ "and a.CONSTRAINT_NAME = b.CONSTRAINT_NAME\n"
				+ "and a.CONSTRAINT_TYPE = 'PRIMARY KEY';\n"
				+ "\n"
				+ "declare cur_pk cursor for select pk_name, table_name, column_name, datatype from @pk_info;\n"
				+ "declare @temp_pk_pk_name nvarchar(255);\n"
				+ "declare @temp_pk_table_name nvarchar(255);\n"
				+ "declare @temp_pk_column_name nvarchar(255);\n"
				+ "declare @temp_pk_datatype nvarchar(255);\n"
				+ "\n"
				+ "print '5. determine foreign keys and indexes'\n"
				+ "declare @fk_info table (\n"
				+ "\tfk_name nvarchar(255)\n"
				+ "\t, fk_table_name nvarchar(255)\n"
				+ "\t, fk_column_name nvarchar(255)\n"
				+ "\t, pk_name nvarchar(255)\n"
				+ "\t, pk_table_name nvarchar(255)\n"
				+ "\t, pk_column_name nvarchar(255)\n"
				+ "\t, fk_delete_rule nvarchar(20)\n"
				+ "\t, datatype nvarchar(255));\n"
				+ "\n"
				+ "-- Note that this presumes that there is only one column per primary key (and thus foreign keys as well)\n"
				+ "insert into @fk_info (fk_name, fk_table_name, fk_column_name, pk_table_name, pk_column_name, pk_name, fk_delete_rule, datatype)\n"
				+ "select distinct rc.CONSTRAINT_NAME, fk_tc.TABLE_NAME, fk_ccu.COLUMN_NAME, rc.UNIQUE_CONSTRAINT_NAME\n"
				+ "\t, pk.table_name, pk.column_name, rc.DELETE_RULE, pk.datatype\n"
				+ "from INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc, @pk_info pk\n"
				+ "\t,INFORMATION_SCHEMA.TABLE_CONSTRAINTS fk_tc, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE fk_ccu\n"
				+ "where rc.UNIQUE_CONSTRAINT_NAME = pk.pk_name\n"
				+ "and rc.CONSTRAINT_CATALOG = @dbname and rc.CONSTRAINT_SCHEMA = @schemaname\n"
				+ "and rc.CONSTRAINT_CATALOG = fk_tc.CONSTRAINT_CATALOG and rc.CONSTRAINT_SCHEMA = fk_tc.CONSTRAINT_SCHEMA and rc.CONSTRAINT_NAME = fk_tc.CONSTRAINT_NAME\n"
				+ "and rc.CONSTRAINT_CATALOG = fk_ccu.CONSTRAINT_CATALOG and rc.CONSTRAINT_SCHEMA = fk_ccu.CONSTRAINT_SCHEMA and rc.CONSTRAINT_NAME = fk_ccu.CONSTRAINT_NAME\n"
				+ "and fk_tc.CONSTRAINT_CATALOG = fk_ccu.CONSTRAINT_CATALOG and fk_tc.CONSTRAINT_SCHEMA = fk_ccu.CONSTRAINT_SCHEMA and fk_tc.CONSTRAINT_NAME = fk_ccu.CONSTRAINT_NAME;\n"
				+ "\n"
				+ "declare @nonkey_indexes table (\n"
				+ "\tindex_name nvarchar(255)\n"
				+ "\t, index_table nvarchar(255)\n"
				+ "\t, index_column nvarchar(255)\n"
				+ "\t, is_unique int\n"
				+ "\t, is_unique_constraint int\n"
				+ "\t, is_descending nvarchar(10)\n"
				+ "\t, type_desc nvarchar(255)\n"
				+ "\t);\n"
				+ "insert into @nonkey_indexes\n"
				+ "select ind.name, t.name, col.name, ind.is_unique, ind.is_unique_constraint, case when ic.is_descending_key = 0 then 'ASC' else 'DESC' end, ind.type_desc\n"
				+ "from   sys.indexes ind, sys.index_columns ic, sys.columns col, sys.tables t\n"
				+ "where ind.is_primary_key = 0 and ind.object_id = ic.object_id and ind.index_id = ic.index_id\n"
				+ "and ic.object_id = col.object_id and ic.column_id = col.column_id and ind.object_id = t.object_id\n"
				+ "and t.is_ms_shipped = 0\n"
				+ "and t.name + '|' + col.name in (select pku.pk_table_name + '|' + pku.pk_column_name from @upgrade_spec pku)\n"
				+ "order by t.name, ind.name, ind.index_id, ic.index_column_id;\n"
				+ "\n"
				+ "declare cur_nonkey_indexes cursor for select index_name, index_table, index_column, is_unique, is_unique_constraint, is_descending, type_desc from @nonkey_indexes;\n"
				+ "declare @temp_nonkeyindex_name nvarchar(255);\n"
				+ "declare @temp_nonkeyindex_table nvarchar(255);\n"
				+ "declare @temp_nonkeyindex_column nvarchar(255);\n"
				+ "declare @temp_nonkeyindex_is_unique int;\n"
				+ "declare @temp_nonkeyindex_is_unique_constraint int;\n"
				+ "declare @temp_nonkeyindex_is_descending nvarchar(10);\n"
				+ "declare @temp_nonkey_type_desc nvarchar(255);\n"
				+ "\n"
				+ "print '6. determine all columns to be altered, which should just be what is specified in the original alter_column_spec but include any additionally directly referencing fks in case any were manually specified'\n"
				+ "declare @alter_column_table table (\n"
				+ "\ttable_name nvarchar(255)" + collation + "\n"
				+ "\t, column_name nvarchar(255)\n"
				+ "\t, datatype nvarchar(255)\n"
				+ "\t, nullable nvarchar(3)\n"
				+ ")\n"
				+ ";\n"
				+ "insert into @alter_column_table (table_name, column_name, datatype, nullable)\n"
				+ "select pk_table_name, pk_column_name, pk_datatype, nullable from @upgrade_spec\n"
				+ "union\n"
				+ "select fk_tc.TABLE_NAME, fk_ccu.COLUMN_NAME, upg.pk_datatype, upg.nullable\n"
				+ "from INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc , INFORMATION_SCHEMA.TABLE_CONSTRAINTS fk_tc\n"
				+ ", INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE fk_ccu, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE rcu, @upgrade_spec upg\n"
				+ "where rc.CONSTRAINT_CATALOG = @dbname and rc.CONSTRAINT_SCHEMA = @schemaname\n"
				+ "and rc.CONSTRAINT_CATALOG = fk_tc.CONSTRAINT_CATALOG and rc.CONSTRAINT_SCHEMA = fk_tc.CONSTRAINT_SCHEMA and rc.CONSTRAINT_NAME = fk_tc.CONSTRAINT_NAME\n"
				+ "and rc.CONSTRAINT_CATALOG = fk_ccu.CONSTRAINT_CATALOG and rc.CONSTRAINT_SCHEMA = fk_ccu.CONSTRAINT_SCHEMA and rc.CONSTRAINT_NAME = fk_ccu.CONSTRAINT_NAME\n"
				+ "and fk_tc.CONSTRAINT_CATALOG = fk_ccu.CONSTRAINT_CATALOG and fk_tc.CONSTRAINT_SCHEMA = fk_ccu.CONSTRAINT_SCHEMA and fk_tc.CONSTRAINT_NAME = fk_ccu.CONSTRAINT_NAME\n"
				+ "and rc.UNIQUE_CONSTRAINT_CATALOG = rcu.CONSTRAINT_CATALOG and rc.UNIQUE_CONSTRAINT_SCHEMA = rcu.CONSTRAINT_SCHEMA and rc.UNIQUE_CONSTRAINT_NAME = rcu.CONSTRAINT_NAME\n"
				+ "and rcu.TABLE_NAME + '|' + rcu.COLUMN_NAME = upg.pk_table_name + '|' + upg.pk_column_name;\n"
				+ "\n"
				+ "declare cur_alter_column_distinct_tables cursor for select distinct table_name from @alter_column_table;\n"
				+ "declare @temp_alter_column_distinct_table_name nvarchar(255);\n"
				+ "\n"
				+ "print '7. drop foreign keys'\n"
				+ "declare @temp_fk_name nvarchar(255);\n"
				+ "declare @temp_fk_table nvarchar(255);\n"
				+ "declare @temp_fk_column nvarchar(255);\n"
				+ "declare @temp_fk_pk_table nvarchar(255);\n"
				+ "declare @temp_fk_pk_column nvarchar(255);\n"
				+ "declare @temp_fk_pk_name nvarchar(255);\n"
				+ "declare @temp_fk_delete_rule nvarchar(255);\n"
				+ "declare @temp_fk_datatype nvarchar(255);\n"
				+ "declare cur_fk_tableInfo cursor for select distinct fk_name, fk_table_name, fk_column_name, pk_table_name, pk_column_name, pk_name, fk_delete_rule, datatype from @fk_info;\n"
				+ "open cur_fk_tableInfo;\n"
				+ "fetch next from cur_fk_tableInfo into @temp_fk_name, @temp_fk_table, @temp_fk_column, @temp_fk_pk_table, @temp_fk_pk_column, @temp_fk_pk_name, @temp_fk_delete_rule, @temp_fk_datatype;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @drop_constraint_cmd nvarchar(255) = 'alter table ' + @temp_fk_table + ' drop constraint ' + @temp_fk_name + ';';\n"
				+ "\tprint 'running drop constraint command: ' + @drop_constraint_cmd;\n"
				+ "\texec(@drop_constraint_cmd);\n"
				+ "\tfetch next from cur_fk_tableInfo into @temp_fk_name, @temp_fk_table, @temp_fk_column, @temp_fk_pk_table, @temp_fk_pk_column, @temp_fk_pk_name, @temp_fk_delete_rule, @temp_fk_datatype;\n"
				+ "end\n"
				+ "close cur_fk_tableInfo;\n"
				+ "\n"
				+ "print '8. drop other indexes'\n"
				+ "declare @dropped_uniqueKeyConstraints table (\n"
				+ "\tconstraint_name nvarchar(2000)\n"
				+ "\t, table_name nvarchar(2000)\n"
				+ "\t, column_name nvarchar(2000)\n"
				+ ");\n"
				+ "\n"
				+ "open cur_nonkey_indexes;\n"
				+ "fetch next from cur_nonkey_indexes into @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_unique, @temp_nonkeyindex_is_unique_constraint, @temp_nonkeyindex_is_descending, @temp_nonkey_type_desc;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tif (@temp_nonkeyindex_is_unique_constraint = 1)\n"
				+ "\tbegin\n"
				+ "\t\tdeclare @drop_unique_constraint_cmd nvarchar(255) = 'alter table ' + @temp_nonkeyindex_table + ' drop constraint ' + @temp_nonkeyindex_name;\n"
				+ "\t\tprint 'running drop unique constraint command: ' + @drop_unique_constraint_cmd;\n"
				+ "\t\texec(@drop_unique_constraint_cmd);\n"
				+ "\t\tinsert into @dropped_uniqueKeyConstraints(constraint_name, table_name, column_name)\n"
				+ "\t\tvalues( @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column);\n"
				+ "\tend;\n"
				+ "\tfetch next from cur_nonkey_indexes into @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_unique, @temp_nonkeyindex_is_unique_constraint, @temp_nonkeyindex_is_descending, @temp_nonkey_type_desc;\n"
				+ "end;\n"
				+ "close cur_nonkey_indexes;\n"
				+ "declare @dropped_nonKeyIndexes table (\n"
				+ "\tindex_name nvarchar(2000)\n"
				+ "\t, type_desc nvarchar(2000)\n"
				+ "\t, table_name nvarchar(2000)\n"
				+ "\t, column_name nvarchar(2000)\n"
				+ "\t, is_descending nvarchar(10)\n"
				+ ");\n"
				+ "open cur_nonkey_indexes;\n"
				+ "fetch next from cur_nonkey_indexes into @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_unique, @temp_nonkeyindex_is_unique_constraint, @temp_nonkeyindex_is_descending, @temp_nonkey_type_desc;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tif (@temp_nonkeyindex_is_unique_constraint = 0)\n"
				+ "\tbegin\n"
				+ "\t\tprint 'dropping nonkey index ' + @temp_nonkeyindex_name + ': ' + @temp_nonkeyindex_table + '.' + @temp_nonkeyindex_column;\n"
				+ "\t\tdeclare @drop_nonkey_index_cmd nvarchar(255) = 'drop index ' + @temp_nonkeyindex_name + ' on ' + @temp_nonkeyindex_table + ';';\n"
				+ "\t\tprint 'running drop index command: ' + @drop_nonkey_index_cmd;\n"
				+ "\t\texec(@drop_nonkey_index_cmd);\n"
				+ "\t\tinsert into @dropped_nonKeyIndexes(index_name, type_desc, table_name, column_name, is_descending)\n"
				+ "\t\tvalues( @temp_nonkeyindex_name, @temp_nonkey_type_desc, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_descending);\n"
				+ "\tend\n"
				+ "\tfetch next from cur_nonkey_indexes into @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_unique, @temp_nonkeyindex_is_unique_constraint, @temp_nonkeyindex_is_descending, @temp_nonkey_type_desc;\n"
				+ "end\n"
				+ "close cur_nonkey_indexes;\n"
				+ "deallocate cur_nonkey_indexes;\n"
				+ "\n"
				+ "print '9. drop primary keys'\n"
				+ "open cur_pk;\n"
				+ "fetch next from cur_pk into @temp_pk_pk_name, @temp_pk_table_name, @temp_pk_column_name, @temp_pk_datatype;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @drop_pk_cmd nvarchar(255) = 'alter table ' + @temp_pk_table_name + ' drop constraint ' + @temp_pk_pk_name + ';';\n"
				+ "\tprint 'running drop pk command: ' + @drop_pk_cmd;\n"
				+ "\texec(@drop_pk_cmd);\n"
				+ "\tfetch next from cur_pk into @temp_pk_pk_name, @temp_pk_table_name, @temp_pk_column_name, @temp_pk_datatype;\n"
				+ "end\n"
				+ "close cur_pk;\n"
				+ "\n"
				+ "print '10. back up the data in the tables containing columns to be altered, determined in step 7 above, by copying their records into temporary tables and then truncating the tables'\n"
				+ "if (@editionID <> '-1592396055' and @editionID <> '-133711905') -- don't do this for 'express editions, as they impose an unchangeable 10 GB database size limit in which case this copying, done for performance, isn't so necessary.\n"
				+ "begin\n"
				+ "\topen cur_alter_column_distinct_tables;\n"
				+ "\tfetch next from cur_alter_column_distinct_tables into @temp_alter_column_distinct_table_name;\n"
				+ "\twhile @@FETCH_STATUS = 0\n"
				+ "\tbegin\n"
				+ "\t\tdeclare @backup_cmd nvarchar(255) = 'select * into ' + @temp_alter_column_distinct_table_name + '_dsmupgradetemp from ' + @temp_alter_column_distinct_table_name + ';';\n"
				+ "\t\tprint 'running backup command: ' + @backup_cmd;\n"
				+ "\t\texec(@backup_cmd);\n"
				+ "\t\tdeclare @truncate_table_cmd nvarchar(255) = 'truncate table ' + @temp_alter_column_distinct_table_name + ';';\n"
				+ "\t\tprint 'truncate table: ' + @truncate_table_cmd;\n"
				+ "\t\texec(@truncate_table_cmd);\n"
				+ "\t\tfetch next from cur_alter_column_distinct_tables into @temp_alter_column_distinct_table_name;\n"
				+ "\tend\n"
				+ "\tclose cur_alter_column_distinct_tables;\n"
				+ "\tdeallocate cur_alter_column_distinct_tables;\n"
				+ "end\n"
				+ "\n"
				+ "print '11. alter data types of columns from alter_column_spec, the original upgrade spec along with directly referencing external columns'\n"
				+ "declare @temp_alter_column_table nvarchar(255);\n"
				+ "declare @temp_alter_column_column nvarchar(255);\n"
				+ "declare @temp_alter_column_datatype nvarchar(255);\n"
				+ "declare @temp_alter_column_is_nullable nvarchar(3);\n"
				+ "\n"
				+ "declare cur_alter_column cursor for select upg.table_name, upg.column_name, upg.datatype, upg.nullable\n"
				+ "from @alter_column_table upg;\n"
				+ "open cur_alter_column;\n"
				+ "fetch next from cur_alter_column into @temp_alter_column_table, @temp_alter_column_column, @temp_alter_column_datatype, @temp_alter_column_is_nullable;\n"
				+ "declare @alter_column_cmd nvarchar(255);\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tset @alter_column_cmd = 'alter table ' + @temp_alter_column_table + ' alter column ' + @temp_alter_column_column + ' ' + @temp_alter_column_datatype;\n"
				+ "\tif (@temp_alter_column_is_nullable = 'NO' )\n"
				+ "\tbegin\n"
				+ "\t\tset @alter_column_cmd = @alter_column_cmd + ' not null';\n"
				+ "\tend\n"
				+ "\tset @alter_column_cmd = @alter_column_cmd + ';';\n"
				+ "\tprint 'running ' + @alter_column_cmd;\n"
				+ "\texec(@alter_column_cmd);\n"
				+ "\tfetch next from cur_alter_column into @temp_alter_column_table, @temp_alter_column_column, @temp_alter_column_datatype, @temp_alter_column_is_nullable;\n"
				+ "end\n"
				+ "close cur_alter_column;\n"
				+ "deallocate cur_alter_column;\n"
				+ "\n"
				+ "print '12. restored data that was backed up in step 11 above into the truncated tables containing the columns to be altered as determined in step 7 above'\n"
				+ "if (@editionID <> '-1592396055' and @editionID <> '-133711905') -- as per step 11 above, don't do this for 'express editions'\n"
				+ "begin\n"
				+ "\tdeclare cur_columns cursor for\n"
				+ "\tselect a.table_name, a.column_name from INFORMATION_SCHEMA.COLUMNS a\n"
				+ "\twhere a.table_name in (select table_name from @alter_column_table)\n"
				+ "\torder by table_name, a.ordinal_position;\n"
				+ "\n"
				+ "\tdeclare @insert_table nvarchar(255);\n"
				+ "\tdeclare @insert_table_column nvarchar(255);\n"
				+ "\tdeclare @insert_table_prev nvarchar(255) = '';\n"
				+ "\tdeclare @columns_string nvarchar(4000) = '';\n"
				+ "\n"
				+ "\topen cur_columns;\n"
				+ "\tfetch next from cur_columns into @insert_table, @insert_table_column;\n"
				+ "\twhile @@FETCH_STATUS = 0\n"
				+ "\tbegin\n"
				+ "\t\tif (@insert_table <> @insert_table_prev)\n"
				+ "\t\tbegin\n"
				+ "\t\t\tif (@insert_table_prev <> '')\n"
				+ "\t\t\tbegin\n"
				+ "\t\t\t\tset @identity_on  = '';\n"
				+ "\t\t\t\tset @identity_off = '';\n"
				+ "\t\t\t\tif objectproperty(object_id(@insert_table_prev), 'TableHasIdentity') = 1\n"
				+ "\t\t\t\tbegin\n"
				+ "\t\t\t\t\tset @identity_on  =  'set identity_insert ' + @insert_table_prev + ' on;  ';\n"
				+ "\t\t\t\t\tset @identity_off = ' set identity_insert ' + @insert_table_prev + ' off; '\n"
				+ "\t\t\t\t\t\t                + ' dbcc checkident  (' + @insert_table_prev + ',reseed); ';\n"
				+ "\t\t\t\tend\n"
				+ "\t\t\t\t-- The following string cannot be stored into a variable as its lenght can grow over the t-sql max of 4000 characters\n"
				+ "\t\t\t\tprint 'sqlstring: ' + @identity_on\n"
				+ "\t\t\t\t\t+ 'insert into ' + @insert_table_prev + '(' + @columns_string + ')'\n"
				+ "\t\t\t\t\t+ ' (select ' + @columns_string + ' from ' + @insert_table_prev + '_dsmupgradetemp); '\n"
				+ "\t\t\t\t\t+ @identity_off\n"
				+ "\t\t\t\t\t+ ' drop table\t' + @insert_table_prev + '_dsmupgradetemp; ';\n"
				+ "\t\t\t\texec(@identity_on\n"
				+ "\t\t\t\t\t+ 'insert into ' + @insert_table_prev + '(' + @columns_string + ')'\n"
				+ "\t\t\t\t\t+ ' (select ' + @columns_string + ' from ' + @insert_table_prev + '_dsmupgradetemp); '\n"
				+ "\t\t\t\t\t+ @identity_off\n"
				+ "\t\t\t\t\t+ ' drop table\t' + @insert_table_prev + '_dsmupgradetemp; ');\n"
				+ "\t\t\tend\n"
				+ "\t\t\tset @columns_string = '';\n"
				+ "\t\tend\n"
				+ "\t\tif (@columns_string <> '' )\n"
				+ "\t\tbegin\n"
				+ "\t\t\tset @columns_string = @columns_string + ',';\n"
				+ "\t\tend\n"
				+ "\t\tset @columns_string = @columns_string + '[' + @insert_table_column + ']';\n"
				+ "\t\tset @insert_table_prev = @insert_table;\n"
				+ "\t\tfetch next from cur_columns into @insert_table, @insert_table_column;\n"
				+ "\tend;\n"
				+ "\tif (@insert_table_prev <> '')\n"
				+ "\tbegin\n"
				+ "\t\tset @identity_on  = '';\n"
				+ "\t\tset @identity_off = '';\n"
				+ "\t\tif objectproperty(object_id(@insert_table_prev), 'TableHasIdentity') = 1\n"
				+ "\t\tbegin\n"
				+ "\t\t\tset @identity_on  = ' set identity_insert ' + @insert_table_prev + ' on;  ';\n"
				+ "\t\t\tset @identity_off = ' set identity_insert ' + @insert_table_prev + ' off; '\n"
				+ "\t\t\t\t                + ' dbcc checkident  (' + @insert_table_prev + ',reseed); ';\n"
				+ "\t\tend\n"
				+ "\t\t-- The following string cannot be stored into a variable as its lenght can grow over the t-sql max of 4000 characters\n"
				+ "\t\tprint 'sqlstring (final): ' + @identity_on\n"
				+ "\t\t\t+ 'insert into ' + @insert_table_prev + '(' + @columns_string + ')'\n"
				+ "\t\t\t+ ' (select ' + @columns_string + ' from ' + @insert_table_prev + '_dsmupgradetemp); '\n"
				+ "\t\t\t+ @identity_off\n"
				+ "\t\t\t+ ' drop table\t' + @insert_table_prev + '_dsmupgradetemp; ';\n"
				+ "\tend;\n"
				+ "\texec( @identity_on\n"
				+ "\t\t\t+ 'insert into ' + @insert_table_prev + '(' + @columns_string + ')'\n"
				+ "\t\t\t+ ' (select ' + @columns_string + ' from ' + @insert_table_prev + '_dsmupgradetemp); '\n"
				+ "\t\t\t+ @identity_off\n"
				+ "\t\t\t+ ' drop table\t' + @insert_table_prev + '_dsmupgradetemp; ');\n"
				+ "\tclose cur_columns;\n"
				+ "\tdeallocate cur_columns;\n"
				+ "end\n"
				+ "\n"
				+ "print '13. recreate primary keys'\n"
				+ "open cur_pk;\n"
				+ "fetch next from cur_pk into @temp_pk_pk_name, @temp_pk_table_name, @temp_pk_column_name, @temp_pk_datatype;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @create_pk_cmd nvarchar(255) = 'alter table ' + @temp_pk_table_name + ' add constraint ' + @temp_pk_pk_name\n"
				+ "\t\t\t+ ' primary key(' + @temp_pk_column_name + ');';\n"
				+ "\tprint 'running create pk command: ' + @create_pk_cmd;\n"
				+ "\texec(@create_pk_cmd);\n"
				+ "\tfetch next from cur_pk into @temp_pk_pk_name, @temp_pk_table_name, @temp_pk_column_name, @temp_pk_datatype;\n"
				+ "end\n"
				+ "close cur_pk;\n"
				+ "deallocate cur_pk;\n"
				+ "\n"
				+ "print '14. recreate foreign keys'\n"
				+ "open cur_fk_tableInfo;\n"
				+ "fetch next from cur_fk_tableInfo into @temp_fk_name, @temp_fk_table, @temp_fk_column, @temp_fk_pk_name, @temp_fk_pk_table, @temp_fk_pk_column, @temp_fk_delete_rule, @temp_fk_datatype;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @create_fk_cmd nvarchar(255) = 'alter table ' + @temp_fk_table + ' with check add constraint ' + @temp_fk_name\n"
				+ "\t\t+ ' foreign key(' + @temp_fk_column + ') references ' + @temp_fk_pk_table + '(' + @temp_fk_pk_column + ')';\n"
				+ "\tif (@temp_fk_delete_rule='CASCADE')\n"
				+ "\tbegin\n"
				+ "\t\tset @create_fk_cmd = @create_fk_cmd + ' on delete cascade';\n"
				+ "\tend;\n"
				+ "\tset @create_fk_cmd = @create_fk_cmd + ';';\n"
				+ "\tprint 'running create fk command: ' + @create_fk_cmd;\n"
				+ "\texec(@create_fk_cmd);\n"
				+ "\tfetch next from cur_fk_tableInfo into @temp_fk_name, @temp_fk_table, @temp_fk_column, @temp_fk_pk_name, @temp_fk_pk_table, @temp_fk_pk_column, @temp_fk_delete_rule, @temp_fk_datatype;\n"
				+ "end\n"
				+ "close cur_fk_tableInfo;\n"
				+ "deallocate cur_fk_tableInfo;\n"
				+ "\n"
				+ "print '15. recreate uniquekeys for other non-primary key indexes'\n"
				+ "declare cur_dropped_uniqueKeyConstraints cursor for\n"
				+ "select constraint_name, table_name, column_name from @dropped_uniqueKeyConstraints;\n"
				+ "open cur_dropped_uniqueKeyConstraints;\n"
				+ "fetch next from cur_dropped_uniqueKeyConstraints into @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @create_unique_constraint_cmd nvarchar(255) = 'alter table ' + @temp_nonkeyindex_table + ' add constraint ' + @temp_nonkeyindex_name + ' unique(' + @temp_nonkeyindex_column + ');';\n"
				+ "\tprint 'running create unique constraint command: ' + @create_unique_constraint_cmd;\n"
				+ "\texec(@create_unique_constraint_cmd);\n"
				+ "\tfetch next from cur_dropped_uniqueKeyConstraints into @temp_nonkeyindex_name, @temp_nonkeyindex_table, @temp_nonkeyindex_column;\n"
				+ "end\n"
				+ "close cur_dropped_uniqueKeyConstraints;\n"
				+ "deallocate cur_dropped_uniqueKeyConstraints;\n"
				+ "\n"
				+ "print '16. recreate any leftover nonkey indexes'\n"
				+ "declare cur_dropped_nonkeyIndexes cursor for\n"
				+ "select index_name, type_desc, table_name, column_name, is_descending from @dropped_nonKeyIndexes;\n"
				+ "open cur_dropped_nonkeyIndexes;\n"
				+ "fetch next from cur_dropped_nonkeyIndexes into @temp_nonkeyindex_name, @temp_nonkey_type_desc, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_descending;\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "\tdeclare @create_nonkeyindex_cmd nvarchar(255) = 'create ' + @temp_nonkey_type_desc + ' index ' + @temp_nonkeyindex_name + ' on ' + @temp_nonkeyindex_table + '(' + @temp_nonkeyindex_column + + ' ' + @temp_nonkeyindex_is_descending + ');';\n"
				+ "\tprint 'running create index command: ' + @create_nonkeyindex_cmd;\n"
				+ "\texec(@create_nonkeyindex_cmd);\n"
				+ "\tfetch next from cur_dropped_nonkeyIndexes into @temp_nonkeyindex_name, @temp_nonkey_type_desc, @temp_nonkeyindex_table, @temp_nonkeyindex_column, @temp_nonkeyindex_is_descending;\n"
				+ "end\n"
				+ "close cur_dropped_nonkeyIndexes;\n"
				+ "deallocate cur_dropped_nonkeyIndexes;";
	}

	@Override
	public boolean supportsPaging() {
		// An unknown version counts as 2012 or later, so paging is reported as supported.
		return !isPreSQLServer2012(); //We must be higher than 2008 to support paging!
	}

	@Override
	public void limitQueryForCount(StringBuilder query, int maxRowsForCount) {
		// Wrap the query so that the count stops after maxRowsForCount rows.
		String innerQuery = query.toString().replace("COUNT(*)", "TOP(" + maxRowsForCount + ") 1 AS rowitem");
		// "SELECT COUNT(*) FROM t WHERE x=1" with 1000 becomes "SELECT COUNT(*) FROM (SELECT
		// TOP(1000) 1 AS rowitem FROM t WHERE x=1) extra_name", so counting stops at 1000; every
		// COUNT(*) in the original is replaced.
		query.setLength(0);
		// A derived table needs an alias; "extra_name" serves as one.
		query.append("SELECT COUNT(*) FROM (").append(innerQuery).append(") extra_name");
		return;
	}

	@Override
	public void initParameters(Connection con) {
		try {
			// Writes the static field, so the version detected on this connection applies to every
			// instance; on failure the previous value stays.
			databaseMajorVersion = getSQLServerMajorVersion(con.getMetaData());
		}
		catch(SQLException e) {
			log.warn("Failed to get SQLServer major version", e);
		}
	}

	// SQL Server concatenates strings with +
	@Override
	public String concatenationKeyword() {
		// String concatenation in T-SQL uses the + operator.
		return "+";
	}

	@Override
	public List<Character> escapeCharacters() {
		// The inherited characters are kept, and the square brackets used for quoting are added to
		// them.
		List<Character> escapeCharacters = super.escapeCharacters();
		escapeCharacters.add('[');
		escapeCharacters.add(']');
		return escapeCharacters;
	}


	@Override
	public void appendPostTableHints(StringBuilder query, List<QueryHint> hints) {
		// Append the ROWLOCK hint when a SqlServerRowLockHint is requested.
		if (null == hints || hints.isEmpty()) {
			// With no hints, the query is left unchanged.
			return;
		}

		// Other hint types are ignored, and at most one ROWLOCK clause is added however many
		// row-lock hints there are.
		for (QueryHint hint : hints) {
			if (hint instanceof SqlServerRowLockHint) {
				// Padded with spaces on both sides so it can sit between the table name and the
				// next clause.
				query.append(" WITH (ROWLOCK) ");
				break;
			}
		}
	}

	@Override
	public String getMajorVersionSQL(String versionColumn) {
		// SUBSTRING with a start of 0 returns one character fewer than the length, so for
		// "11.0.2100" CHARINDEX gives 3 and the result is "11".
		return "SUBSTRING(" + versionColumn + ", 0, CHARINDEX('.', " + versionColumn + "))";
	}

	@Override
	public boolean isForeignKeyConstraintViolationException(SQLException e) {
		// Error 547 with SQLState 23000 counts as a foreign-key violation.
		return "23000".equals(e.getSQLState()) && 547 == e.getErrorCode();
	}

	@Override
	public boolean isUniqueKeyConstraintViolationException(SQLException e) {
		// Only error 2627 with SQLState 23000 counts as a unique violation.
		return ("23000").equals(e.getSQLState()) && 2627 == e.getErrorCode(); // SQLServerException: Violation of unique key constraint
	}

	@Override
	public String createSavepointStatement(String spName) {
		// Savepoints use SAVE TRANSACTION because there is no RELEASE SAVEPOINT; the name is
		// inserted without quoting.
		return "SAVE TRANSACTION " + spName + ";";
	}

	@Override
	public String rollbackSavepointStatement(String spName) {
		// Rolls back to the named savepoint while the outer transaction stays open.
		return "ROLLBACK TRANSACTION " + spName + ";";
	}

	@Override
	public boolean hasTenantDatabasePasswordSupport() {
		// Tenant databases here take no separate password.
		return false;
	}

	/**
	 * Whether or not read only connections are supported.
	 *
	 * @return false, read-only connections are not supported
	 */
	@Override
	public boolean supportsReadOnlyConnections() {
		// Callers must not ask for read-only connections with this dialect.
		return false;
	}

}
