package com.dranotix.persistence1;
import com.dranotix.persistence1.db.DBInstance;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static query helpers that build SQL for a schema table, bind the criteria parameters, and map
 * rows back into persistent objects or aggregate values.
 */
public class PersistentPeer {
	private static final Log log = LogFactory.getLog(PersistentPeer.class);
	
	/**
	 * Selects the SQL shape that getSelectQuery builds and setParametersWithValidation binds for.
	 */
	enum QueryType {
		NORMAL,
		COUNT,
		SUM,
		MAX,
		MIN,
		FORUPDATE,
		FORUPDATE_FULLLOCK
	}
	
	/**
	 * Runs a select and returns one object per row. Paging totals, the unbounded total and the
	 * populated joined sub-objects are written back into the criteria and the objects.
	 */
	private static <T extends PersistentReadableObject<?>> List<T> doSelect(IPersistentObjectFactory<T> pof, Criteria criteriaParameter, boolean forUpdate, boolean fullTableLock, boolean withCriteriaProcessor, IDBSession session) throws SQLException {
		T object;
		List<T> list = new ArrayList<T>();
		object = pof.newInstance();
		SchemaTable schemaTable = object.getSchemaTable();
		SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
		DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
		String tableName = schemaTable.getTableName();
		Criteria criteria = withCriteriaProcessor ? applyCriteriaProcessor(schemaTable.getTableName(), criteriaParameter) : criteriaParameter;
		if (object instanceof PersistentViewObject) {
			// For queries against views for example, we want to default the propertiesToPopulate to the Views supported properties.
			PersistentViewObject pv = (PersistentViewObject)object;
			if (criteria.getPropertiesToPopulate() != null) { // should be null in this case
				throw new SQLException("PersistentViewObject must not use the properties to populate feature.");
			}
			// This changes the criteria object the query uses. When no processor replaces it, a
			// second view select with the same Criteria fails the check above.
			criteria.addPropertiesToPopulate(pv.getPropertiesSupported());
		}
		if (criteria.isUsingLimitAndOffset()) {
			// Offset paging needs a stable row order, or pages could overlap or skip rows.
			if (criteria.getOrderBy() == null) {
				throw new SQLException("Paging requires an order by");
			}
		}
		HashSet<String> populate = criteria.getPropertiesToPopulate();
		boolean isPersistentObject = object instanceof PersistentObject;
		boolean usingJoins = usingJoins(criteria);
		
		preWhere(criteria.getWhere(), session);
		
		QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo()); 
		QueryType queryType = forUpdate ?  (fullTableLock ? QueryType.FORUPDATE_FULLLOCK : QueryType.FORUPDATE) : QueryType.NORMAL;
		String query = getSelectQuery(dbInstance, tableName, columnsFromSchemaColumns(columns), usingJoins, criteria, queryType, tracebackData);
		if (log.isDebugEnabled()) {
			log.debug("doSelect - JDBC query is\n\t"+ query);
		}
		
		// Scrolling is needed only for paging, because rs.absolute and rs.last below move the
		// cursor directly.
		int resultSetType = criteria.isUsingLimitAndOffset() ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
			try (PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, resultSetType, ResultSet.CONCUR_READ_ONLY)) {
				setParametersWithValidation(dbInstance, criteria, queryType, ps, 1);
				if (criteria.getMaxRows() > 0) {
					if (criteria.isCalculateUnboundedTotal()) {
						// count the matching rows without ordering
						OrderBy orderBy = criteria.getOrderBy();
						criteria.setOrderBy(null);
						criteria.setUnboundedTotal(doCount(object, criteria, session));
						criteria.setOrderBy(orderBy);
					}
					ps.setMaxRows(criteria.getMaxRows());
				}
				try (ResultSet rs = ps.executeQuery()) {
					if (rs != null) {
						int numRows = 0;
						if (!canUseQueryLimit(dbInstance) && criteria.isUsingLimitAndOffset()) {
							if (criteria.getOffset() > 0) {
								// Skips the offset rows client-side. For example, with offset 20
								// the next rs.next() lands on row 21.
								rs.absolute(criteria.getOffset()); // advance to start at the correct row
							}
						}
						Types.Type[] typeMap;
						String[] nameMap;
						boolean[] allowNullsMap;
						boolean[] autoIncrementsMap;
						{
							int totalColumns = columns.length;
							typeMap = new Types.Type[totalColumns];
							nameMap = new String[totalColumns];
							allowNullsMap = new boolean[totalColumns];
							autoIncrementsMap = new boolean[totalColumns];
						}
						int index = 0;
						for (SchemaColumn<?> column : columns) {
							// Only requested columns are read, in schema order. The query must
							// select them in this same order, since they are read by position
							// 1..resultColumns.
							if (populate == null || populate.contains(column.getName())) {
								typeMap[index] = column.getType();
								nameMap[index] = column.getName();
								allowNullsMap[index] = column.isAllowNull();
								autoIncrementsMap[index] = column.isAutoIncrement();
								index++;
							}
						}
						int resultColumns = index;
						final int maxRowsToRead;
						if (criteria.isUsingLimitAndOffset() && criteria.getLimit() > 0) {
							maxRowsToRead = criteria.getLimit();
						} else if (criteria.getMaxRows() > 0) {
							maxRowsToRead = criteria.getMaxRows();
						} else {
							// One below Integer.MAX_VALUE so that numRows can still exceed it
							// without overflowing.
							maxRowsToRead = Integer.MAX_VALUE - 1;
						}
						while (rs.next()) {
							numRows++;
							if (criteria.isUsingLimitAndOffset()) { 
								criteria.setTotal(rs.getRow());
							} else {
								criteria.setTotal(numRows);
							}
							// The row past the page is counted into the total before the loop
							// stops. When numRows ends at maxRowsToRead + 1, more rows exist.
							if (numRows > maxRowsToRead) {
								break;
							}
							try {
								object = pof.newInstance();
								Map<String, Object> properties = new HashMap<String, Object>();
								object.setProperties(properties);
								for (int i = 0; i < resultColumns; i++) {
									properties.put(nameMap[i], dbInstance.getPropertyFromResultSet(tableName, typeMap[i], rs, i+1, allowNullsMap[i], autoIncrementsMap[i]));
								}
								// Join columns follow the base columns. After them come SUM,
								// SUMCOUNT and COUNT. All are read by position, so this order must
								// match the select list.
								int resultIndex = resultColumns+1;
								if (usingJoins) {
									// populate sub objects
									for (Joins.Join j : criteria.getJoins().getJoins()) {
										if (Joins.JoinType.AUTO_OBJECT.equals(j.getJoinType()) || j.getPropertiesToPopulate() != null) {
											Set<String> propertiesToPopulate = j.getPropertiesToPopulate();
											@SuppressWarnings({ "unchecked", "rawtypes" })
											PersistentReadableObject<?> subObject = ((Class<? extends PersistentReadableObject>)j.getClassToJoin()).newInstance();
											Map<String, Object> subProperties = subObject.getProperties();
											SchemaColumn<?> subObjectPrimaryKeySchemaColumn = getPrimaryKeySchemaColumn(subObject.getSchemaTable().getSchemaColumns());
											// A null primary key means the joined row is absent,
											// for example an outer join with no match. Its columns
											// are still stepped over so that later positions stay
											// aligned.
											boolean populated = dbInstance.getPropertyFromResultSet(j.getTable(), subObjectPrimaryKeySchemaColumn, rs, rs.findColumn(j.getDbAlias(subObjectPrimaryKeySchemaColumn.getName()))) != null;
											for (SchemaColumn<?> column : j.getSchemaColumns()) {
												if (propertiesToPopulate == null || propertiesToPopulate.contains(column.getName())) {
													if (populated) {
														subProperties.put(column.getName(), dbInstance.getPropertyFromResultSet(j.getTable(),column, rs, resultIndex));
													}
													resultIndex++;
												}
											}
											if (populated) {
												postSelectActions(subObject, session);
												object.getProperties().put(j.getTable(), subObject);
											}
										}
									}
								}
	
								// since we can sum through joins we can add an additional sum value result
								if (criteria.isWithSum()) {
									properties.put("SUM", dbInstance.getPropertyFromResultSet(tableName,Types.BIGINT, rs, resultIndex++, false, false));
									if (criteria.isWithSumCount()) {
										properties.put("SUMCOUNT", dbInstance.getPropertyFromResultSet(tableName,Types.BIGINT, rs, resultIndex++, false, false));
									}
								}
								// since we can count through joins we can add an additional count value result
								if (criteria.isWithCount()) {
									properties.put("COUNT", dbInstance.getPropertyFromResultSet(tableName,Types.BIGINT, rs, resultIndex++, false, false));
								}
								postSelectActions(object, session);
								list.add(object);
							} catch (Exception ex) {
								// Any failure while building an object or sub-object, including
								// reflective instantiation, surfaces as a SQLException.
								throw (SQLException) new SQLException("Unable to find object to populate").initCause(ex);
							}
						}
						if (criteria.isUsingLimitAndOffset()) {
							// For example, with offset 20, limit 10 and 7 rows read, the total is
							// 27.
							int totalNumRows = numRows + criteria.getOffset();
							// A short page means the end was reached, so offset plus rows read is
							// exact.
							if (numRows < maxRowsToRead) {
								// we are less than one page from the end
								criteria.setTotal(totalNumRows);
							} else {
								// The max rows cap was reached, so the total is the capped count.
								if (criteria.getMaxRows() > 0 && totalNumRows >= criteria.getMaxRows()) {
									criteria.setTotal(totalNumRows);
								} else {
									// we may have paged beyond the end so we need to determine the
									// total number of rows
									if (!canUseQueryLimit(dbInstance)) {
										// if we can't use LIMIT OFFSET we advance the cursor to the last row
										// to find out how many rows we paged over
										rs.last();
										criteria.setTotal(rs.getRow());
									} else {
										// we can use LIMIT OFFSET, so we execute a count without the ordering
										if (criteria.getMaxRows() > 0) {
											if (criteria.isCalculateUnboundedTotal()) {
												// Reuses the unbounded count taken before the query,
												// capped at max rows.
												criteria.setTotal(Math.min(criteria.getMaxRows(), criteria.getUnboundedTotal()));
											} else {
												OrderBy orderBy = criteria.getOrderBy();
												// The count is limited to max rows like the select
												// was. The ordering and the previous count limit are
												// restored afterwards.
												int origMaxRows = criteria.getMaxRowsForCount();
												criteria.setOrderBy(null).setMaxRowsForCount(criteria.getMaxRows());
												criteria.setTotal(doCount(object, criteria, session));
												criteria.setOrderBy(orderBy).setMaxRowsForCount(origMaxRows);
											}
										} else {
											OrderBy orderBy = criteria.getOrderBy();
											criteria.setOrderBy(null);
											criteria.setTotal(doCount(object, criteria, session));
											criteria.setOrderBy(orderBy);
										}
									}
								}
							}
						}
						// With no cap the total is also the unbounded total.
						if (criteria.getMaxRows() <= 0) {
							criteria.setUnboundedTotal(criteria.getTotal());
						}
					} 
				}
			} catch (SQLException x) {
				// Logs the generated SQL only for syntax errors, then always rethrows.
				if (dbInstance.isSyntaxErrorException(x)) {
					log.error("Syntax error : " + query);
				}
				throw x;
			}

		postWhere(criteria.getWhere(), session.getConnection());
		return list;
	}

	private static void postSelectActions(PersistentReadableObject<?> object, IDBSession session)	throws SQLException {
		if (object instanceof PersistentObject) {
			((PersistentObject)object).setNew(false);
		}
		if (object instanceof IPostLoadTransform) {
			((IPostLoadTransform)object).postLoadTransform(session);
		}
	}

	/**
	 * An instance is created only to reach its schema table.
	 */
	protected static <T extends PersistentReadableObject<?>> int doCount(Class<T> objectClass, Criteria criteria, IDBSession session)  throws SQLException {
		return doCount(new PersistentObjectFactory<T>(objectClass).newInstance(), criteria, session);
	}
	
	protected static <T extends PersistentReadableObject<?>> int doCount(T object, Criteria criteria, IDBSession session)  throws SQLException {
		return doCount(object.getSchemaTable(), criteria, session);
	}
	
	/**
	 * Counts matching rows with the criteria processor applied, stores the count as the criteria
	 * total, and returns it. Returns 0 when no row comes back.
	 */
	protected static <T extends PersistentReadableObject> int doCount(SchemaTable schemaTable, Criteria criteriaParameter, IDBSession session) throws SQLException {
		int count = 0;
		SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
		DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
		// The table name is passed through the database identifier form for the query. The
		// criteria processor still gets the raw name.
		String tableName = dbInstance.getDatabaseIdentifier(schemaTable.getTableName());
		Criteria criteria = applyCriteriaProcessor(schemaTable.getTableName(), criteriaParameter);
		
		preWhere(criteria.getWhere(), session);
		
		boolean usingJoins = usingJoins(criteria);
		QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
		String query = getSelectQuery(dbInstance, tableName, columnsFromSchemaColumns(columns), usingJoins, criteria, QueryType.COUNT, tracebackData);
		if (log.isDebugEnabled()) {
			log.debug("doCount - "+ query);
		}
		try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
			setParametersWithValidation(dbInstance, criteria, QueryType.COUNT, ps, 1);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs != null && rs.next()) {
					count = rs.getInt(1);
				}
			} catch (SQLException sqlException) {
				// Only this database error falls back to a query with hardcoded parameters. Any
				// other error propagates.
				if (dbInstance.isEscapeCharacterMustBeOfLength1Exception(sqlException)) {
					count = new HardcodedQueryDoCountHelper().doCountUsingHardcodedQueryParameters(query, dbInstance, criteria, tableName, session);
				} else {
					throw sqlException;
				}
			}
		}
		criteria.setTotal(count);

		postWhere(criteria.getWhere(), session.getConnection());
		return count;
	}

    /**
     * Returns the sum of one column. An empty result or SQL NULL gives 0, since getLong maps NULL
     * to 0.
     */
    public static <T> long doSum(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        long sum = 0;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.SUM, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doSum - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)){
	        setParametersWithValidation(dbInstance, criteria, QueryType.SUM, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                sum = rs.getLong(1);
	            }
	        }
        }
        // Aggregate queries reset the total to 0 rather than leaving a row count.
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return sum;
    }

    /**
     * Returns the minimum as an int. An empty match or SQL NULL yields 0, the same as a real
     * minimum of zero.
     */
    public static <T> int doMin(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        int min = 0;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.MIN, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doMin - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
	        setParametersWithValidation(dbInstance, criteria, QueryType.MIN, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                min = rs.getInt(1);
	            }
	        }
        }
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return min;
    }

    /**
     * Same as doMin but reads the value as a long.
     */
    public static <T> long doLongMin(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        long min = 0L;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.MIN, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doMin - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
	        setParametersWithValidation(dbInstance, criteria, QueryType.MIN, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                min = rs.getLong(1);
	            }
	        }
        }
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return min;
    }

    /**
     * Returns the maximum as an int. An empty match or SQL NULL yields 0.
     */
    public static <T> int doMax(Criteria criteriaParameter, String tableName, String column, IDBSession session) throws SQLException {
        int max = 0;
        Criteria criteria = applyCriteriaProcessor(tableName, criteriaParameter);
        
        preWhere(criteria.getWhere(), session);

        boolean usingJoins = usingJoins(criteria);
        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        QueryTracebackData tracebackData = getQueryTraceback(tableName, session.getTenantInfo());
        String query = getSelectQuery(dbInstance, tableName, new String[]{column}, usingJoins, criteria, QueryType.MAX, tracebackData);
        if (log.isDebugEnabled()) {
            log.debug("doMax - "+ query);
        }
        try(PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
	        setParametersWithValidation(dbInstance, criteria, QueryType.MAX, ps, 1);
	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs != null && rs.next()) {
	                max = rs.getInt(1);
	            }
	        }
        }
        criteria.setTotal(0);

        postWhere(criteria.getWhere(), session.getConnection());
        return max;
    }
}
