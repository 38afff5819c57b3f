package com.pelsavio.ds.api;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.profiling.ProfiledCode;
import com.pelsavio.ds.profiling.ProfilingService;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the /api resource implementations whose objects are rows of one table (the ID type is
 * T). Each implementation registers the fields of its objects that a SearchFilter may test, with
 * the column that holds them; getFilteredCriteria turns a filter into the database query and
 * filterPostProcess finishes the rows the query returned.
 *
 * The rows always come in ID order, ascending; a search for IDs less than a value is run
 * descending (so that maxItems keeps the IDs nearest to it) and turned back by
 * filterPostProcess. A field of a joined table is registered after addSearchSchemaTable for that
 * table; searching on it joins the table. Version fields can't be compared by the database: they
 * are tested in filterPostProcess.
 */
public abstract class API<T> {
	protected static final Log log = LogFactory.getLog(API.class);

	/** The largest number of objects a search returns, and the number when maxItems is unset. */
	public static final int MAX_ITEMS = 5000;

	/**
	 * Set while the request being served asked for the API documentation on the microservice port,
	 * so that the documentation shows the microservice-only resources.
	 */
	public static volatile boolean isMicroserviceCallSwagger = false;

	/** Builds the condition of a field that is no column, from the criterion that tests it. */
	public interface SearchWhereProvider {
		Where getWhere(SearchCriteria searchCriteria) throws SQLException;
	}

	private enum ColumnKind {
		STRING, NUMERIC, FOREIGN_KEY, BOOLEAN, INVERSE_BOOLEAN, DATE, CHOICE, VERSION, VIRTUAL_STRING
	}

	private static class SearchColumn {
		final String fieldName;
		final String joinName;
		final String columnName;
		final ColumnKind kind;
		final Map<String, Integer> choices;
		final SearchWhereProvider provider;

		SearchColumn(String fieldName, String joinName, String columnName, ColumnKind kind, Map<String, Integer> choices, SearchWhereProvider provider) {
			this.fieldName = fieldName;
			this.joinName = joinName;
			this.columnName = columnName;
			this.kind = kind;
			this.choices = choices;
			this.provider = provider;
		}
	}

	private static class SearchTable {
		final Class<?> persistentClass;
		final SchemaTable schemaTable;

		SearchTable(Class<?> persistentClass, SchemaTable schemaTable) {
			this.persistentClass = persistentClass;
			this.schemaTable = schemaTable;
		}
	}

	private final SchemaTable schemaTable;
	private final Map<String, SearchColumn> searchColumns = new LinkedHashMap<>();
	private final Map<String, SearchTable> searchTables = new LinkedHashMap<>();
	/** The table of the last addSearchSchemaTable; virtual fields added after it need its join. */
	private String lastJoinName;
	private ProfilingService profilingService;

	/**
	 * @param schemaTable the table of the objects, or null for an implementation that does not
	 *                    search
	 */
	protected API(SchemaTable schemaTable) {
		this.schemaTable = schemaTable;
	}

	// ---------------------------------------------------------------- registration

	protected void addStringSearchColumn(String fieldName, String columnName) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.STRING, null, null);
	}

	protected void addStringSearchColumn(String joinName, String fieldName, String columnName) {
		addSearchColumn(fieldName, joinName, columnName, ColumnKind.STRING, null, null);
	}

	protected void addNumericSearchColumn(String fieldName, String columnName) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.NUMERIC, null, null);
	}

	protected void addNumericSearchColumn(String joinName, String fieldName, String columnName) {
		addSearchColumn(fieldName, joinName, columnName, ColumnKind.NUMERIC, null, null);
	}

	/**
	 * A numeric field whose objects show 0 for a null column (no group, no relay list): a test
	 * treats null as 0.
	 */
	protected void addForeignKeySearchColumn(String fieldName, String columnName) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.FOREIGN_KEY, null, null);
	}

	protected void addBooleanSearchColumn(String fieldName, String columnName) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.BOOLEAN, null, null);
	}

	protected void addBooleanSearchColumn(String joinName, String fieldName, String columnName) {
		addSearchColumn(fieldName, joinName, columnName, ColumnKind.BOOLEAN, null, null);
	}

	/** A boolean field that is true where the column is false. */
	protected void addInverseBooleanSearchColumn(String joinName, String fieldName, String columnName) {
		addSearchColumn(fieldName, joinName, columnName, ColumnKind.INVERSE_BOOLEAN, null, null);
	}

	/** A date field; the column holds a date or milliseconds since the epoch. */
	protected void addDateSearchColumn(String fieldName, String columnName) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.DATE, null, null);
	}

	protected void addDateSearchColumn(String joinName, String fieldName, String columnName) {
		addSearchColumn(fieldName, joinName, columnName, ColumnKind.DATE, null, null);
	}

	/**
	 * An enumerated field: the column holds the value that choices gives for the name a client
	 * sends (see APIEnum.getValueMap).
	 */
	protected void addChoiceSearchColumn(String fieldName, String columnName, Map<String, Integer> choices) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.CHOICE, choices, null);
	}

	/** A version field, tested in filterPostProcess. */
	protected void addVersionSearchColumn(String fieldName, String columnName) {
		addSearchColumn(fieldName, null, columnName, ColumnKind.VERSION, null, null);
	}

	/**
	 * A string field that is no column: provider builds its condition. It belongs to the table of
	 * the last addSearchSchemaTable, which is joined when the field is searched.
	 */
	protected void addVirtualStringSearchColumn(String fieldName, SearchWhereProvider provider) {
		addSearchColumn(fieldName, lastJoinName, null, ColumnKind.VIRTUAL_STRING, null, provider);
	}

	/**
	 * Registers a table that fields can be searched in, under joinName. It is joined to the
	 * objects' table on the key they share.
	 */
	protected void addSearchSchemaTable(String joinName, Class<?> persistentClass, SchemaTable table) {
		searchTables.put(joinName, new SearchTable(persistentClass, table));
		lastJoinName = joinName;
	}

	private void addSearchColumn(String fieldName, String joinName, String columnName, ColumnKind kind, Map<String, Integer> choices, SearchWhereProvider provider) {
		if (joinName != null && !searchTables.containsKey(joinName)) {
			throw new IllegalArgumentException("No search table " + joinName + " for field " + fieldName);
		}
		searchColumns.put(fieldName, new SearchColumn(fieldName, joinName, columnName, kind, choices, provider));
	}

	/**
	 * An extra condition that a search on the field needs (for a joined field, the one that picks
	 * the rows of the joined table that belong to the field), or null for none.
	 */
	public Where getSearchWhere(String fieldName, String joinName) {
		return null;
	}

	// ---------------------------------------------------------------- searching

	/**
	 * The query for the objects that pass every criterion of the filter (all objects for a null
	 * filter), ordered by ID and limited to maxItems (5000 at most).
	 *
	 * @throws BadRequestException when a criterion names no searchable field, lacks its value or
	 *                             tests a field in a way its kind does not allow
	 */
	public Criteria getFilteredCriteria(SearchFilter searchFilter, ILimitedContext context) throws SQLException {
		Criteria criteria = new Criteria();
		if (schemaTable == null) {
			return criteria;
		}
		SchemaColumn<?> primaryKey = PersistentPeer.getPrimaryKeySchemaColumn(schemaTable.getSchemaColumns());
		String tableName = schemaTable.getTableName();
		Set<String> joined = new HashSet<>();
		boolean postProcessed = false;

		if (searchFilter != null && searchFilter.getSearchCriteria() != null) {
			for (SearchCriteria searchCriteria : searchFilter.getSearchCriteria()) {
				if (searchCriteria == null) {
					throw badRequest("search.emptyCriteria");
				}
				if (isIDCriteria(searchCriteria)) {
					criteria.and(getIDWhere(searchCriteria, primaryKey, tableName));
					continue;
				}
				SearchColumn column = getSearchColumn(searchCriteria);
				if (column.kind == ColumnKind.VERSION && searchCriteria.getNullTest() == null) {
					// validated now, tested on the rows
					getVersionTest(searchCriteria);
					postProcessed = true;
					continue;
				}
				if (column.joinName != null && joined.add(column.joinName)) {
					join(criteria, column.joinName, primaryKey, tableName);
				}
				criteria.and(getColumnWhere(searchCriteria, column, tableName));
				Where extra = getSearchWhere(column.fieldName, column.joinName);
				if (extra != null) {
					criteria.and(extra);
				}
			}
		}

		if (primaryKey != null) {
			criteria.orderBy(tableName, primaryKey.getName(), primaryKey.getType(), !isDescending(searchFilter));
		}
		if (!joined.isEmpty()) {
			// a row of a joined table per object would repeat the object
			criteria.setDistinct();
		}
		if (!postProcessed) {
			criteria.setMaxRows(getMaxItems(searchFilter));
		}
		return criteria;
	}

	/**
	 * Finishes the rows of a query from getFilteredCriteria: drops repeated rows and those that
	 * fail a version criterion, turns a descending result into ID order, and cuts it to maxItems.
	 */
	@SuppressWarnings("rawtypes")
	public void filterPostProcess(SearchFilter searchFilter, List<? extends PersistentReadableObject> rows) {
		if (rows == null) {
			return;
		}
		Set<Object> seen = new HashSet<>();
		for (Iterator<? extends PersistentReadableObject> it = rows.iterator(); it.hasNext(); ) {
			PersistentReadableObject row = it.next();
			SchemaColumn<?> key = row.getPrimaryKeySchemaColumn();
			Object id = key == null ? null : row.getProperty(key.getName());
			if (id != null && !seen.add(id)) {
				it.remove();
			}
			else if (!passesVersionCriteria(searchFilter, row)) {
				it.remove();
			}
		}
		if (isDescending(searchFilter)) {
			Collections.reverse(rows);
		}
		int maxItems = getMaxItems(searchFilter);
		if (rows.size() > maxItems) {
			if (isDescending(searchFilter)) {
				// the rows nearest below the ID are the last ones now
				rows.subList(0, rows.size() - maxItems).clear();
			} else {
				rows.subList(maxItems, rows.size()).clear();
			}
		}
	}

	/**
	 * True for the ID tests that ask for the objects below an ID ("lt", "le"), which are searched
	 * in descending order.
	 */
	protected boolean isDescending(String idTestName) {
		return "lt".equals(idTestName) || "le".equals(idTestName);
	}

	private boolean isDescending(SearchFilter searchFilter) {
		if (searchFilter == null || searchFilter.getSearchCriteria() == null) {
			return false;
		}
		for (SearchCriteria searchCriteria : searchFilter.getSearchCriteria()) {
			if (searchCriteria != null && searchCriteria.getIDValue() != null && searchCriteria.getIDTest() != null) {
				return isDescending(searchCriteria.getIDTest().getName());
			}
		}
		return false;
	}

	private static int getMaxItems(SearchFilter searchFilter) {
		Integer maxItems = searchFilter == null ? null : searchFilter.getMaxItems();
		if (maxItems == null) {
			return MAX_ITEMS;
		}
		if (maxItems <= 0) {
			throw badRequest("search.invalidMaxItems", maxItems);
		}
		return Math.min(maxItems, MAX_ITEMS);
	}

	private static boolean isIDCriteria(SearchCriteria searchCriteria) {
		return searchCriteria.getIDTest() != null || searchCriteria.getIDValue() != null;
	}

	private SearchColumn getSearchColumn(SearchCriteria searchCriteria) {
		String fieldName = searchCriteria.getFieldName();
		if (fieldName == null) {
			throw badRequest("search.missingFieldName");
		}
		SearchColumn column = searchColumns.get(fieldName);
		if (column == null) {
			throw badRequest("search.unknownField", fieldName);
		}
		return column;
	}

	private Where getIDWhere(SearchCriteria searchCriteria, SchemaColumn<?> primaryKey, String tableName) {
		if (searchCriteria.getIDValue() == null || primaryKey == null) {
			throw badRequest("search.missingValue", "idValue");
		}
		SearchCriteria.IDTest test = searchCriteria.getIDTest() == null ? SearchCriteria.IDTest.EQUAL : searchCriteria.getIDTest();
		Object value = toColumnType(primaryKey.getType(), searchCriteria.getIDValue().doubleValue(), "idValue");
		return new Where(tableName, primaryKey.getName(), StringUtilities.getWhereOperator(test.getName()), primaryKey.getType(), value);
	}

	/**
	 * Joins the table of joinName on the key it shares with the objects' table: its primary key
	 * held by the objects' table, else the objects' key held by it.
	 */
	private void join(Criteria criteria, String joinName, SchemaColumn<?> primaryKey, String tableName) {
		SearchTable searchTable = searchTables.get(joinName);
		SchemaColumn<?> joinKey = PersistentPeer.getPrimaryKeySchemaColumn(searchTable.schemaTable.getSchemaColumns());
		String mainColumn;
		String joinColumn;
		if (joinKey != null && schemaTable.getSchemaColumn(joinKey.getName()) != null) {
			mainColumn = joinKey.getName();
			joinColumn = joinKey.getName();
		} else {
			mainColumn = primaryKey.getName();
			joinColumn = primaryKey.getName();
			for (SchemaColumn<?> column : searchTable.schemaTable.getSchemaColumns()) {
				if (column.isForeignKey() && mainColumn.equalsIgnoreCase(column.getForeignColumnName())) {
					joinColumn = column.getName();
					break;
				}
			}
		}
		criteria.join(Joins.LEFT, searchTable.persistentClass, joinColumn, tableName, mainColumn);
	}

	private Where getColumnWhere(SearchCriteria searchCriteria, SearchColumn column, String mainTableName) throws SQLException {
		if (column.kind == ColumnKind.VIRTUAL_STRING) {
			fillStringDefaults(searchCriteria);
			if (searchCriteria.getStringValue() == null) {
				throw badRequest("search.missingValue", "stringValue");
			}
			return column.provider.getWhere(searchCriteria);
		}

		String table = column.joinName == null ? mainTableName : searchTables.get(column.joinName).schemaTable.getTableName();
		SchemaTable columnTable = column.joinName == null ? schemaTable : searchTables.get(column.joinName).schemaTable;
		SchemaColumn<?> schemaColumn = columnTable.getSchemaColumn(column.columnName);
		Types.Type type = schemaColumn == null ? Types.VARCHAR : schemaColumn.getType();
		String columnName = schemaColumn == null ? column.columnName : schemaColumn.getName();

		if (searchCriteria.getNullTest() != null) {
			return new Where(table, columnName, searchCriteria.getNullTest() ? Where.Operator.IS_NULL : Where.Operator.IS_NOT_NULL);
		}

		switch (column.kind) {
			case STRING: {
				fillStringDefaults(searchCriteria);
				if (searchCriteria.getStringValue() == null) {
					throw badRequest("search.missingValue", "stringValue");
				}
				boolean equal = searchCriteria.getStringTest() == SearchCriteria.StringTest.EQUAL;
				Where.Operator operator = searchCriteria.isStringWildcards()
						? (equal ? Where.Operator.LIKE : Where.Operator.NOT_LIKE)
						: (equal ? Where.Operator.EQUAL : Where.Operator.NOT_EQUAL);
				if (schemaColumn != null && schemaColumn.isCaseInsensitive()) {
					operator = searchCriteria.isStringWildcards()
							? (equal ? Where.Operator.LIKE_CASE_INSENSITIVE : Where.Operator.NOT_LIKE_CASE_INSENSITIVE)
							: (equal ? Where.Operator.EQUAL_CASE_INSENSITIVE : Where.Operator.NOT_EQUAL_CASE_INSENSITIVE);
				}
				return new Where(table, columnName, operator, type, searchCriteria.getStringValue());
			}
			case NUMERIC:
			case FOREIGN_KEY: {
				searchCriteria.stringCriteriaToNumericCriteria();
				if (searchCriteria.getNumericValue() == null) {
					throw badRequest("search.missingValue", "numericValue");
				}
				SearchCriteria.NumericTest test = searchCriteria.getNumericTest() == null ? SearchCriteria.NumericTest.EQUAL : searchCriteria.getNumericTest();
				double number = searchCriteria.getNumericValue();
				Where.Operator operator = StringUtilities.getWhereOperator(test.getName());
				Where where = new Where(table, columnName, operator, type, toColumnType(type, number, "numericValue"));
				if (column.kind == ColumnKind.FOREIGN_KEY && compare(0, number, test)) {
					// the objects show 0 for none
					where = where.or(new Where(table, columnName, Where.Operator.IS_NULL));
				}
				return where;
			}
			case BOOLEAN:
			case INVERSE_BOOLEAN: {
				boolean test = searchCriteria.getBooleanTest() == null || searchCriteria.getBooleanTest();
				if (column.kind == ColumnKind.INVERSE_BOOLEAN) {
					test = !test;
				}
				return new Where(table, columnName, Where.Operator.EQUAL, Types.BOOLEAN, test);
			}
			case DATE: {
				Where where = null;
				if (searchCriteria.getFirstDateValue() != null) {
					boolean inclusive = searchCriteria.getFirstDateInclusive() == null || searchCriteria.getFirstDateInclusive();
					where = new Where(table, columnName, inclusive ? Where.Operator.GREATER_THAN_OR_EQUAL_TO : Where.Operator.GREATER_THAN, type, toDateValue(type, searchCriteria.getFirstDateValue()));
				}
				if (searchCriteria.getLastDateValue() != null) {
					boolean inclusive = searchCriteria.getLastDateInclusive() == null || searchCriteria.getLastDateInclusive();
					Where last = new Where(table, columnName, inclusive ? Where.Operator.LESS_THAN_OR_EQUAL_TO : Where.Operator.LESS_THAN, type, toDateValue(type, searchCriteria.getLastDateValue()));
					where = where == null ? last : where.and(last);
				}
				if (where == null) {
					throw badRequest("search.missingValue", "firstDateValue");
				}
				return where;
			}
			case CHOICE: {
				String choice = searchCriteria.getChoiceValue();
				SearchCriteria.ChoiceTest test = searchCriteria.getChoiceTest();
				if (choice == null && searchCriteria.getStringValue() != null) {
					choice = searchCriteria.getStringValue();
					if (test == null && searchCriteria.getStringTest() == SearchCriteria.StringTest.NOT_EQUAL) {
						test = SearchCriteria.ChoiceTest.NOT_EQUAL;
					}
				}
				if (choice == null) {
					throw badRequest("search.missingValue", "choiceValue");
				}
				Integer value = column.choices.get(choice);
				if (value == null) {
					throw badRequest("search.invalidChoice", choice, column.fieldName);
				}
				return new Where(table, columnName, test == SearchCriteria.ChoiceTest.NOT_EQUAL ? Where.Operator.NOT_EQUAL : Where.Operator.EQUAL, type, toColumnType(type, value, "choiceValue"));
			}
			default:
				throw badRequest("search.invalidTest", column.fieldName);
		}
	}

	private static void fillStringDefaults(SearchCriteria searchCriteria) {
		if (searchCriteria.getStringTest() == null) {
			searchCriteria.setStringTest(SearchCriteria.StringTest.EQUAL);
		}
		if (searchCriteria.isStringWildcards() == null) {
			searchCriteria.setStringWildcards(Boolean.TRUE);
		}
	}

	/** The value as the column's Java type; a whole number is required for an integer column. */
	private static Object toColumnType(Types.Type type, double value, String valueName) {
		switch (type) {
			case INTEGER:
			case SMALLINT:
				if (value != Math.rint(value) || value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
					throw badRequest("search.invalidValue", valueName);
				}
				return Integer.valueOf((int) value);
			case BIGINT:
				if (value != Math.rint(value)) {
					throw badRequest("search.invalidValue", valueName);
				}
				return Long.valueOf((long) value);
			default:
				return Double.valueOf(value);
		}
	}

	private static Object toDateValue(Types.Type type, long millis) {
		if (type == Types.DATE || type == Types.TIMESTAMP) {
			return new Date(millis);
		}
		return Long.valueOf(millis);
	}

	/** Whether left passes the numeric test against right. */
	private static boolean compare(double left, double right, SearchCriteria.NumericTest test) {
		switch (test) {
			case LESS_THAN: return left < right;
			case LESS_THAN_OR_EQUAL: return left <= right;
			case GREATER_THAN_OR_EQUAL: return left >= right;
			case GREATER_THAN: return left > right;
			case NOT_EQUAL: return left != right;
			default: return left == right;
		}
	}

	private static SearchCriteria.VersionTest getVersionTest(SearchCriteria searchCriteria) {
		if (searchCriteria.getVersionValue() == null && searchCriteria.getStringValue() != null) {
			searchCriteria.setVersionValue(searchCriteria.getStringValue());
			if (searchCriteria.getVersionTest() == null && searchCriteria.getStringTest() == SearchCriteria.StringTest.NOT_EQUAL) {
				searchCriteria.setVersionTest(SearchCriteria.VersionTest.NOT_EQUAL);
			}
		}
		if (searchCriteria.getVersionValue() == null) {
			throw badRequest("search.missingValue", "versionValue");
		}
		if (!StringUtilities.isValidVersionString(searchCriteria.getVersionValue())) {
			throw badRequest("search.invalidValue", "versionValue");
		}
		return searchCriteria.getVersionTest() == null ? SearchCriteria.VersionTest.EQUAL : searchCriteria.getVersionTest();
	}

	@SuppressWarnings("rawtypes")
	private boolean passesVersionCriteria(SearchFilter searchFilter, PersistentReadableObject row) {
		if (searchFilter == null || searchFilter.getSearchCriteria() == null) {
			return true;
		}
		for (SearchCriteria searchCriteria : searchFilter.getSearchCriteria()) {
			if (searchCriteria == null || isIDCriteria(searchCriteria) || searchCriteria.getNullTest() != null) {
				continue;
			}
			SearchColumn column = searchColumns.get(searchCriteria.getFieldName());
			if (column == null || column.kind != ColumnKind.VERSION) {
				continue;
			}
			SearchCriteria.VersionTest test = getVersionTest(searchCriteria);
			Object value = row.getProperty(column.columnName);
			if (value == null) {
				return false;
			}
			int c = StringUtilities.compareSoftwareVersionStrings(value.toString(), searchCriteria.getVersionValue());
			boolean passes;
			switch (test) {
				case LESS_THAN: passes = c < 0; break;
				case LESS_THAN_OR_EQUAL: passes = c <= 0; break;
				case GREATER_THAN_OR_EQUAL: passes = c >= 0; break;
				case GREATER_THAN: passes = c > 0; break;
				case NOT_EQUAL: passes = c != 0; break;
				default: passes = c == 0;
			}
			if (!passes) {
				return false;
			}
		}
		return true;
	}

	private static BadRequestException badRequest(String key, Object... formatObjects) {
		return new BadRequestException(new Resource(APIPlugin.NAMESPACE, key, formatObjects));
	}

	// ---------------------------------------------------------------- conversion

	/** Milliseconds since the epoch, as the objects show dates; null for none. */
	protected static Long convert(Date date) {
		return date == null ? null : date.getTime();
	}

	/** The constant names of the values, as they are stored; null for none. */
	protected static <E extends Enum<E>> String[] convert(E[] values) {
		if (values == null) {
			return null;
		}
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		return names;
	}

	// ---------------------------------------------------------------- profiling

	/** Starts timing a request of the service for the context's tenant. */
	protected ProfiledCode.ProfiledCodeRequest profilingStart(ILimitedContext context, ProfilingService.ServiceName serviceName) {
		profilingService = ProfilingService.getService(context == null ? null : context.getTenantInfo(), serviceName);
		ProfiledCode.ProfiledCodeRequest request = new ProfiledCode.ProfiledCodeRequest(getClass().getSimpleName());
		profilingService.requestStarting(request);
		return request;
	}

	protected void profilingEnd(ProfiledCode.ProfiledCodeRequest request) {
		if (profilingService != null && request != null) {
			profilingService.requestFinished(request);
		}
	}
}
