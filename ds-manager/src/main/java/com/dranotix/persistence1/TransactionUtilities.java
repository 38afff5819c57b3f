/*
 * Opens, commits and rolls back JDBC transactions on connections obtained from a
 * Persistence1Interface for a tenant. begin hands out a read-write, non-auto-commit connection,
 * optionally setting lock and DDL timeouts and disabling JIT, and rolls back and closes it if any
 * setup step fails. commit and rollback end the transaction, then clear the timeouts and close the
 * connection, each in its own try block. The previous DDL timeout is only restored when the
 * ConnectionParameters given to begin is passed to commit or rollback, because begin stores that
 * value in it.
 */
package com.dranotix.persistence1;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionUtilities {

    protected static final Log log = LogFactory.getLog(TransactionUtilities.class);

    /**
     * Isolation level used by the begin overload without a level argument; callers needing another
     * level use the overload that takes one.
     */
    public final static int TRANSACTION_ISOLATION = Connection.TRANSACTION_READ_COMMITTED;

    private TransactionUtilities() {
    }

    /**
     * Opens a transaction with the database. Includes lock timeout if needed.
     * @param persistence1
     * @param tenantInfo
     * @param cp
     * @return connection
     * @throws SQLException
     */
    public static Connection begin(Persistence1Interface persistence1, ITenantInfo tenantInfo, final ConnectionParameters cp) throws SQLException {
        return begin(persistence1, TransactionUtilities.TRANSACTION_ISOLATION, tenantInfo, cp);
    }

    public static Connection begin(Persistence1Interface persistence1, int transactionIsolationLevel, ITenantInfo tenantInfo, final ConnectionParameters cp) throws SQLException {
        final Connection connection = persistence1.getConnection(transactionIsolationLevel, tenantInfo);
        // ready stays false until every setup step has succeeded; if any step throws, the finally
        // block rolls back and closes the connection before the exception propagates, so a
        // half-configured connection is not returned.
        boolean ready = false;
        try {
            // the connection is not read only
            connection.setReadOnly(false);
            
            if (cp.hasLockTimeout()) {
                persistence1.getDBInstance().setLockTimeout(connection);
            }
            
            if (cp.hasDDLTimeout()) {
                int prevTimeout = persistence1.getDBInstance().setDDLTimeout(tenantInfo, connection);
                // The value returned by setDDLTimeout is kept in cp so commit or rollback can
                // restore it with clearDDLTimeout.
                cp.setPreviousDDLTimeout(prevTimeout);
            }
            
            // JIT is disabled only when the database reports it available and the tenant's
            // database properties do not allow it.
            if (persistence1.getDBInstance().isJITAvailable(connection) &&
                !DatabaseUtilities.allowJIT(persistence1.getDBProperties(tenantInfo))) {
                persistence1.getDBInstance().disableJIT(connection);
            }

            // transactions are committed or rolled back explicitly
            connection.setAutoCommit(false);
            ready = true;
            
            return connection;
        } finally {
            if (!ready) {
                safeRollback(persistence1, connection, cp, tenantInfo);
            }
        }
    }

    public static void commit(Persistence1Interface persistence1, Connection connection, ConnectionParameters cp, ITenantInfo tenantInfo) throws SQLException {
        // A null connection makes the call do nothing.
        if (connection != null) {
            try {
                // do not commit transactions if auto commit is on
                if (!connection.isClosed() && !connection.getAutoCommit()) {
                    connection.commit();
                }
            } finally {
                // Each cleanup step below has its own try block that logs any Throwable, so a
                // failure to clear a timeout does not stop the connection from being closed, and
                // only an exception from commit itself reaches the caller.
                try {
                    if (cp.hasLockTimeout() && !connection.isClosed()) {
                        persistence1.getDBInstance().clearLockTimeout(connection);
                    }
                } catch (Throwable t) {
                    log.error("Failed to reset lock timeout.", t);
                }
                
                try {
                    if (cp.getPreviousDDLTimeout() != null && !connection.isClosed()) {
                        persistence1.getDBInstance().clearDDLTimeout(cp.getPreviousDDLTimeout(), connection);
                    }
                } catch (Throwable t) {
                    log.error("Failed to reset DDL timeout.", t);
                }
                
                try {
                    // An already closed connection is not passed to closeConnection here, unlike
                    // in rollback.
                    if (!connection.isClosed()) {
                        persistence1.closeConnection(connection, tenantInfo);
                    }
                } catch (Throwable t) {
                    log.error("Failed to close the connection: ", t);
                }
            }
        }
    }

    /**
     * @param persistence1 persistence object.
     * @param connection an open connection.
     * @param cp the connection parameter.
     * @param tenantInfo The current tenant.
     * @throws SQLException
     */
    public static void rollback(Persistence1Interface persistence1, Connection connection, ConnectionParameters cp, ITenantInfo tenantInfo) throws SQLException {
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    // do not rollback transactions if auto commit is on
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    } else {
                        log.warn("Transaction rollback not called because connection is autocommit!");
                    }
                }
            } finally {
                try {
                    if (cp.hasLockTimeout()) {
                        // Unlike commit, rollback still calls clearLockTimeout, and later
                        // closeConnection, on an already closed connection, logging that it does
                        // so.
                        if (!connection.isClosed()) {
                            persistence1.getDBInstance().clearLockTimeout(connection);
                        } else {
                            log.info("Connection was already closed, still call clearLockTimeout");
                            persistence1.getDBInstance().clearLockTimeout(connection);
                        }
                    }
                } catch (Throwable t) {
                    log.error("Failed to reset lock timeout.", t);
                }
                
                try {
                    if (cp.getPreviousDDLTimeout() != null && !connection.isClosed()) {
                        persistence1.getDBInstance().clearDDLTimeout(cp.getPreviousDDLTimeout(), connection);
                    }
                } catch (Throwable t) {
                    log.error("Failed to reset DDL timeout.", t);
                }
                try {
                    if (!connection.isClosed()) {
                        persistence1.closeConnection(connection, tenantInfo);
                    } else {
                        log.info("Connection was already closed, still call close");
                        persistence1.closeConnection(connection, tenantInfo);
                    }
                } catch (Throwable t) {
                    log.error("Failed to close the connection: ", t);
                }
            }
        }
        
    }

    /**
     * Rolls back a transaction. Does not throw exceptions.
     *
     * @param persistence1 persistence object.
     * @param connection an open connection.
     * @param cp the connection parameter.
     * @param tenantInfo The current tenant.
     */
    public static void safeRollback(Persistence1Interface persistence1, Connection connection, ConnectionParameters cp, ITenantInfo tenantInfo) {
        try {
            // Any Throwable from rollback, errors included, is logged and swallowed; begin relies
            // on this so a cleanup failure in its finally block does not replace the original
            // setup exception.
            rollback(persistence1, connection, cp, tenantInfo);
        } catch (Throwable t) {
            // log and continue
            log.warn("Failed to rollback a transaction: ", t);
        }
    }
    
}
