package com.dranotix.persistence1;
import com.dranotix.persistence1.db.DBInstance;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentPeer {

    private static final Log log = LogFactory.getLog(PersistentPeer.class);

    /**
     * Only NORMAL has its limit-prefix order-by parameters bound in setForSelect.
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
     * Returns true only if the criteria orders by exactly one item and that item is descending.
     */
    protected static boolean isDescending(Criteria criteria) {
        if (criteria == null) {
            return false;
        }
        OrderBy orderBy = criteria.getOrderBy();
        if (orderBy == null) {
            return false;
        }
        List<OrderBy.OrderByItem> orderByItemList = orderBy.getOrderBys();
        if (orderByItemList == null) {
            return false;
        }
        if (orderByItemList.size() != 1) {
            return false;
        }
        OrderBy.OrderByItem orderByItem = orderByItemList.get(0);
        return !orderByItem.isAscending();
    }

    /**
     * Returns null when there are no order-by items. Otherwise the clause starts with a space so
     * it can be appended directly to the query.
     */
    private static String getOrderByClause(DBInstance dbInstance, Criteria criteria) throws SQLException {
        if (criteria.getOrderBy() != null
                && criteria.getOrderBy().getOrderBys().size() > 0) {
            StringBuilder query = new StringBuilder();
            query.append(' ');
            query.append("ORDER BY ");
            boolean allowCaseForOrderByOnAllOrderBys = dbInstance.allowCaseForOrderByOnAllOrderBys();
            int i = 0;
            for (OrderBy.OrderByItem o : criteria.getOrderBy().getOrderBys()) {
                if (i > 0) {
                    query.append(", ");
                }
                boolean lower = dbInstance.allowCastForOrderBy(o);
                // Unless the database allows it on every item, LOWER() is applied only to the
                // first order-by column.
                if (i > 0 && !allowCaseForOrderByOnAllOrderBys) {
                    lower = false; // cast/lower only allowed in order-by column #1
                }
                if (o.getSqlExpression() != null) {
                    query.append(o.getSqlExpression().toSQL(dbInstance));
                } else {
                    if (lower) {
                        query.append("LOWER(");
                    }
                    if (o.getTable() != null) {
                        query.append(dbInstance.getDatabaseIdentifier(o.getTable()));
                        query.append('.');
                    }
                    query.append(dbInstance.sqlIdentifier(o.getColumn()));
                    if (lower) {
                        query.append(")");
                    }
                }
                if (o.isAscending()) {
                    query.append(" ASC");
                } else {
                    query.append(" DESC");
                }
                i++;
            }
            return query.toString();
        }
        return null;
    }

    /**
     * Returns false when there are no joins. Throws if any join in a non-empty list is unusable,
     * so such a query is never built or bound.
     */
    private static boolean usingJoins(Criteria criteria) throws SQLException {
        boolean usingJoins = false;
        if (criteria.getJoins() != null) {
            if (criteria.getJoins().getJoins().size() > 0) {
                usingJoins = true;
            }

            if (usingJoins) {
                for (Joins.Join j : criteria.getJoins().getJoins()) {
                    if (!j.isUsable()) {
                        throw new SQLException("Query contains unusable joins.");
                    }
                }
            }
        }

        return usingJoins;
    }

    static String whereToSQLStatement(DBInstance dbInstance, Where where) throws SQLException {
        return whereToSQLStatement(dbInstance, where, null);
    }

    private static String whereToSQLStatement(DBInstance dbInstance, Where where, String tableToUpdateOrDeleteFrom) throws SQLException {
        if (where == null) {
            return "";
        }

        String whereSQL = whereToSQL(dbInstance, where, tableToUpdateOrDeleteFrom);
        // Returns "" rather than a bare "WHERE " when every condition produced no text.
        if (whereSQL.length() == 0) {
            return "";
        }
        return "WHERE " + whereSQL;
    }

    static String whereToSQL(DBInstance dbInstance, Where where, String tableToUpdateOrDeleteFrom) throws SQLException {
        StringBuilder query = new StringBuilder(256);
        where = where.convertWhereForDBInstance(dbInstance);
        Where.Mode whereMode = where.getMode();
        Where.Operator whereOperator = where.getOperator();
        Types.Type whereType = where.getType();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            String where1 = whereToSQL(dbInstance, where.getWhere1(), tableToUpdateOrDeleteFrom);
            String where2 = whereToSQL(dbInstance, where.getWhere2(), tableToUpdateOrDeleteFrom);
            // If both sides are empty, nothing is written. If only one side is empty, it is
            // written alone in parentheses without a connector, e.g. "(a = ?)".
            if (where1.length() > 0 || where2.length() > 0) {
                query.append("(");
                query.append(where1);
                if (where1.length() > 0 && where2.length() > 0) {
                    query.append(Where.Connector.OR.equals(where.getConnector()) ? " OR " : " AND ");
                }
                query.append(where2);
                query.append(")");
            }
        } else if (!Where.Mode.MULTIPLEVALUES.equals(whereMode)
                || where.getValues() != null) {
            // An empty IN list becomes an expression that matches nothing. An empty NOT IN list
            // produces no text, so the condition is dropped and the enclosing connector or WHERE
            // omits it.
            if (Where.Mode.MULTIPLEVALUES.equals(whereMode) && where.getValues().length == 0) {
                if (Where.Operator.IN.equals(whereOperator) || Where.Operator.IN_CASE_INSENSITIVE.equals(whereOperator)) {
                    query.append(dbInstance.getImpossibleMatchExpression());
                }
            } else {
                if (where.getSqlExpression() != null) {
                    query.append(where.getSqlExpression().toSQL(dbInstance));
                } else {
                    boolean toUpper = isWhereCaseInsensitiveOnString(whereOperator, whereType);

                    if (toUpper) {
                        query.append("UPPER(");
                    }
                    if (where.getTable() != null) {
                        query.append(dbInstance.getDatabaseIdentifier(where.getTable()));
                        query.append('.');
                    }
                    query.append(dbInstance.sqlIdentifier(where.getColumn()));
                    if (toUpper) {
                        query.append(')');
                    }
                }

                query.append(' ');
                whereOperator.toString(query);

                // IS NULL and IS NOT NULL take no operand. setForWhereSub and browseWhereTree skip
                // them the same way, so no parameter is bound or counted.
                if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                    query.append(' ');
                    if (Where.Mode.MULTIPLEVALUES.equals(whereMode)) {
                        query.append('(');
                        for (int i = 0; i < where.getValues().length; i++) {
                            if (i != 0) {
                                query.append(", ");
                            }
                            query.append('?');
                        }
                        query.append(')');
                    } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                        Select whereSelect = where.getSelect();
                        String tableName = whereSelect.getTableName();
                        String[] columns = whereSelect.getColumnsAsStrings();
                        Criteria criteria = whereSelect.getCriteria();
                        boolean usingJoins = usingJoins(criteria);
                        // Do not allow sub-selects for locking selects.
                        String subSelect = PersistentPeer.getSelectQuery(dbInstance, tableName, columns, usingJoins, criteria, PersistentPeer.QueryType.NORMAL, null);
                        // Tells the database instance whether the sub-select reads the table being
                        // updated or deleted from.
                        boolean sameTable = tableName.equals(tableToUpdateOrDeleteFrom);
                        query.append('(');
                        dbInstance.appendSubSelectToQuery(query, subSelect, tableName, sameTable);
                        query.append(')');
                    } else if (Types.LITERAL_SQL.equals(whereType)) {
                        query.append(where.getValue());
                    } else {
                        // For a single value, the database upper-cases the bound parameter. For
                        // value lists, setForWhereSub upper-cases the values in Java instead.
                        if (isWhereCaseInsensitiveOnString(whereOperator, whereType)) {
                            query.append("UPPER(?)");
                        } else {
                            query.append('?');
                        }
                        if (where.hasEscape()) {
                            dbInstance.appendEscapeForSql(query, whereOperator);
                        }
                    }
                }
            }
        }

        return query.toString();
    }

    private static boolean isWhereCaseInsensitiveOnString(Where.Operator operator, Types.Type type) {
        return (Where.Operator.NOT_LIKE_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.LIKE_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.NOT_EQUAL_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.EQUAL_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.IN_CASE_INSENSITIVE.equals(operator)
                || Where.Operator.NOT_IN_CASE_INSENSITIVE.equals(operator))
                && (Types.Type.VARCHAR.equals(type)
                || Types.Type.LONGVARCHAR.equals(type)
                || Types.Type.CLOB.equals(type)
                || Types.Type.CHAR.equals(type));
    }

    /**
     * The binding order must match the placeholder order in the generated SQL: limit-prefix
     * order-by parameters first, then join parameters, then the Where, then the trailing ORDER BY.
     * The index is the next JDBC parameter position, and the return value is the next free one.
     */
    static final int setParametersWithValidation(DBInstance dbInstance, Criteria crit, QueryType queryType,
            PreparedStatement ps, int index) throws SQLException {
        // Set the parameters in proper order:
        int result = setForSelect(dbInstance, crit, queryType, ps, index);

        // Handle parameters in a Joins value
        result = setForWhere(dbInstance, crit, ps, result);
        result = setForOrderBy(dbInstance, crit.getOrderBy(), ps, result);

        validateParameters(dbInstance, result);
        return result;
    }

    private final static int setParametersWithValidation(DBInstance dbInstance, Where where, PreparedStatement ps,
            int index) throws SQLException {
        return setParametersWithValidation(dbInstance, new Criteria(where), ps, index);
    }

    private final static int setParametersWithValidation(DBInstance dbInstance, Criteria crit, PreparedStatement ps,
            int index) throws SQLException {
        // Handle parameters in a Criteria's Where.
        int result = setForWhere(dbInstance, crit, ps, index);
        validateParameters(dbInstance, result);
        return result;
    }

    /**
     * The limit is checked only when enforcement is on and the maximum is positive. The value
     * checked is the next parameter index returned by the binding methods.
     */
    private static final void validateParameters(DBInstance dbInstance, int count) throws SQLException {
        if (dbInstance.isEnforceMaximumPreparedStatemementParameters()
                && dbInstance.getMaximumPreparedStatementParameters() > 0
                && dbInstance.getMaximumPreparedStatementParameters() < count) {
            throw new SQLException("Too many parameters (" + count
                    + ") to prepared statement, max: "
                    + dbInstance.getMaximumPreparedStatementParameters());
        }
    }

    private static int setForWhere(DBInstance dbInstance, Where where, PreparedStatement ps, int index) throws SQLException {
        return setForWhere(dbInstance, new Criteria(where), ps, index);
    }

    private static int setForWhere(DBInstance dbInstance, Criteria crit, PreparedStatement ps, int index) throws SQLException {
        // Join parameters come before the Where's parameters, matching their position in the SQL.
        int result = setForJoin(dbInstance, crit, ps, index);
        if (crit.getWhere() == null) {
            return result;
        }
        return setForWhereSub(dbInstance, crit.getWhere(), ps, result);
    }

    private static int setForWhereSub(DBInstance dbInstance, Where where, PreparedStatement ps, int index) throws SQLException {
        where = where.convertWhereForDBInstance(dbInstance);
        Where.Mode whereMode = where.getMode();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            index = setForWhereSub(dbInstance, where.getWhere1(), ps, index);
            index = setForWhereSub(dbInstance, where.getWhere2(), ps, index);
        } else {
            if (where.getSqlExpression() != null
                    && where.getSqlExpression().getWhereList() != null) {
                // Parameters inside the expression are bound before the Where's own value, because
                // the expression text comes before the operator.
                for (Where whenWhere : where.getSqlExpression().getWhereList()) {
                    index = setForWhereSub(dbInstance, whenWhere, ps, index);
                }
            }

            Where.Operator whereOperator = where.getOperator();
            Types.Type whereType = where.getType();
            if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                // A nameless column used only to carry the value type and trim option into the
                // bind call.
                SchemaColumn<?> c = new SchemaColumn<>("", whereType, null, false);
                if (Where.Mode.MULTIPLEVALUES.equals(whereMode)) {
                    boolean convertToUpper =
                            (Where.Operator.NOT_IN_CASE_INSENSITIVE.equals(whereOperator) || Where.Operator.IN_CASE_INSENSITIVE.equals(whereOperator))
                                    && (Types.Type.VARCHAR.equals(whereType) || Types.Type.LONGVARCHAR.equals(whereType) || Types.Type.CLOB.equals(whereType) || Types.Type.CHAR.equals(whereType));
                    for (Object o : where.getValues()) {
                        if (convertToUpper && o instanceof String) {
                            o = ((String) o).toUpperCase();
                        }
                        dbInstance.setPropertyForPreparedStatement(c.getType(), ps, index, o, c.getTrimOption());
                        index++;
                    }
                } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                    index = setForWhere(dbInstance, where.getSelect().getCriteria(), ps, index);
                } else if (!Types.LITERAL_SQL.equals(whereType)) {
                    dbInstance.setPropertyForPreparedStatement(c.getType(), ps, index, where.getValue(), c.getTrimOption());
                    index++;
                }
            }
        }

        return index;
    }

    private static int setForOrderBy(DBInstance dbInstance, OrderBy orderBy, PreparedStatement ps, int index) throws SQLException { // NOSONAR sql is set via stored values NOPMD
        if (orderBy == null) {
            return index;
        }
        // Handle parameters in a sqlExpression's whereList.
        for (OrderBy.OrderByItem item : orderBy.getOrderBys()) {
            if (item.getSqlExpression() != null) {
                List<Where> whenWhere = item.getSqlExpression().getWhereList();
                if (whenWhere != null) {
                    for (Where where : whenWhere) {
                        index = setForWhere(dbInstance, where, ps, index);
                    }
                }
            }
        }
        return index;
    }

    private static int setForSelect(DBInstance dbInstance, Criteria crit, QueryType queryType, PreparedStatement ps, int index) throws SQLException { // NOSONAR sql is set via stored values NOPMD
        OrderBy orderBys = crit.getOrderBy();
        // Order-by parameters are bound here only for NORMAL queries with limit and offset, and
        // only when the database writes a limit prefix. They are then bound a second time for the
        // trailing ORDER BY clause.
        if (orderBys != null && crit.isUsingLimitAndOffset() && canUseQueryLimit(dbInstance) && queryType.equals(PersistentPeer.QueryType.NORMAL)) {
            StringBuilder temp = new StringBuilder();
            // The prefix is built into a throwaway builder only to test whether this database
            // produces one.
            dbInstance.appendSelectForLimit(temp, "");
            if (temp.length() != 0) {
                return setForOrderBy(dbInstance, orderBys, ps, index);
            }
        }
        return index;
    }

    private static int setForJoin(DBInstance dbInstance, Criteria crit, PreparedStatement ps, int index) throws SQLException { // NOSONAR sql is set via stored values NOPMD
        // Handle parameters in a Joins value.
        boolean usingJoins = usingJoins(crit);
        if (usingJoins) {
            for (Joins.Join j : crit.getJoins().getJoins()) {
                if (j.getSelectToJoin() != null) {
                    index = setForWhere(dbInstance, j.getSelectToJoin().getCriteria(), ps, index);
                }
                if (j.getWhere() != null) {
                    index = setForWhere(dbInstance, j.getWhere(), ps, index);
                }
            }
        }
        return index;
    }

    /**
     * For multi-value Wheres, swaps large value lists for a sub-select on a temporary table. This
     * happens when the total parameter count reaches the database maximum, or when one list
     * exceeds the per-list threshold. postWhere undoes it.
     */
    private static void preWhere(Where where, IDBSession session) throws SQLException {
        List<Where> multiValueWheres = new ArrayList<Where>();
        int paramCount = browseWhereTree(where, 0, multiValueWheres);

        DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
        // Only make the conversion if the number of params is over JDBC limits
        // or the criteria returns a lot of values (it is worth it in terms of speed)
        if (paramCount > 0 && !multiValueWheres.isEmpty()) {
            int singleTempTableParamRequirement = dbInstance.getUseTemporaryTableForMultiValueWheresBiggerThan();
            int overallTempTableParamLimit = dbInstance.getMaximumPreparedStatementParameters();
            // Order the Wheres according to the number of values, descending.
            Collections.sort(multiValueWheres, (w1, w2) -> w2.getValues().length - w1.getValues().length);

            if (paramCount >= overallTempTableParamLimit
                    || multiValueWheres.get(0).getValues().length > singleTempTableParamRequirement) {

                int temporaryTableInstance = session.getTemporaryTableInstance();
                for (Where w : multiValueWheres) {
                    int length = w.getValues().length;
                    // Stop Where conversions only when no more than MAXIMUM_PREPARED_STATEMENT_PARAMETERS are
                    // left and values of below USE_TEMPORARY_TABLE_FOR_MULTI_VALUE_WHERES_BIGGER_THAN
                    if (paramCount < overallTempTableParamLimit
                            && length <= singleTempTableParamRequirement) {
                        break;
                    }

                    log.debug("Converting where clause from MULTIPLEVALUES to SUBSELECT of temp table, number of values: " + length);
                    Where.Operator whereOperator = w.getOperator();
                    // The values must be upper-cased here because, after conversion,
                    // setForWhereSub no longer upper-cases them; it only does so in MULTIPLEVALUES
                    // mode. whereToSQL still wraps the column in UPPER().
                    if ((Where.Operator.NOT_IN_CASE_INSENSITIVE.equals(whereOperator) || Where.Operator.IN_CASE_INSENSITIVE.equals(whereOperator))
                            && (Types.Type.VARCHAR.equals(w.getType()) || Types.Type.LONGVARCHAR.equals(w.getType()) || Types.Type.CLOB.equals(w.getType()) || Types.Type.CHAR.equals(w.getType()))) {
                        Object[] values = w.getValues();
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] instanceof String) {
                                values[i] = ((String) values[i]).toUpperCase();
                            }
                        }
                    }
                    // Each converted Where gets its own instance number. The final number is
                    // stored back on the session so later conversions in the same session continue
                    // from it.
                    TemporaryTable tt = TemporaryTableFactory.useGlobalTemporaryTableWithObjectArray(w.getValues(), w.getType(), ++temporaryTableInstance, session);
                    w.setSelect(Select.SelectHelper.create(tt.getTableName(), "COLUMN_OBJECT"));
                    w.setMode(Where.Mode.SUBSELECT);
                    w.setModeConvertedToSubSelect(true);

                    // A converted Where is bound through its temporary-table sub-select rather
                    // than its own values, so its values no longer count toward the total.
                    paramCount -= length;
                }
                session.setTemporaryTableInstance(temporaryTableInstance);
            }
        }
    }

    /**
     * Counts bind values: one per single-value comparison, the full length of each value list,
     * none for IS NULL or IS NOT NULL. It also descends into sub-select Wheres. Returns the
     * running count, starting from paramCount.
     */
    private static int browseWhereTree(Where where, int paramCount, List<Where> multiValueWheres) {
        if (where == null) {
            return paramCount;
        }
        Where.Mode whereMode = where.getMode();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            paramCount = browseWhereTree(where.getWhere1(), paramCount, multiValueWheres);
            paramCount = browseWhereTree(where.getWhere2(), paramCount, multiValueWheres);
        } else {
            Where.Operator whereOperator = where.getOperator();
            if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                if (Where.Mode.MULTIPLEVALUES.equals(whereMode)) {
                    // Empty value lists are collected as well
                    if (where.getValues() != null) {
                        multiValueWheres.add(where);
                        paramCount += where.getValues().length;
                    }
                } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                    paramCount = browseWhereTree(where.getSelect().getCriteria().getWhere(), paramCount, multiValueWheres);
                } else {
                    paramCount++;
                }
            }
        }
        return paramCount;
    }

    /**
     * Reverses preWhere's conversion. Only Wheres flagged as converted go back to MULTIPLEVALUES.
     * Real sub-selects are searched recursively, because browseWhereTree also collects Wheres
     * nested inside them.
     */
    private static void postWhere(Where where, Connection connection) throws SQLException {
        if (where == null) {
            return;
        }
        Where.Mode whereMode = where.getMode();
        if (Where.Mode.CONNECTOR.equals(whereMode)) {
            postWhere(where.getWhere1(), connection);
            postWhere(where.getWhere2(), connection);
        } else {
            Where.Operator whereOperator = where.getOperator();
            if (!Where.Operator.IS_NULL.equals(whereOperator) && !Where.Operator.IS_NOT_NULL.equals(whereOperator)) {
                if (Where.Mode.SUBSELECT.equals(whereMode)
                        && where.isModeConvertedToSubSelect()) {
                    where.setSelect(null);
                    where.setMode(Where.Mode.MULTIPLEVALUES);
                    where.setModeConvertedToSubSelect(false);
                } else if (Where.Mode.SUBSELECT.equals(whereMode)) {
                    postWhere(where.getSelect().getCriteria().getWhere(), connection);
                }
            }
        }
    }

    private static String[] columnsFromSchemaColumns(SchemaColumn<?>[] schemaColumns) {
        String columns[] = new String[schemaColumns.length];
        int i = 0;
        for (SchemaColumn<?> sc : schemaColumns) {
            columns[i] = sc.getName();
            i++;
        }
        return columns;
    }

    /**
     * Determine an appropriate approximation of the time, according to the DBInstance provided. This value is intended
     * to reflect the time according to the database server.
     */
    public static Date getCurrentTimestamp(IT0Session session) throws SQLException {
        DBInstance db = session.getPersistenceInstance().getDBInstance();
        try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, db.getCurrentTimestampSql());
                ResultSet rs = p.executeQuery()) {
            if (rs != null && rs.next()) {
                return rs.getTimestamp(1);
            }
        }
        return null;
    }

    public static Date getMinDate(String tableName, String fieldName, IDBSession s) throws SQLException {
        return getMinDate(tableName, fieldName, null, s);
    }

}
