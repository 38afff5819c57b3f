package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a statement that has a query timeout. When an execution fails because the timeout ran
 * out, the SQL text and the timeout are logged before the exception is rethrown unchanged.
 */
public class TimeoutLoggingPreparedStatement extends DelegatingPreparedStatement {

    private static final Log log = LogFactory.getLog(TimeoutLoggingPreparedStatement.class);

    private final DBInstance dbInstance;
    private String originalSQL;

    public TimeoutLoggingPreparedStatement(DBInstance dbInstance, PreparedStatement statement) {
        super(null, statement);
        this.dbInstance = dbInstance;
    }

    public void setOriginalSQL(String originalSQL) {
        this.originalSQL = originalSQL;
    }

    private SQLException logIfTimeout(SQLException e) {
        if (dbInstance.isTimeoutException(e)) {
            log.warn("Query timed out after " + dbInstance.getQueryTimeoutSeconds() + " seconds: " + originalSQL, e);
        }
        return e;
    }

    /**
     * The wrapper has no pooled connection of its own, so this is the wrapped statement's.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getDelegate().getConnection();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        try {
            return super.executeQuery();
        } catch (SQLException e) {
            throw logIfTimeout(e);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        try {
            return super.executeUpdate();
        } catch (SQLException e) {
            throw logIfTimeout(e);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        try {
            return super.execute();
        } catch (SQLException e) {
            throw logIfTimeout(e);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        try {
            return super.executeBatch();
        } catch (SQLException e) {
            throw logIfTimeout(e);
        }
    }
}
