package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.EmbeddedInstance;
import com.dranotix.persistence1.db.MemoryInstance;
import com.dranotix.persistence1.db.MySQLInstance;
import com.dranotix.persistence1.db.OracleInstance;
import com.dranotix.persistence1.db.PostgresqlInstance;
import com.dranotix.persistence1.db.SqlServerInstance;
import com.dranotix.persistence1.db.StartupInstance;
import com.dranotix.persistence1.exceptions.SchemaValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class that runs a variety of sanity checks on the tables defined.
 */
public class SchemaValidator {
	protected static final Log log = LogFactory.getLog(SchemaValidator.class);

	/**
	 * Rebuilds the persistent classes' schema definitions. T lets a caller pass its own checked
	 * exception type up through validate.
	 */
	@FunctionalInterface
	public interface ReinitializeCallback<T extends Exception> {
		public void reinitialize() throws T;

	}

	/**
	 * Validates the tables against every supported DBInstance, reinitializing
	 * through the callback, and ensures that the table, column and index names
	 * stay the same after reinitialization.
	 */
	public static <T extends Exception> void validate(Persistence1Interface persistence1, Class<? extends PersistentObject<?>>[] classes,
			ReinitializeCallback<T> callback) throws SchemaValidationException, T {

		// Every supported back end is tried, so a size or index limit that only one database
		// enforces still fails validation.
		DBInstance[] instances = { new MemoryInstance(), new EmbeddedInstance(), new SqlServerInstance(), new PostgresqlInstance(), new MySQLInstance(),
				new OracleInstance() };

		if (classes == null) {
			fail("Unable to validate schema, no classes found.");
		}

		// Only allowed while the StartupInstance is installed, because validateImpl swaps the
		// active instance with setDBInstance for each back end.
		if (!(persistence1.getDBInstance() instanceof StartupInstance)) {
			fail("Unable to run SchemaValidation while the database is active.");
		}

		validateImpl(persistence1, classes, instances, callback);

	}

	/**
	 * Validate the currently active tableName set and DBInstance. Not as a
	 * extensive test as the other validateSchema call.
	 */
	public static void validateLive(Persistence1Interface persistence1, Class<? extends PersistentObject<?>>[] classes)
			throws SchemaValidationException {

		// Checks only the currently installed instance. A null callback means no reinitialization
		// and a single pass over the tables.
		validateImpl(persistence1, classes, new DBInstance[] { persistence1.getDBInstance() }, null);

	}

	/**
	 * Validate the list of classes using the passed array of DBInstance
	 * classes. Throws a special exception for runtime (typed as T) for the
	 * callback. Null callback disables the rest of the setup.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Exception> void validateImpl(Persistence1Interface persistence1, Class<? extends PersistentObject<?>>[] classes,
			DBInstance[] instances, ReinitializeCallback<T> callback) throws SchemaValidationException, T {

		// Null classes validate nothing and raise no error on this path; validate rejects null
		// before reaching here.
		if (classes != null) {
			// Filled from instances made before reinitialization. testTable looks tables up here
			// by name to tell T0 tables from TN tables.
			HashMap<String, Object> tableNameToObject = new HashMap<String, Object>();
			HashMap<String, String> tableNames = new HashMap<String, String>();
			HashMap<String, Set<String>> indexNames = new HashMap<String, Set<String>>();
			HashMap<String, Set<String>> columnsNames = new HashMap<String, Set<String>>();

			// record the names before the callback reinitializes the classes

			for (@SuppressWarnings("rawtypes")
			Class c : classes) {

				PersistentObject<?> o;
				try {
					// Every class needs an accessible no-argument constructor; failures are
					// wrapped in SchemaValidationException.
					o = (PersistentObject<?>) c.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new SchemaValidationException(e);
				}

				SchemaTable st = o.getSchemaTable();

				Set<String> i = new HashSet<String>();
				// Indices depend on the DB instance and may be null, which records an empty set.
				if (st.getSchemaIndices(persistence1.getDBInstance()) != null) {
					for (SchemaIndex si : st.getSchemaIndices(persistence1.getDBInstance())) {
						i.add(si.getIndexName());
					}
				}
				indexNames.put(c.getName(), i);

				Set<String> s = new HashSet<String>();
				for (SchemaColumn<?> sc : st.getSchemaColumns()) {
					s.add(sc.getName());
				}
				columnsNames.put(c.getName(), s);

				tableNames.put(c.getName(), st.getTableName());
				tableNameToObject.put(st.getTableName(), o);
			}

			// The snapshot above must be taken before this call, otherwise both sides of the
			// comparison below would come from the same state.
			if (callback != null) {
				callback.reinitialize();
			}

			for (@SuppressWarnings("rawtypes")
			Class c : classes) {
				PersistentObject<?> o;
				try {
					o = (PersistentObject<?>) c.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new SchemaValidationException(e);
				}

				SchemaTable st = o.getSchemaTable();
				// Never null here, because the first loop put an entry for every class name.
				Set<String> i = indexNames.get(c.getName());
				if (st.getSchemaIndices(persistence1.getDBInstance()) != null) {
					for (SchemaIndex si : st.getSchemaIndices(persistence1.getDBInstance())) {
						// Each index name after reinitialization must have been present before it.
						if (!i.contains(si.getIndexName())) {
							fail(st.getTableName() + " had a different index initailly compared to the reinitialized value for: " + si.getIndexName());
						}
					}
				}

				Set<String> s = columnsNames.get(c.getName());
				for (SchemaColumn<?> sc : st.getSchemaColumns()) {
					if (!s.contains(sc.getName())) {
						fail(st.getTableName() + " had a different columnName initailly compared to the reinitialized value for: " + sc.getName());
					}
				}

				if (!tableNames.get(c.getName()).equals(st.getTableName())) {
					fail(st.getTableName() + " had a different tableName initailly compared to the reinitialized");
				}
			}

			// do the actual instance tests (runs through emulating a live
			// instance)
			if (callback != null) {

				/*
				 * just because the objects were initialize doesn't mean that
				 * the ordering was fulfilled.
				 */
				for (int x = 0; x < 4; x++) {
					// Each of the four passes visits every instance in turn, so each instance is
					// entered after every other one at least once.
					for (DBInstance i : instances) {

						// on alternative schema forms give an opportunity to
						// install initializer blocks
						persistence1.setDBInstance(i);
						// Reinitialize after switching the instance so definitions that depend on
						// it are rebuilt for that instance.
						callback.reinitialize();

						// Create order is recomputed after every reinitialization, since
						// dependencies come from the freshly built schema.
						List<PersistentObject<?>> tablesInCreateOrder = SchemaManager.getPersistentObjectsByDependency(classes);
						testTables(persistence1.getDBInstance(), tablesInCreateOrder, tableNameToObject, i);
					}

				}

			} else {
				List<PersistentObject<?>> tablesInCreateOrder = SchemaManager.getPersistentObjectsByDependency(classes);
				// With no callback, instances holds only the live instance passed by validateLive.
				testTables(persistence1.getDBInstance(), tablesInCreateOrder, tableNameToObject, instances[0]);
			}
		}
	}

	/**
	 * Test the list of tables in create order.
	 */
	private static void testTables(DBInstance dbInstance, List<PersistentObject<?>> tablesInCreateOrder,
			HashMap<String, Object> tableNameToObject, DBInstance i) throws SchemaValidationException {

		// Tables are checked in create order, and the first failure stops the run.
		for (PersistentObject<?> t : tablesInCreateOrder) {
			testTable(dbInstance, t, tableNameToObject, i);
		}
	}

	/**
	 * Individual table test
	 */
	private static void testTable(DBInstance dbInstance, PersistentObject<?> t, HashMap<String, Object> tableNameToObject, DBInstance i)
			throws SchemaValidationException {

		SchemaTable table = t.getSchemaTable();

		String tableName = table.getTableName();
		SchemaColumn<?>[] columns = table.getSchemaColumns();
		SchemaIndex[] indices = table.getSchemaIndices(dbInstance);
		// Holds "table.column" targets already reached by a cascading foreign key from this table;
		// a second cascade to the same target fails.
		HashSet<String> fkCascade = new HashSet<String>();
		boolean foundPK = false;

		// validate each column
		for (SchemaColumn<?> c : columns) {
			String columnName = c.getName();
			Types.Type columnType = c.getType();
			String y = tableName + "." + columnName + " (" + i.getClass().getSimpleName() + ")";

			if (c.isPrimaryKey()) {
				foundPK = true;
			}
			if (c.isPrimaryKey() && !c.getType().equals(Types.INTEGER) && !c.getType().equals(Types.BIGINT)) {
				fail("Use of a invalid primary key type on: " + tableName + ". Only INTEGER and BIGINT are fully supported.");
			}
			// Size and limit both come from the instance under test, so one column can pass on one
			// back end and fail on another.
			if (columnType.equals(Types.VARCHAR) && c.getSize(i) > i.getMaxSqlVarchar()) {
				fail("Size of column: " + y + " is too long");
			}
			if (columnType.equals(Types.VARBINARY) && c.getSize(i) > i.getMaxSqlVarbinary()) {
				fail("Size of column: " + y + " is too long");
			}
			if (columnType.equals(Types.CHAR) && c.getSize(i) > i.getMaxSqlChar()) {
				fail("Size of column: " + y + " is too long");
			}

			// Sized types need at least 1, so a size of 0 fails.
			if (columnType.equals(Types.VARCHAR) && c.getSize(i) < 1) {
				fail("Size of column: " + y + " is too short");
			}
			if (columnType.equals(Types.VARBINARY) && c.getSize(i) < 1) {
				fail("Size of column: " + y + " is too short");
			}
			if (columnType.equals(Types.CHAR) && c.getSize(i) < 1) {
				fail("Size of column: " + y + " is too short");
			}

			// Only null or an empty byte array is accepted. new byte[0] passes, while {1} or a
			// String fails.
			if (columnType.equals(Types.LONGVARBINARY) && (c.getDefaultValue() != null) && (!(c.getDefaultValue() instanceof byte[])
					|| (((byte[]) c.getDefaultValue()).length > 0))) {
				fail("Default value specified for long var binary column " + y);
			}

			// Only null or "" is accepted; any non-empty string or non-String default fails.
			if (columnType.equals(Types.LONGVARCHAR) && (c.getDefaultValue() != null) && (!(c.getDefaultValue() instanceof String) || (((String) c.getDefaultValue()).length() > 0))) {
				fail("Default value specified for long var char column " + y);
			}

			// check for ambiguous foreign key delete restrictions
			if (c.isForeignKey() && c.getOnDelete().equals(SchemaColumn.CASCADE)) {
				String key = c.getForeignTableName() + "." + c.getForeignColumnName();
				if (fkCascade.contains(key)) {
					fail("Column: " + y + " contains an invalid double cascade");
				} else {
					fkCascade.add(key);
				}
			}

			// check for invalid foreign key type from TN (temporary table) on
			// to T0.
			if (c.isForeignKey()) {
				String foreignTableName = c.getForeignTableName();
				// A TN table may not reference a T0 table. A foreign table missing from the map
				// gives null, which is neither type, so it passes.
				boolean foreignT0 = tableNameToObject.get(foreignTableName) instanceof T0PersistentObject;
				boolean thisTN = tableNameToObject.get(tableName) instanceof TNPersistentObject;

				if (foreignT0 && thisTN) {
					fail("Invalid FK from TN to T0 from: " + y + " to: " + foreignTableName);
				}
			}

			// Unique columns must be non-null; the message names Derby as the database that needs
			// this.
			if (c.isUnique() && c.isAllowNull()) {
				fail(String.format("Column [%s] in table [%s] is unique but allows nulls. Not supported by Derby", columnName, tableName));
			}

			// Uses the live dbInstance, not i, and doubles the size. For example, VARCHAR(500)
			// needs getMaxSqlIndex() of at least 1000.
			if (c.isUnique() && columnType.equals(Types.VARCHAR) && ((c.getSize(dbInstance)) * 2) > dbInstance.getMaxSqlIndex()) {
				fail("Column " + y + " has a unique constraint but is too long for an index");
			}

		}

		// check if unique can have null (generic check on nullability)
		if (indices != null) {
			for (SchemaIndex x : indices) {
				for (SchemaIndex.Column column : x.getColumns()) {
					String columnName = column.getColumnName();
					SchemaColumn<?> schemaColumn = table.get(columnName);
					// Unique indices may not contain nullable columns; the lock3s table is exempt.
					if (x.isUnique() && schemaColumn.isAllowNull() && !tableName.equals("lock3s")) {
						fail("Index " + x.getIndexName() + " contains a nullable column: " + columnName);
					}
				}
			}
		}

	}

	/**
	 * Logs before throwing so the message reaches the log even where the exception is caught.
	 */
	private static void fail(String s) throws SchemaValidationException {
		log.error(s);
		throw new SchemaValidationException(s);
	}

}
