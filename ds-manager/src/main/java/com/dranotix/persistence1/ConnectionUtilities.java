package com.dranotix.persistence1;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for plain (auto-commit) connections, the counterpart of TransactionUtilities.
 * Timeouts set by begin are reset by close, so the same ConnectionParameters must be passed to
 * both.
 */
public class ConnectionUtilities {

    protected static final Log log = LogFactory.getLog(ConnectionUtilities.class);

    private ConnectionUtilities() {
    }

    public static Connection begin(Persistence1Interface persistence1, ITenantInfo tenantInfo, final ConnectionParameters cp) throws SQLException {
        return begin(persistence1, TransactionUtilities.TRANSACTION_ISOLATION, tenantInfo, cp);
    }

    /**
     * Opens an auto-commit connection, with the lock or DDL timeout that cp asks for.
     */
    public static Connection begin(Persistence1Interface persistence1, int transactionIsolationLevel, ITenantInfo tenantInfo, final ConnectionParameters cp) throws SQLException {
        final Connection connection = persistence1.getConnection(transactionIsolationLevel, tenantInfo);
        try {
            if (cp.hasLockTimeout()) {
                persistence1.getDBInstance().setLockTimeout(connection);
            }
            if (cp.hasDDLTimeout()) {
                int prevTimeout = persistence1.getDBInstance().setDDLTimeout(tenantInfo, connection);
                cp.setPreviousDDLTimeout(prevTimeout);
            }
            if (persistence1.getDBInstance().isJITAvailable(connection) &&
                !DatabaseUtilities.allowJIT(persistence1.getDBProperties(tenantInfo))) {
                persistence1.getDBInstance().disableJIT(connection);
            }
            if (!connection.getAutoCommit()) {
                connection.setAutoCommit(true);
            }
        } catch (SQLException | RuntimeException e) {
            // nothing is handed out, so the connection goes back to the pool here
            close(persistence1, connection, cp, tenantInfo);
            throw e;
        }
        return connection;
    }

    /**
     * Resets the timeouts that begin set and returns the connection. A null connection is a no-op.
     */
    public static void close(Persistence1Interface persistence1, Connection connection, ConnectionParameters cp, ITenantInfo tenantInfo) throws SQLException {
        if (connection == null) {
            return;
        }
        try {
            if (cp != null && cp.hasLockTimeout() && !connection.isClosed()) {
                persistence1.getDBInstance().clearLockTimeout(connection);
            }
        } catch (Throwable t) {
            log.error("Failed to reset lock timeout.", t);
        }
        try {
            if (cp != null && cp.getPreviousDDLTimeout() != null && !connection.isClosed()) {
                persistence1.getDBInstance().clearDDLTimeout(cp.getPreviousDDLTimeout(), connection);
                cp.setPreviousDDLTimeout(null);
            }
        } catch (Throwable t) {
            log.error("Failed to reset DDL timeout.", t);
        }
        persistence1.closeConnection(connection, tenantInfo);
    }
}
