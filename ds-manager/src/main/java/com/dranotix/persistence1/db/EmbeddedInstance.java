/*
 * Adapts the shared database layer to embedded Apache Derby: it maps schema column types to Derby
 * SQL, builds connection strings and pool keys from a directory property, converts CLOB values,
 * classifies SQL states, and reports limits and capability flags. Schema upgrades enter through
 * alterTableStatementsForSchemaTable, which compares a current and a desired SchemaTable column by
 * column and then passes constraint and index differences to one of two private routines, chosen
 * per tenant by a feature flag. Those routines share the queries and foreignKeyCommands lists and
 * insert drops at index 0 so they come before additions. Backup, temporary tables and per-table
 * space usage use a Derby system procedure, DECLARE GLOBAL TEMPORARY TABLE and the SpaceTable
 * diagnostic.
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
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TableUsageInfo;
import com.dranotix.persistence1.TemporaryTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.UsageInfo;
import com.dranotix.persistence1.util.P1FeatureFlags;

import java.io.File;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Derby-specific DBInstance with no per-instance state of its own; its only shared data are the
 * static logger and reserved-word set.
 */
public class EmbeddedInstance extends DBInstance {

	protected final static Log log = LogFactory.getLog(EmbeddedInstance.class);

	/**
	 * Upper-case words that isReservedWord treats as reserved; filled once in the static block and
	 * wrapped unmodifiable, so lookups never change it.
	 */
	private static final Set<String> RESERVED_WORDS;
	
	 /**
	  * The words go into a local set first so that the final field is assigned exactly once, with
	  * the finished, read-only set.
	  */
	 static 
	 {
		 Set<String> words = new HashSet<String>();
		 words.add("ADD");
		 words.add("ALL");
		 words.add("ALLOCATE");
		 words.add("ALTER");
		 words.add("AND");
		 words.add("ANY");
		 words.add("ARE");
		 words.add("AS");
		 words.add("ASC");
		 words.add("ASSERTION");
		 words.add("AT");
		 words.add("AUTHORIZATION");
		 words.add("AVG");
		 words.add("BEGIN");
		 words.add("BETWEEN");
		 words.add("BIGINT");
		 words.add("BIT");
		 words.add("BOOLEAN");
		 words.add("BOTH");
		 words.add("BY");
		 words.add("CALL");
		 words.add("CASCADE");
		 words.add("CASCADED");
		 words.add("CASE");
		 words.add("CAST");
		 words.add("CHAR");
		 words.add("CHARACTER");
		 words.add("CHARACTER_LENGTH");
		 words.add("CHECK");
		 words.add("CLOSE");
		 words.add("COALESCE");
		 words.add("COLLATE");
		 words.add("COLLATION");
		 words.add("COLUMN");
		 words.add("COMMIT");
		 words.add("CONNECT");
		 words.add("CONNECTION");
		 words.add("CONSTRAINT");
		 words.add("CONSTRAINTS");
		 words.add("CONTINUE");
		 words.add("CONVERT");
		 words.add("CORRESPONDING");
		 words.add("CREATE");
		 words.add("CROSS");
		 words.add("CURRENT");
		 words.add("CURRENT_DATE");
		 words.add("CURRENT_ROLE");
		 words.add("CURRENT_TIME");
		 words.add("CURRENT_TIMESTAMP");
		 words.add("CURRENT_USER");
		 words.add("CURSOR");
		 words.add("DEALLOCATE");
		 words.add("DEC");
		 words.add("DECIMAL");
		 words.add("DECLARE");
		 words.add("DEFAULT");
		 words.add("DEFERRABLE");
		 words.add("DEFERRED");
		 words.add("DELETE");
		 words.add("DESC");
		 words.add("DESCRIBE");
		 words.add("DIAGNOSTICS");
		 words.add("DISCONNECT");
		 words.add("DISTINCT");
		 words.add("DOUBLE");
		 words.add("DROP");
		 words.add("ELSE");
		 words.add("END");
		 words.add("END-EXEC");
		 words.add("ESCAPE");
		 words.add("EXCEPT");
		 words.add("EXCEPTION");
		 words.add("EXEC");
		 words.add("EXECUTE");
		 words.add("EXISTS");
		 words.add("EXPLAIN");
		 words.add("EXTERNAL");
		 words.add("FALSE");
		 words.add("FETCH");
		 words.add("FIRST");
		 words.add("FLOAT");
		 words.add("FOR");
		 words.add("FOREIGN");
		 words.add("FOUND");
		 words.add("FROM");
		 words.add("FULL");
		 words.add("FUNCTION");
		 words.add("GET");
		 words.add("GETCURRENTCONNECTION");
		 words.add("GLOBAL");
		 words.add("GO");
		 words.add("GOTO");
		 words.add("GRANT");
		 words.add("GROUP");
		 words.add("HAVING");
		 words.add("HOUR");
		 words.add("IDENTITY");
		 words.add("IMMEDIATE");
		 words.add("IN");
		 words.add("INDICATOR");
		 words.add("INITIALLY");
		 words.add("INNER");
		 words.add("INOUT");
		 words.add("INPUT");
		 words.add("INSENSITIVE");
		 words.add("INSERT");
		 words.add("INT");
		 words.add("INTEGER");
		 words.add("INTERSECT");
		 words.add("INTO");
		 words.add("IS");
		 words.add("ISOLATION");
		 words.add("JOIN");
		 words.add("KEY");
		 words.add("LAST");
		 words.add("LEADING");
		 words.add("LEFT");
		 words.add("LIKE");
		 words.add("LOWER");
		 words.add("LTRIM");
		 words.add("MATCH");
		 words.add("MAX");
		 words.add("MIN");
		 words.add("MINUTE");
		 words.add("NATIONAL");
		 words.add("NATURAL");
		 words.add("NCHAR");
		 words.add("NVARCHAR");
		 words.add("NEXT");
		 words.add("NO");
		 words.add("NONE");
		 words.add("NOT");
		 words.add("NULL");
		 words.add("NULLIF");
		 words.add("NUMERIC");
		 words.add("OF");
		 words.add("ON");
		 words.add("ONLY");
		 words.add("OPEN");
		 words.add("OPTION");
		 words.add("OR");
		 words.add("ORDER");
		 words.add("OUTER");
		 words.add("OUTPUT");
		 words.add("OVERLAPS");
		 words.add("PAD");
		 words.add("PARTIAL");
		 words.add("PREPARE");
		 words.add("PRESERVE");
		 words.add("PRIMARY");
		 words.add("PRIOR");
		 words.add("PRIVILEGES");
		 words.add("PROCEDURE");
		 words.add("PUBLIC");
		 words.add("READ");
		 words.add("REAL");
		 words.add("REFERENCES");
		 words.add("RELATIVE");
		 words.add("RESTRICT");
		 words.add("REVOKE");
		 words.add("RIGHT");
		 words.add("ROLLBACK");
		 words.add("ROWS");
		 words.add("RTRIM");
		 words.add("SCHEMA");
		 words.add("SCROLL");
		 words.add("SECOND");
		 words.add("SELECT");
		 words.add("SESSION_USER");
		 words.add("SET");
		 words.add("SMALLINT");
		 words.add("SOME");
		 words.add("SPACE");
		 words.add("SQL");
		 words.add("SQLCODE");
		 words.add("SQLERROR");
		 words.add("SQLSTATE");
		 words.add("SUBSTR");
		 words.add("SUBSTRING");
		 words.add("SUM");
		 words.add("SYSTEM_USER");
		 words.add("TABLE");
		 words.add("TEMPORARY");
		 words.add("TIMEZONE_HOUR");
		 words.add("TIMEZONE_MINUTE");
		 words.add("TO");
		 words.add("TRANSACTION");
		 words.add("TRANSLATE");
		 words.add("TRANSLATION");
		 words.add("TRIM");
		 words.add("TRUE");
		 words.add("UNION");
		 words.add("UNIQUE");
		 words.add("UNKNOWN");
		 words.add("UPDATE");
		 words.add("UPPER");
		 words.add("USER");
		 words.add("USING");
		 words.add("VALUES");
		 words.add("VARCHAR");
		 words.add("VARYING");
		 words.add("VIEW");
		 words.add("WHENEVER");
		 words.add("WHERE");
		 words.add("WINDOW");
		 words.add("WITH");
		 words.add("WORK");
		 words.add("WRITE");
		 words.add("XML");
		 words.add("XMLEXISTS");
		 words.add("XMLPARSE");
		 words.add("XMLQUERY");
		 words.add("XMLSERIALIZE");
		 words.add("YEAR");

		 RESERVED_WORDS = Collections.unmodifiableSet(words);
	 }

	/**
	 * Builds, without executing, the statements that bring currentSchemaTable to
	 * desiredSchemaTable. Column additions and alterations go into queries first. The constraint
	 * routine then appends unique changes and new indexes, inserts drops at the front, and puts
	 * foreign key additions in a separate list. Columns that exist only in the current table are
	 * never dropped here, because the loop runs over desired columns only.
	 */
	@Override
	public IUpdateTableResults alterTableStatementsForSchemaTable(final SchemaTable currentSchemaTable, final SchemaTable desiredSchemaTable, final DatabaseMetaData dmd, IDBSession session) {

		// Desired names are turned into database identifiers before comparison, while current
		// column names are compared as stored, ignoring case.
		final String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
		final List<String> foreignKeyCommands = new ArrayList<String>();
		final List<String> queries = new ArrayList<String>();

        for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {

            boolean columnFound = false;
            boolean incorrectColumnType = false;
            boolean incorrectColumnSize = false;
            boolean incorrectColumnPrecisionAndScale = false;
            boolean incorrectNullability = false;
            boolean larger = false;

            // Every current column is scanned with no break, so the checks run for each
            // case-insensitive name match.
            for (SchemaColumn<?> cc : currentSchemaTable.getSchemaColumns()) {

				if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(cc.getName())) {

					// The checks form an else-if chain: a type mismatch hides any size or
					// precision difference, and size is only compared for types that take a size.
					// Example: desired VARCHAR(200) against an existing VARCHAR(100) sets
					// incorrectColumnSize and larger.
					if (!c.getType().equals(cc.getType())) {
						incorrectColumnType = true;
					} else if (sqlColumnRequiresSize(c) && (c.getSize(this) != cc.getSize(this))) {
						incorrectColumnSize = true;
						if (c.getSize(this) > cc.getSize(this)) {
							larger = true;
						}
					} else if (sqlColumnRequiresPrecisionAndScale(c) && ((c.getPrecision() != cc.getPrecision()) || (c.getScale() != cc.getScale()))) {
						incorrectColumnPrecisionAndScale = true;
					}

					// Nullability is checked on its own, so it can be changed even when the type
					// check already failed.
					if (c.isAllowNull() != cc.isAllowNull()) {
						incorrectNullability = true;
					}

					columnFound = true;
				}

            }

            // New columns are added here; their unique and foreign key constraints are handled
            // later by the constraint routine.
            if (!columnFound) {

                StringBuilder query = new StringBuilder(128);

                query.append("ALTER TABLE ");
                query.append(tableName);
                query.append(" ADD COLUMN ");
                query.append(this.sqlIdentifier(c.getName()));
                query.append(" ");
                query.append(getColumnType(c));

                // For a non-nullable new column, WITH DEFAULT supplies a value for rows that
                // already exist, which a bare NOT NULL addition could not fill.
                if (!c.isAllowNull()) {

					query.append(" NOT NULL WITH DEFAULT ");
					query.append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));

                }

                queries.add(query.toString());

            } else {

				// At most one warning or statement per column comes out of this chain, following
				// the same order of precedence as the flags.
				if (incorrectColumnType) {
					log.warn("NOT SUPPORTED - Column Data Type Incorrect, Database Does Not Support Alterations. TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
				} else if (incorrectColumnSize) {
					if (Types.Type.VARCHAR.equals(c.getType()) && larger) {

						// Only increasing the size of a VARCHAR column is supported
						StringBuilder query = new StringBuilder(128);
						query.append("ALTER TABLE ");
						query.append(tableName);
						query.append(" ALTER ");
						query.append(this.sqlIdentifier(c.getName()));
						query.append(" SET DATA TYPE ");
						// getColumnType renders the new size, so growing to 200 yields a statement
						// ending in SET DATA TYPE VARCHAR (200).
						query.append(getColumnType(c));
						queries.add(query.toString());
					} else {
						log.warn("NOT SUPPORTED - Column Size Incorrect, Database Does Not Support Alterations, unless it is a varchar and an increase in size. TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
					}
				} else if (incorrectColumnPrecisionAndScale) {
					log.warn("NOT SUPPORTED - Column Precision And Scale Incorrect, Database Does Not Support Alterations. TABLE-NAME: " + tableName + " COLUMN-NAME: " + c.getName());
				}

				if (incorrectNullability) {

					// When a column becomes NOT NULL, existing nulls are first set to the default;
					// the UPDATE is queued before the ALTER so that no null rows remain when the
					// constraint is applied.
					if (!c.isAllowNull()) {
						StringBuilder query = new StringBuilder(128);

						query.append("UPDATE ");
						query.append(tableName);
						query.append(" SET ");
						query.append(this.sqlIdentifier(c.getName()));
						query.append("=");
						query.append(getDefaultStringFromProperty(c.getType(), c.getDefaultValue()));
						query.append(" WHERE ");
						query.append(this.sqlIdentifier(c.getName()));
						query.append(" IS NULL");

						queries.add(query.toString());
					}

					// The ALTER COLUMN statement is emitted for both directions: NULL to relax the
					// column, NOT NULL to tighten it.
					StringBuilder query = new StringBuilder(128);

					query.append("ALTER TABLE ");
					query.append(tableName);
					query.append(" ALTER COLUMN ");
					query.append(this.sqlIdentifier(c.getName()));

					if (c.isAllowNull()) {
						query.append(" NULL");
					} else {
						query.append(" NOT NULL");
					}

					queries.add(query.toString());

				}

			}

		}

		boolean isConstraint = false;
		// The flag is evaluated per tenant ID, with true passed as the fallback value. Both
		// branches fill the same queries and foreignKeyCommands lists and report whether a
		// constraint drop was emitted.
		if (this.getFeatureFlagClient().boolVariation(P1FeatureFlags.USE_REFACTORED_DBINSTANCE_CODE.getKey(), session.getTenantInfo().getID(), true)) {
			isConstraint = alterTableConstraintsAndIndexes(currentSchemaTable, desiredSchemaTable, foreignKeyCommands, queries);
		} else {
			isConstraint = alterTableConstraintsAndIndexesOld(currentSchemaTable, desiredSchemaTable, tableName, queries, foreignKeyCommands, isConstraint);
		}
		// cacheable becomes false as soon as either routine emits a unique or foreign key drop.
		final boolean cacheable = !isConstraint;

		// The anonymous result exposes the same queries and foreignKeyCommands lists built above,
		// not copies. deferredCommands is a new empty list on each call, and sqlRollbackCommands
		// returns null.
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
	 * Older constraint and index comparison, used when the feature flag is off. For each desired
	 * column it sets add and remove flags for unique and foreign key constraints and emits SQL;
	 * afterwards it compares indexes by name. The isConstraint argument is returned, switched to
	 * true if a unique or foreign key drop is emitted.
	 */
	private boolean alterTableConstraintsAndIndexesOld(final SchemaTable currentSchemaTable, final SchemaTable desiredSchemaTable, final String tableName, final List<String> queries, final List<String> foreignKeyCommands, boolean isConstraint)
	{
		for (SchemaColumn<?> c : desiredSchemaTable.getSchemaColumns()) {

			boolean uniqueAdd = false;
			boolean uniqueRemove = false;
			boolean foreignKeyAdd = false;
			boolean foreignKeyRemove = false;

			boolean foundInExistingTable = false;
			SchemaColumn<?> oldSchemaColumn = null;

			// find the matching column in the current table
			for (SchemaColumn<?> cc : currentSchemaTable.getSchemaColumns()) {

				if (getDatabaseIdentifier(c.getName()).equalsIgnoreCase(cc.getName())) {

					// check if the desired constraint is already set on the new object
					if (!c.isPrimaryKey()) {

						if (c.isUnique() && !cc.isUnique()) {
							uniqueAdd = true;
						} else if (!c.isUnique() && cc.isUnique()) {
							uniqueRemove = true;
						}

						if (c.isForeignKey() && !cc.isForeignKey()) {
							foreignKeyAdd = true;
						} else if (!c.isForeignKey() && cc.isForeignKey()) {
							foreignKeyRemove = true;
						} else if (c.isForeignKey() && cc.isForeignKey() && !compareForeignKeys(c, cc)) {
							foreignKeyRemove = true;
							foreignKeyAdd = true;
						}

						oldSchemaColumn = cc;

					}
					foundInExistingTable = true;
					// Stops at the first case-insensitive name match.
					break;
				}
			}

			// A column not yet in the table can only gain constraints: a unique constraint if it
			// is marked unique, and a foreign key only if shouldAddForeignKeyForColumn agrees.
			if (!foundInExistingTable && !c.isPrimaryKey()) {

				if (c.isUnique()) {
					uniqueAdd = true;
				}

				if (c.isForeignKey()) {
					foreignKeyAdd = shouldAddForeignKeyForColumn(c);
				}

			}

			// Unique drops are appended after the column statements, and only when the old column
			// was found, since its constraint name is needed.
			if (uniqueRemove) {
				if (oldSchemaColumn != null) {
					StringBuffer query = new StringBuffer();
					isConstraint = true;
					query.append("ALTER TABLE ").append(tableName).append(" DROP UNIQUE ").append(oldSchemaColumn.getUniqueConstraintName());
					queries.add(query.toString());
				}
			}
			if (uniqueAdd) {
				StringBuilder query = new StringBuilder(128);
				query.append("ALTER TABLE ").append(tableName).append(" ADD ").append(getConstraintUniqueForColumnSql(c));
				queries.add(query.toString());
			}

			// Foreign key drops are inserted at index 0, so they come before every statement
			// queued so far; with several, the last column processed ends up first.
			if (foreignKeyRemove) {
				if (oldSchemaColumn != null) {
					StringBuilder query = new StringBuilder(64);
					isConstraint = true;
					query.append("ALTER TABLE ").append(tableName).append(" DROP FOREIGN KEY ").append(oldSchemaColumn.getForeignKeyConstraintName());
					queries.add(0, query.toString());
				}
			}
			// Foreign key additions go to the separate foreignKeyCommands list, not to queries.
			if (foreignKeyAdd) {
				StringBuilder query = new StringBuilder(128);
				query.append("ALTER TABLE ").append(tableName).append(" ADD ").append(getConstraintForeignKeyForColumnSql(c));
				foreignKeyCommands.add(query.toString());
			}

		}

		SchemaIndex currentSchemaTableIndices[] = currentSchemaTable.getSchemaIndices();
		SchemaIndex desiredSchemaTableIndices[] = desiredSchemaTable.getSchemaIndices(this);

		// Starts as every current index name and shrinks to those with no identical desired index.
		Set<String> indicesToDrop = new HashSet<String>();

		if (currentSchemaTableIndices == null) {
			currentSchemaTableIndices = new SchemaIndex[] {};
		}
		if (desiredSchemaTableIndices== null) {
			desiredSchemaTableIndices= new SchemaIndex[] {};
		}

 		for (SchemaIndex i : currentSchemaTableIndices) {
			indicesToDrop.add(i.getIndexName());
		}

		// A desired index is created unless a current index with the same name, ignoring case,
		// compares equal. Example: current {IDX_A, IDX_B}, desired {IDX_A unchanged, IDX_B
		// changed, IDX_C}: IDX_A is kept, IDX_B is dropped and created again, and IDX_C is
		// created.
		for (SchemaIndex desiredIdx : desiredSchemaTableIndices) {

			boolean bCreateIndex = true;

			for (SchemaIndex currentIdx : currentSchemaTableIndices) {

				if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
					if (compareIndexes(desiredIdx, currentIdx)) {
						indicesToDrop.remove(currentIdx.getIndexName());
						bCreateIndex = false;
					}
					// Each name is matched once; a same-named index that differs leaves the old
					// name in indicesToDrop and falls through to creation.
					break;
				}
			}

			if (bCreateIndex) {
				queries.addAll(getIndexCreateStatements(desiredSchemaTable, desiredIdx));
			}

		}

		// Drops are inserted at index 0, so they come before the creates, including the recreation
		// of an index with the same name, and also before foreign key drops queued earlier. Their
		// relative order follows HashSet iteration and is not fixed.
		for (String indexToDrop : indicesToDrop) {

			queries.add(0, "DROP INDEX " + indexToDrop);
		}
		return isConstraint;
	}

	/**
	 * Newer constraint and index comparison, selected by the feature flag. It takes the add and
	 * remove decisions for unique and foreign keys from base-class helpers and emits SQL through
	 * the append methods below, which keep the same list positions as the older routine. The index
	 * comparison matches the older one.
	 */
	private boolean alterTableConstraintsAndIndexes(final SchemaTable currentSchemaTable, final SchemaTable desiredSchemaTable, final List<String> foreignKeyCommands, final List<String> queries) {
		final String tableName = getDatabaseIdentifier(desiredSchemaTable.getTableName());
		boolean isConstraint = false;

		for (SchemaColumn<?> desiredColumn : desiredSchemaTable.getSchemaColumns()) {

			// In this class the override logs a warning for unique types on nullable columns.
			validateUniqueConstraint(desiredColumn);

			boolean shouldAddUniqueKey = shouldAddNonNullableUniqueKey(currentSchemaTable, desiredColumn);
			boolean shouldRemoveUniqueKey = shouldRemoveNonNullableUniqueKey(currentSchemaTable, desiredColumn);
			boolean foreignKeyAdd = addForeignKey(currentSchemaTable, desiredColumn);
			boolean foreignKeyRemove = removeForeignKey(currentSchemaTable, desiredColumn);

			// Left null for primary key columns, so no unique or foreign key drop is ever emitted
			// for them.
			SchemaColumn<?> oldSchemaColumn;
			if (desiredColumn.isPrimaryKey()) {
				oldSchemaColumn = null;
			} else {
				oldSchemaColumn = findColumn(currentSchemaTable, desiredColumn);
			}

			// For a column missing from the current table, the helper results are replaced: a
			// unique key only for UNIQUE_ON_NON_NULLABLE_COLUMN, and a foreign key only when the
			// column has one and shouldAddForeignKeyForColumn agrees.
			if (this.findColumn(currentSchemaTable, desiredColumn) == null && !desiredColumn.isPrimaryKey()) {
				shouldAddUniqueKey = SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType());
				foreignKeyAdd = desiredColumn.isForeignKey() && shouldAddForeignKeyForColumn(desiredColumn);
			}

			if (shouldRemoveUniqueKey) {
				if (oldSchemaColumn != null) {
					isConstraint = true;
					appendUniqueRemoveQuery(oldSchemaColumn, queries, tableName);
				}
			}
			if (shouldAddUniqueKey) {
				appendUniqueAddQuery(queries, tableName, desiredColumn);
			}

			if (foreignKeyRemove) {
				if (oldSchemaColumn != null) {
					isConstraint = true;
					appendForeignKeyRemoveQuery(queries, tableName, oldSchemaColumn);
				}
			}
			if (foreignKeyAdd) {
				appendForeignKeyAddQuery(foreignKeyCommands, tableName, desiredColumn);
			}

		}

		SchemaIndex currentSchemaTableIndices[] = currentSchemaTable.getSchemaIndices();
		SchemaIndex desiredSchemaTableIndices[] = desiredSchemaTable.getSchemaIndices(this);

		Set<String> indicesToDrop = new HashSet<String>();

		if (currentSchemaTableIndices == null) {
			currentSchemaTableIndices = new SchemaIndex[] {};
		}
		if (desiredSchemaTableIndices== null) {
			desiredSchemaTableIndices= new SchemaIndex[] {};
		}

		for (SchemaIndex i : currentSchemaTableIndices) {
			indicesToDrop.add(i.getIndexName());
		}

		// Same rule as the older routine: identical same-named indexes are kept, every other
		// current index is dropped at the front, and the remaining desired ones are created.
		for (SchemaIndex desiredIdx : desiredSchemaTableIndices) {

			boolean bCreateIndex = true;

			for (SchemaIndex currentIdx : currentSchemaTableIndices) {

				if (desiredIdx.getIndexName().equalsIgnoreCase(currentIdx.getIndexName())) {
					if (compareIndexes(desiredIdx, currentIdx)) {
						indicesToDrop.remove(currentIdx.getIndexName());
						bCreateIndex = false;
					}
					break;
				}
			}

			if (bCreateIndex) {
				queries.addAll(getIndexCreateStatements(desiredSchemaTable, desiredIdx));
			}

		}

		for (String indexToDrop : indicesToDrop) {

			queries.add(0, "DROP INDEX " + indexToDrop);
		}
		return isConstraint;
	}

	/**
	 * Extends the base validation with a Derby rule: the two unique types for nullable columns
	 * produce a warning and false. Every other type yields true after the base check.
	 */
	@Override
	protected boolean validateUniqueConstraint(SchemaColumn<?> desiredColumn)
	{
		super.validateUniqueConstraint(desiredColumn);

		if (SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType()) || SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals(desiredColumn.getUniqueType())) {
			log.warn("Unique constraints that consider null values is not currently supported in Derby. Upgrade will continue, but constraint will not be added. Invalid column " + desiredColumn.getName());
			return false;
		}
		return true;
	}

	/**
	 * Foreign key additions are kept apart from queries, in the list that the results expose
	 * through foreignKeyCommands.
	 */
	private void appendForeignKeyAddQuery(final List<String> foreignKeyCommands, final String tableName, final SchemaColumn<?> desiredColumn)
	{
		StringBuilder query = new StringBuilder(128);
		query.append("ALTER TABLE ").append(tableName).append(" ADD ").append(getConstraintForeignKeyForColumnSql(desiredColumn));
		foreignKeyCommands.add(query.toString());
	}

	/**
	 * Inserted at index 0 so the drop comes before the statements already queued.
	 */
	private void appendForeignKeyRemoveQuery(final List<String> queries, final String tableName, final SchemaColumn<?> oldSchemaColumn)
	{
		StringBuilder query = new StringBuilder(64);
		query.append("ALTER TABLE ").append(tableName).append(" DROP FOREIGN KEY ").append(oldSchemaColumn.getForeignKeyConstraintName());
		queries.add(0, query.toString());
	}

	private void appendUniqueAddQuery(final List<String> queries, final String tableName, final SchemaColumn<?> desiredColumn)
	{
		StringBuilder query = new StringBuilder(128);
		query.append("ALTER TABLE ").append(tableName).append(" ADD ").append(getConstraintUniqueForColumnSql(desiredColumn));
		queries.add(query.toString());
	}

	/**
	 * Unique drops are appended at the end and name the constraint taken from the current column.
	 */
	private void appendUniqueRemoveQuery(final SchemaColumn<?> oldSchemaColumn, final List<String> queries, final String tableName)
	{
		StringBuffer query = new StringBuffer();
		query.append("ALTER TABLE ").append(tableName).append(" DROP UNIQUE ").append(oldSchemaColumn.getUniqueConstraintName());
		queries.add(query.toString());
	}

	/**
	 * Maps a column to its Derby type text. Example: VARCHAR of size 255 gives VARCHAR (255);
	 * DECIMAL with precision 10 and scale 2 gives DECIMAL (10, 2). Types not listed produce an
	 * empty string.
	 */
	@Override
	public String getColumnType(SchemaColumn<?> schemaColumn) {

		StringBuilder query = new StringBuilder(32);

		Types.Type type = schemaColumn.getType();

		switch (type) {
		case INTEGER:
		case BIGINT:
		case SMALLINT:
		case REAL:
		case DATE:
		case TIMESTAMP:
				query.append(type.toString());
			break;
		case VARCHAR:
				query.append("VARCHAR (");
				query.append(schemaColumn.getSize(this));
				query.append(")");
			break;
		case LONGVARCHAR:
			query.append("LONG VARCHAR");
			break;
		case CLOB:
			query.append("CLOB");
			break;
		case CHAR:
				query.append("CHAR (");
				query.append(schemaColumn.getSize(this));
				query.append(")");
			break;
		case DECIMAL:
				query.append("DECIMAL (");
				query.append(schemaColumn.getPrecision());
				query.append(", ");
				query.append(schemaColumn.getScale());
				query.append(")");
			break;
		case BOOLEAN:
			// Derby does not have boolean data type
			query.append("INTEGER");
			break;
		// Binary columns use Derby character types with FOR BIT DATA; size 100 gives VARCHAR (100)
		// FOR BIT DATA.
		case VARBINARY:
			query.append("VARCHAR (");
			query.append(schemaColumn.getSize(this));
			query.append(") FOR BIT DATA");
			break;
		case LONGVARBINARY:
			query.append("LONG VARCHAR FOR BIT DATA");
			break;
		default:
			break;
		}

		return query.toString();
	}

	/**
	 * The directory is joined to the name with no separator added, so it must carry its own
	 * trailing separator; with no directory set the name stands alone. Example: directory /data/
	 * and name t1 give jdbc:derby:/data/t1.
	 */
	@Override
	public String getConnectionString(String databaseName, Properties connectionProperties) {
		return "jdbc:derby:" + connectionProperties.getProperty("database.directory", "") + databaseName;
	}

	/**
	 * Appended to a column definition to make it an identity column whose constraint name comes
	 * from getConstraintUID with prefix P.
	 */
	@Override
	public String getIdentitySql(SchemaColumn<?> column) {
		return " GENERATED ALWAYS AS IDENTITY CONSTRAINT " + getConstraintUID("P", column);
	}

	/**
	 * Only LONGVARCHAR gets a Derby-specific cap of 32670; every other type uses the base limit.
	 */
	@Override
	public int getMaxColumnSize(Types.Type type) {
		switch (type) {
		case LONGVARCHAR:
			return 32670;
		default:
			return super.getMaxColumnSize(type);
		}
	}

	@Override
	public int getMaxIdentifierLength() {
		return 128;
	}

	@Override
	public int getMaxSqlChar() {
		return 4000;
	}

	@Override
	public int getMaxSqlIndex() {
		return 900;
	}

	@Override
	public int getMaxSqlVarbinary() {
		return 32000;
	}

	@Override
	public int getMaxSqlVarchar() {
		return 4000;
	}

	/**
	 * A VALUES expression needs no table, so it checks the connection without touching any user
	 * data.
	 */
	@Override
	public String getValidationQuery() {
		return "VALUES(1)";
	}

	/**
	 * False because getColumnType stores BOOLEAN columns as INTEGER.
	 */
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
		return true;
	}

	/**
	 * Backs up the tenant database into backupDirectory/backupSetName through Derby's
	 * SYSCS_BACKUP_DATABASE procedure. The connection is taken before the directory is created.
	 * The statement and the connection are closed in finally blocks, and the connection is
	 * returned only if it was obtained.
	 */
	@Override
	public void onBackup(Persistence1Interface persistence1, File backupDirectory, String backupSetName, ITenantInfo tenantInfo) throws SQLException {
		File backupDb= new File(backupDirectory, backupSetName);
		Connection con = null;
		try {
			con= persistence1.getConnection(tenantInfo);
			if (!backupDirectory.exists()) {
				backupDirectory.mkdirs();
			}
			CallableStatement cs= con.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			try {
				cs.setString(1, backupDb.getPath());
				cs.execute();
			} finally {
				cs.close();
			}
		} finally {
			if (con != null) {
				persistence1.closeConnection(con, tenantInfo);
			}
		}
	}

	/**
	 * Only CLOB is handled here: a null value becomes null for nullable columns and an empty
	 * string otherwise, and a non-null value is returned whole as a String. Other types go to the
	 * base class.
	 */
	@Override
	public Object getPropertyFromResultSet(String tableName, Types.Type type, ResultSet rs, int index, boolean allowNulls, boolean autoIncrements) throws SQLException {

		switch (type) {
		case CLOB:
		{
			Clob c = rs.getClob(index);
			if (rs.wasNull()) {
				if (allowNulls) {
					return null;
				}
				return "";
			}

			// getSubString takes an int length, so a CLOB longer than Integer.MAX_VALUE characters
			// is refused with an exception instead of being truncated.
			if (c.length() > Integer.MAX_VALUE) {
				throw new SQLException("CLOB (LONGVARCHAR/CLOB) column too big to handle as a string.");
			}
			int intLen= (int)c.length();

			// CLOB positions start at 1, so this reads from the first character for the full
			// length.
			return c.getSubString(1L, intLen);
		}
		default:
			return super.getPropertyFromResultSet(tableName, type, rs, index, allowNulls, autoIncrements);
		}
	}

	/**
	 * Nulls of every type are bound with setNull and the SQL type from getSQLType. A CLOB value
	 * must be a String and is streamed with its length; other types go to the base class.
	 */
	@Override
	public void setPropertyForPreparedStatement(Types.Type type, PreparedStatement statement, int index, Object value, SchemaColumn.TrimOption trimOption) throws SQLException {
		if (value == null) {
			statement.setNull(index, getSQLType(type));
			return;
		}
		switch (type) {
		case CLOB: {
			String s = (String) value;
			statement.setCharacterStream(index, new StringReader(s), s.length());
		} break;
		default:
			super.setPropertyForPreparedStatement(type, statement, index, value, trimOption);
			break;
		}

	}

	/**
	 * Fills Derby connection properties after the base defaults: create comes from Embedded.create
	 * with true passed as the default, directory is copied to database.directory when present, and
	 * every key starting with database.Embedded. is passed on with that prefix removed.
	 */
	@Override
	public void setDefaultConnectionProperties(Properties properties, Properties connectionProperties) {
		super.setDefaultConnectionProperties(properties, connectionProperties);

		connectionProperties.put("create", getProperty(properties, "Embedded.create", "true"));
		String dbDir= getProperty(properties, "directory");
		if (dbDir != null) {
			connectionProperties.put("database.directory", dbDir);
		}
		for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
			Object propKey= e.nextElement();
			if (propKey instanceof String) {
				String propertyName= (String) propKey;
				if (propertyName.startsWith("database.Embedded.")) {
					// 18 is the length of database.Embedded., so database.Embedded.x becomes x.
					connectionProperties.setProperty(propertyName.substring(18), properties.getProperty(propertyName));
				}
			}
		}
	}

	/**
	 * Column comparison is left entirely to SchemaColumn.equals.
	 */
	@Override
	public boolean sqlColumnsEquals(SchemaColumn<?> left, SchemaColumn<?> right) {
		return left.equals(right);
	}

	/**
	 * Reads the JDBC type code from column 5 of the metadata row; only java.sql.Types.CLOB is
	 * mapped here, and every other code is delegated to the base class.
	 */
	@Override
	public Types.Type getTypesType(ResultSet rs) throws SQLException {
		
		int type= rs.getInt(5);
		switch (type) {
		case java.sql.Types.CLOB:
			return Types.Type.CLOB;
		default:
			return super.getTypesType(rs);
		}
	}

	/**
	 * Only items whose type is VARCHAR allow a cast in ORDER BY; a null type and all other types
	 * return false.
	 */
	@Override
	public boolean allowCastForOrderBy(OrderBy.OrderByItem item) {	
		if (item.getType() != null && Types.Type.VARCHAR.equals(item.getType())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean allowCaseForOrderByOnAllOrderBys() {
		return false;
	}

	/**
	 * The lookup ignores case because the identifier is upper-cased first; a null identifier
	 * throws NullPointerException.
	 */
	@Override
	public boolean isReservedWord(String identifier) {
		return RESERVED_WORDS != null && RESERVED_WORDS.contains(identifier.toUpperCase());
	}

	@Override
	public String getCurrentTimestampSql() {
		return "VALUES(CURRENT_TIMESTAMP)";
	}
	
	/**
	 * Derby temporary tables are declared, not created. Rows are kept or cleared at commit
	 * according to isPreserveOnCommit, NOT LOGGED is used in both cases, and exactly one statement
	 * is returned.
	 */
	@Override
	public String[] createTableStatementsForTemporaryTable(TemporaryTable temporaryTable) {
		StringBuilder query = new StringBuilder();
		
		query.append("DECLARE GLOBAL TEMPORARY TABLE ").append(temporaryTable.getTableName());
		query.append(this.columnDefinitionsForSchemaTable(temporaryTable));
		if (temporaryTable.isPreserveOnCommit()) {
			query.append(" ON COMMIT PRESERVE ROWS NOT LOGGED");
		} else {
			query.append(" ON COMMIT DELETE ROWS NOT LOGGED");
		}
		
		return new String[] { query.toString() };
	}
	
	/**
	 * Declared temporary tables are addressed in the SESSION schema, so the name gets the session.
	 * prefix.
	 */
	@Override
	public String modifyTableNameToTemporary(String tableName) {
		return "session." + tableName;
	}
	
	@Override
	public boolean temporaryTablesSupportsDeleteOnCommit() {
		return true;
	}

	@Override
	public boolean isMoreEfficientToRunBatchInsertWithAutoCommitOff() {
		return false;
	}

	@Override
	public boolean hasCreateTenantDatabaseSupport() {
		return true;
	}

	@Override
	protected void onCreateTenantDatabase(Persistence1Interface persistence1, Connection connection, ITenantInfo tenantInfo, String[] additionalStatements) throws SQLException {

	}

	@Override
	public boolean hasDeleteTenantDatabaseSupport() {
		return false;
	}

	/**
	 * Always fails, in line with hasDeleteTenantDatabaseSupport returning false.
	 */
	@Override
	protected void onDeleteTenantDatabase(Connection connection, ITenantInfo tenantInfo) throws SQLException {
		throw new SQLException("Not supported");
	}

	@Override
	public boolean hasSizeReportingSupport() {
		return true;
	}

	/**
	 * Estimates the size of each requested table from Derby's SpaceTable diagnostic and sums the
	 * estimates. Table names come from instantiating each persistent object class with its no-arg
	 * constructor; classes that fail to instantiate are logged and skipped. The connection is
	 * closed in finally, before the database name is fetched through the persistence instance.
	 */
	@Override
	public UsageInfo reportDatabaseUsage(Class<? extends PersistentObject<?>>[] persistentObjectTables, IContext context) throws UnsupportedOperationException, SQLException {
		UsageInfo usageInfo = new UsageInfo();
		List<TableUsageInfo> tableUsage = new ArrayList<TableUsageInfo>();
		usageInfo.setTableUsageInfo(tableUsage);
		ITNConnection connection = context.beginConnection();
		Persistence1Interface persistence1 = connection.getPersistenceInstance();
		Set<String> requestedTables = new HashSet<String>();
		for (Class<? extends PersistentObject<?>> poClass : persistentObjectTables) {
			try {
				PersistentObject<?> po = poClass.newInstance();
				requestedTables.add(po.getSchemaTable().getTableName().toLowerCase());
			} catch (InstantiationException e) {
				log.error("Could not instantiate persistent object " + poClass.getName(), e);
			} catch (IllegalAccessException e) {
				log.error("Could not instantiate persistent object " + poClass.getName(), e);
			}
		}
		ResultSet rs = null;
		Statement s = null;
		try {
			s = persistence1.getStatement(connection.getConnection());
			// Joins every schema with its tables and feeds each pair to SpaceTable; parseResult
			// filters the rows down to the requested tables.
			rs = s.executeQuery("select v.* from SYS.SYSSCHEMAS s, SYS.SYSTABLES t, new org.apache.derby.diag.SpaceTable(SCHEMANAME,TABLENAME) v where s.SCHEMAID = t.SCHEMAID");
			while (rs.next()) {
				parseResult(tableUsage, requestedTables, rs);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			context.close(connection);
			connection = null;
		}

		// The total is the sum of the per-table estimates only, so tables that were not requested
		// are not counted.
		long estimatedTotalSize = 0;
		for (TableUsageInfo tableUsageInfo : tableUsage) {
			estimatedTotalSize += tableUsageInfo.getSizeInBytes();
		}
		usageInfo.setDatabaseSize(estimatedTotalSize);

		usageInfo.setDatabaseName(persistence1.getDatabaseName(context.getTenantInfo()));

		return usageInfo;
	}

	/**
	 * Compares column 1, lower-cased, with the requested names, reads page counts from columns 3
	 * and 4 and the page size from column 6, and estimates bytes as (allocated + free) × page
	 * size. Example: 10 allocated and 2 free pages of 4096 bytes give 49152. Each matching row
	 * adds its own entry.
	 */
	private static void parseResult(List<TableUsageInfo> tableUsage, Set<String> requestedTables, ResultSet rs) throws SQLException {
		
		String tableName = rs.getString(1).toLowerCase();
		if (!requestedTables.contains(tableName)) {
			// we have parsed a table that was not requested;
			return;
		}
		TableUsageInfo tableUsageInfo = new TableUsageInfo();
		tableUsageInfo.setTableName(tableName.toLowerCase());
		long numAllocatedPages = rs.getLong(3);
		long numFreePages = rs.getLong(4);
		long pageSize = rs.getLong(6);
		long estimatedBytesUsed = (numAllocatedPages + numFreePages) * pageSize;
		tableUsageInfo.setSizeInBytes(estimatedBytesUsed);
		tableUsage.add(tableUsageInfo);
	}

	/**
	 * The master database gets the hash code of its directory appended, so master databases in
	 * different directories get different pool keys; database.directory must then be set, or
	 * hashCode is called on null. Other databases use their name as the key.
	 */
	@Override
	public String getConnectionPoolKey(String databaseName, Properties connectionProperties) {

		if (databaseName.equals("master")) {
			String serverName= connectionProperties.getProperty("database.directory");
			return databaseName + "_" + serverName.hashCode();
		}
		return databaseName;
	}

	/**
	 * The directory serves as the host here, matching getDatabaseHostKey returning directory.
	 */
	@Override
	public String getDatabaseHost(Properties connectionProperties) {
		return connectionProperties.getProperty("database.directory");
	}

	@Override
	public StringBuilder appendLiteralPrefix(StringBuilder query) {
		// no prefix needed in Derby
		return query;
	}

	/**
	 * Both SQL states listed are treated as running out of space; any other state, including null,
	 * yields false.
	 */
	@Override
	public boolean isOutOfSpaceException(SQLException e) {

		String sqlState= e.getSQLState();
		return "XSDG1".equals(sqlState) || "XSLA4".equals(sqlState);
	}

	/**
	 * Example: for 10.14.2 LOCATE finds the dot at position 3, SUBSTR takes 2 characters, and the
	 * cast gives the integer 10.
	 */
	@Override
	public String getMajorVersionSQL(String versionColumn) {
		// the major version is the part before the first '.'
		return "CAST(SUBSTR(" + versionColumn + ", 1, LOCATE('.', " + versionColumn + ")-1) AS INTEGER)";
	}

	/**
	 * Each of these checks compares against one Derby SQL state and returns false for any other
	 * state or for null.
	 */
	@Override
	public boolean isTableDoesNotExistException(SQLException e) {
		return "42X05".equals(e.getSQLState());
	}

	@Override
	public boolean isForeignKeyConstraintViolationException(SQLException e) {
		return "23503".equals(e.getSQLState());
	}

	@Override
	public boolean isUniqueKeyConstraintViolationException(SQLException e) {
		return "23505".equals(e.getSQLState());
	}

	@Override
	public boolean hasTenantDatabasePasswordSupport() {
		return false;
	}

	/**
	 * Names the property that setDefaultConnectionProperties copies into database.directory.
	 */
	@Override
	public String getDatabaseHostKey() {
		return "directory";
	}

}
