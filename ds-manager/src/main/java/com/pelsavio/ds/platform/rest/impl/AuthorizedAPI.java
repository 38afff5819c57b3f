package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.BadRequestException;

/**
 * Base Authorized API class that provides helper methods for JAX-RS.
 */
public class AuthorizedAPI {
    /** Default maximum number of rows to return for queries. */
    private static final int DEFAULT_MAX_DATABASE_ROWS = 5000;

    /**
     * Check if the current session is valid.
     * @param sID the session ID
     * @return the user session context associated with the session id
     * @throws SecurityException if the session is invalid
     * @throws SQLException on database error when retrieving the user session context
     */
    protected UserContext authenticate(String sID) throws SecurityException, SQLException {
        // Equivalent to a foreground call, so the session's last activity is updated.
        return authenticate(sID, null);
    }

    /**
     * Check if the current session is valid.
     * @param sID the session ID
     * @param background indicates if this is called from a background task
     * @return the user session context associated with the session id
     * @throws SecurityException if the session is invalid
     * @throws SQLException on database error when retrieving the user session context
     */
    protected UserContext authenticate(String sID, Boolean background) throws SecurityException, SQLException {
        // null counts as false, so only an explicit TRUE skips updating the session's last
        // activity.
        boolean updateLastActivity = !Optional.ofNullable(background).orElse(Boolean.FALSE);
        return AuthenticateHelper.getUserContext(sID, AllowType.ANY, updateLastActivity);
    }

    /**
     * Check if the session's role has the right to access the resource.
     * @param sID the session ID
     * @param right the security right to check
     * @return the user session context associated with the session id
     * @throws AuthorizationException if the session does not have the right
     * @throws SecurityException if the session is invalid
     * @throws SQLException on database error when retrieving the user session context
     */
    protected UserContext authorize(String sID, Rights right) throws AuthorizationException, SecurityException, SQLException {
        return authorize(sID, right, null, new AuthorizationException());
    }

    /**
     * Check if the session's role has the right to access the resource.
     * @param sID the session ID
     * @param right the security right to check
     * @param visibilityTester a function that tests visibility of the resource
     * @return the user session context associated with the session id
     * @throws AuthorizationException if the session does not have the right
     * @throws SecurityException if the session is invalid
     * @throws SQLException on database error when retrieving the user session context
     */
    protected UserContext authorize(String sID, Rights right, AbstractVisibilityTester visibilityTester) throws AuthorizationException, SecurityException, SQLException {
        return authorize(sID, right, visibilityTester, new AuthorizationException());
    }

    /**
     * Check if the session's role has the right to access the resource.
     * @param sID the session ID
     * @param right the security right to check
     * @param onFail exception to throw on authorization failure
     * @return the user session context associated with the session id
     * @throws T if the session does not have the right
     * @throws SecurityException if the session is invalid
     * @throws SQLException on database error when retrieving the user session context
     */
    protected <T extends Exception> UserContext authorize(String sID, Rights right, T onFail) throws T, SecurityException, SQLException {
        return authorize(sID, right, null, onFail);
    }

    /**
     * Check if the session's role has the right to access the resource.
     * @param sID the session ID
     * @param right the security right to check
     * @param visibilityTester a function that tests visibility of the resource
     * @param onFail exception to throw on authorization failure
     * @return the user session context associated with the session id
     * @throws T if the session does not have the right
     * @throws SecurityException if the session is invalid
     * @throws SQLException on database error when retrieving the user session context
     */
    protected <T extends Exception> UserContext authorize(String sID, Rights right, AbstractVisibilityTester visibilityTester, T onFail) throws SecurityException, SQLException, T {
        // Authentication runs first, so an invalid session raises SecurityException rather than
        // onFail. The visibility tester runs only for sessions that already hold the right. Both
        // denials throw the same onFail, so callers cannot tell them apart.
        UserContext context = authenticate(sID);
        if (!Security.can(context, right)) {
            throw onFail;
        }
        if (visibilityTester != null && !visibilityTester.isVisible(context)) {
            throw onFail;
        }
        return context;
    }

    /**
     * Generates the criteria object for paging with limit and offset for a database query.
     * @param sortByColumn the column to sort by
     * @param offset null start at 0, if offset < 0 throw a badRequestException
     * @param maxItems null for default max, if maxItems <=0 throws a badRequestException
     * @param ascending true value or null to order by ascending, or descending order false
     * @param context user context
     * @param <T> the type of the column to sort by
     * @return criteria object with limit and offset set
     */
    protected static <T extends Object> Criteria cappedPagingCriteria(SchemaColumn<T> sortByColumn, Integer offset, Integer maxItems, Boolean ascending, UserContext context) {
        // Defaults: ascending order, offset 0. maxItems is validated by getMaxDatabaseRows, which
        // can also throw.
        ascending = ascending == null ? true : ascending;
        offset = offset == null ? 0 : offset;
        if (offset < 0) {
            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            // This is the JAX-RS BadRequestException, not the platform class of the same name.
            throw new BadRequestException(rm.getString("error.restAPI.invalidOffset"));
        }

        // Example: setting 5000, maxItems 50, offset 100 gives limit 50, offset 100. With maxItems
        // null the limit is 5000.
        Criteria criteria = new Criteria()
                .orderBy(sortByColumn, ascending)
                .setLimitAndOffset(getMaxDatabaseRows(context, maxItems), offset);

        return criteria;
    }

    /**
     * Generates the criteria object for paging with an inequality for a particular table column.
     *
     * If the inequality operator is null, no inequality will be added to the criteria.
     *
     * @param column the column to sort by
     * @param op the inequality operator (lt, gt, eq, lte, gte)
     * @param start the value to start the inequality from
     * @param maxItems null for default max, if maxItems <=0 throws a badRequestException
     * @param ascending true or null for ascending order, false for descending order
     * @param context UserContext
     * @param <T> names the type of the start and column to sort on
     * @return criteria object with the inequality added
     */
    protected static <T extends Object> Criteria cappedPagingCriteria(SchemaColumn<T> column, String op, T start, Integer maxItems, Boolean ascending, UserContext context) {
        Criteria criteria = new Criteria();
        // Both op and start are needed for a filter. If either is null, rows are still ordered and
        // capped but not filtered.
        if (op != null && start != null) {
            Where.Operator operator = StringUtilities.getWhereOperator(op);
            criteria.where(column, operator, start);
        }
        criteria.orderBy(column, ascending == null ? true : ascending);
        criteria.setMaxRows(getMaxDatabaseRows(context, maxItems));
        return criteria;
    }

    /**
     * Generates the criteria object for paging with an inequality for a particular table column.
     * The sort is descending if the inequality is "lt" or "lte" and ascending otherwise, so once
     * the results are obtained they should be passed to {@link #fixPagingResultOrder(String, List)}
     * to ensure correct ordering.
     *
     * If the inequality operator is null, no inequality will be added to the criteria.
     *
     * @param column the column to sort by
     * @param op the inequality operator (lt, gt, eq, lte, gte)
     * @param start the value to start the inequality from
     * @param maxItems null for default max, if maxItems <=0 throws a badRequestException
     * @param context UserContext
     * @param <T> names the type of the start and column to sort on
     * @return criteria object with the inequality added
     */
    protected static <T extends Object> Criteria cappedPagingCriteria(SchemaColumn<T> column, String op, T start, Integer maxItems, UserContext context) {
        Criteria criteria = new Criteria();

        boolean ascending = true;
        // "lt"/"lte" sort descending so the capped rows are the ones nearest below start. Example:
        // IDs 1..99 below start 100, op "lt", maxItems 3 returns 99,98,97. fixPagingResultOrder
        // then turns that into 97,98,99.
        if (op != null && start != null) {
            Where.Operator operator = StringUtilities.getWhereOperator(op);
            ascending = !isDescending(op);
            criteria.where(column, operator, start);
        }
        criteria.orderBy(column, ascending);
        criteria.setMaxRows(getMaxDatabaseRows(context, maxItems));
        return criteria;
    }

    /**
     * To be used in conjunction with {@link #cappedPagingCriteria(SchemaColumn, String, Object, Integer, UserContext)}
     * to make sure the results match the nature of the inequality. A reverse is performed if the inequality
     * indicates the modified criteria is being used to obtain values less than a certain value and a
     * result in ascending order is needed.
     *
     * This method should be called after performing the database query and before returning the result.
     *
     * @param op the inequality
     * @param result the result from the current paging call
     */
    protected static void fixPagingResultOrder(String op, List<?> result) {
        // Reverses in place, so result must be a modifiable list.
        if (isDescending(op)) {
            Collections.reverse(result);
        }
    }

    /**
     * Determines if an inequality is for ascending or descending order.
     * @param op the inequality
     * @return true if inequality is for descending order, false otherwise (ie: no op specified or ascending order)
     */
    protected static boolean isDescending(String op) {
        // No operator means no descending sort and no reversal.
        if (op == null) {
            return false;
        }
        Where.Operator operator = StringUtilities.getWhereOperator(op);
        return (operator == Where.Operator.LESS_THAN || operator == Where.Operator.LESS_THAN_OR_EQUAL_TO);
    }

    /**
     * Returns the current system maximum for retrieved database objects.
     * <p>
     * If maxItems is <=0 bad request exception thrown.
     * @param context user context
     * @param maxItems null for default max, if maxItems <=0 throws a badRequestException
     * @return maximum number of entries from the database
     */
    protected static int getMaxDatabaseRows(UserContext context, Integer maxItems) {
        // The administrator setting is read on every call; 5000 is used when it is absent.
        int maxDatabaseRows = Security.getAdministratorSettingAsInt(
                context,
                PlatformSettingsKeys.MAX_DATABASE_ROWS,
                DEFAULT_MAX_DATABASE_ROWS);

        // Only bound if user requested a value
        if (maxItems != null) {
            // Zero and negative values are rejected rather than treated as "no limit".
            if (maxItems <= 0) {
                ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
                throw new BadRequestException(rm.getString("error.restAPI.invalidMaxItems"));
            } else {
                // User specified max items, use the lesser of the two values
                return Math.min(maxDatabaseRows, maxItems);
            }
        }

        return maxDatabaseRows;
    }

    /**
     * Test whether an item ID is in a window start at a particular boundary with inequality operator (gt, lt, etc.).
     * @param itemId the ID of item to test
     * @param compareToId the ID of the item corresponding to boundary
     * @param idOp the inequality operator representing the boundary
     * @param <T> type of the ID
     * @return true if item ID is in the boundary window, false otherwise
     */
    protected static <T extends Number> boolean isInWindow(T itemId, T compareToId, String idOp) {
        // Without a boundary, every item counts as inside the window.
        if (idOp == null || compareToId == null) {
            return true;
        }
        switch (StringUtilities.getWhereOperator(idOp)) {
            case GREATER_THAN: return itemId.longValue() > compareToId.longValue();
            case GREATER_THAN_OR_EQUAL_TO: return itemId.longValue() >= compareToId.longValue();
            // Uses equals() instead of comparing long values, so both IDs must be the same boxed
            // type to match; Integer 5 and Long 5 do not.
            case EQUAL: return itemId.equals(compareToId);
            case LESS_THAN_OR_EQUAL_TO: return itemId.longValue() <= compareToId.longValue();
            case LESS_THAN: return itemId.longValue() < compareToId.longValue();
            // Any other operator places nothing in the window.
            default: return false;
        }
    }

    /**
     * Helper method to convert a Date object to a Long representing time in milliseconds.
     * @param date the date
     * @return the time in milliseconds or null
     */
    protected Long convert(Date date) {
        return (date == null) ? null : date.getTime();
    }

    /**
     * Converts an empty string to null.
     * @param value the string to convert
     * @return null if empty string or null passed, otherwise the string passed
     */
    protected String convert(String value) {
        // Only the zero-length string becomes null; whitespace-only strings are returned
        // unchanged.
        return (value == null || value.isEmpty()) ? null : value;
    }
}
