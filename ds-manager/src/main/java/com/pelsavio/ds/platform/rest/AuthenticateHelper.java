/*
 * Resolves a session ID to a UserContext through Security.getUserContext and narrows its failures
 * to two types. Security, timeout, missing-cookie and access-type failures come back as
 * SecurityException. Database failures come back as SQLException. Each rethrown exception wraps
 * the original as its cause, and its message names the original type. The wrapped exception is
 * debug-logged only when updateLastActivity is true.
 */
package com.pelsavio.ds.platform.rest;

import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticateHelper {
    private static final Log log = LogFactory.getLog(AuthenticateHelper.class);

    /**
     * Find a user from SID cookie if the cookie exists and timeout hasn't
     * happened.
     *
     * @param sID
     * @param allowType
     * @param updateLastActivity
     * @return
     * @throws SecurityException
     * @throws SQLException
     */
    public static UserContext getUserContext(String sID, AllowType allowType, boolean updateLastActivity) throws SecurityException, SQLException {
        UserContext context = null;
        try {
            // This is the only call that can fail. Every failure it raises is caught below and
            // rethrown as a new exception.
            context = Security.getUserContext(sID, allowType, updateLastActivity);
        } catch (SecurityException e) {
            // A fresh SecurityException is thrown instead of the caught one, so callers see a
            // consistent message and the first failure is kept as the cause.
            SecurityException retExp = new SecurityException("SecurityException happened when authenticating sID.", e);
            // Logging also requires updateLastActivity. Calls that do not update activity rethrow
            // without any log entry.
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (TimeoutException e) {
            SecurityException retExp = new SecurityException("TimeoutException happened when authenticating sID.", e);
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (CookieNotFoundException e) {
            SecurityException retExp = new SecurityException("CookieNotFoundException happened when authenticating sID.", e);
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (AccessTypeException e) {
            SecurityException retExp = new SecurityException("AccessTypeException happened when authenticating sID.", e);
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        } catch (SQLException e) {
            // Database errors keep the SQLException type, which matches the method's throws
            // clause, so callers can handle them apart from authentication failures.
            SQLException retExp = new SQLException("SQLException happened when authenticating sID.", e);
            if (updateLastActivity && log.isDebugEnabled()) {
                log.debug(retExp);
            }
            throw retExp;
        }
        // Whatever Security returned is passed on unchanged, and this method adds no null check.
        return context;
    }
}
