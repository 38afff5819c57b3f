package com.dranotix.persistence1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a statement and logs how long each execution takes, with the SQL text and the caller's
 * traceback. Persistence1Interface wraps statements with it when the database instance logs query
 * times, or when the current thread has switched it on through enabledByThread (a thread that
 * sets it must remove it when done).
 */
public class QueryTimeLoggingPreparedStatement extends DelegatingPreparedStatement {

    private static final Log log = LogFactory.getLog(QueryTimeLoggingPreparedStatement.class);

    public static final ThreadLocal<Boolean> enabledByThread = new ThreadLocal<>();

    private String originalSQL;
    private QueryTracebackData tracebackData;

    public QueryTimeLoggingPreparedStatement(PreparedStatement statement) {
        super(null, statement);
    }

    public void setOriginalSQL(String originalSQL) {
        this.originalSQL = originalSQL;
    }

    void setTracebackData(QueryTracebackData tracebackData) {
        this.tracebackData = tracebackData;
    }

    private void logTime(String operation, long startNanos) {
        long millis = (System.nanoTime() - startNanos) / 1000000L;
        StringBuilder sb = new StringBuilder(256);
        sb.append(operation).append(" took ").append(millis).append(" ms: ").append(originalSQL);
        if (tracebackData != null && tracebackData.getTraceback() != null) {
            sb.append(" [").append(tracebackData.getTraceback()).append(']');
        }
        log.info(sb.toString());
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
        long start = System.nanoTime();
        try {
            return super.executeQuery();
        } finally {
            logTime("executeQuery", start);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        long start = System.nanoTime();
        try {
            return super.executeUpdate();
        } finally {
            logTime("executeUpdate", start);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        long start = System.nanoTime();
        try {
            return super.execute();
        } finally {
            logTime("execute", start);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        long start = System.nanoTime();
        try {
            return super.executeBatch();
        } finally {
            logTime("executeBatch", start);
        }
    }
}
