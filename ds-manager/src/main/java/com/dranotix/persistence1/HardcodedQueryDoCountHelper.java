/*
 * Runs a count query whose parameter values are written into the SQL text as literals instead of
 * being bound. getQueryParameters passes a recording PreparedStatement to
 * PersistentPeer.setParametersWithValidation, and that statement turns each supported set call
 * into literal text. computeFullQuery puts those texts, in order, into the query's '?'
 * placeholders. doCount then prepares the finished text through the session's persistence instance
 * and reads the first column of the first row.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;

class HardcodedQueryDoCountHelper {
	/**
	 * The tableName argument only feeds the traceback data. The dbInstance argument is used only
	 * to format the parameters; the statement that runs comes from the session's own persistence
	 * instance.
	 */
	public int doCountUsingHardcodedQueryParameters(String query,  DBInstance dbInstance, Criteria criteria, String tableName, IDBSession session) throws SQLException {
		String fullQuery = computeFullQuery(query, dbInstance, criteria);
		return doCount(tableName, fullQuery, session);
	}
	
	/**
	 * Fills placeholders left to right with one parameter each. Example: "a=? and b=?" with
	 * ["'x?'", "5"] gives "a='x?' and b=?" first and then "a='x?' and b=5".
	 */
	String computeFullQuery(String query, DBInstance dbInstance, Criteria criteria) throws SQLException {
		List<String> params = getQueryParameters(dbInstance, criteria);
		
		String fullQuery = query;
		int from = 0;
		for (String param : params) {
			int at = fullQuery.indexOf('?', from);
			// Parameters beyond the number of placeholders are dropped, and placeholders beyond
			// the number of parameters stay as '?'.
			if (at < 0)
				break;
			// Only the '?' at position at is replaced, because replaceFirst works on the tail that
			// starts there. quoteReplacement makes '$' and '\' in a value count as plain text, not
			// as group references.
			fullQuery = fullQuery.substring(0, at) + fullQuery.substring(at).replaceFirst("\\?", Matcher.quoteReplacement(param));
			// Moving past the inserted text keeps a '?' inside a value from being taken as a
			// placeholder. In the example above, from becomes 2+4=6, so the next search finds the
			// '?' after "b=".
			from = at + param.length();
		}

		return fullQuery;
	}
	
	/**
	 * Runs the parameter setup for a COUNT query against the recording statement, starting at
	 * index 1. The order of the list follows the order of the set calls, not parameterIndex.
	 */
	List<String> getQueryParameters(DBInstance dbInstance, Criteria criteria) throws SQLException {
		try (QueryParametersPreparedStatement fakePs = new QueryParametersPreparedStatement()) {
			PersistentPeer.setParametersWithValidation(dbInstance, criteria, PersistentPeer.QueryType.COUNT, fakePs, 1);

			return fakePs.getParameters();
		}
	}

	/**
	 * Returns 0 when the result set is null or has no rows. Both the statement and the result set
	 * are closed by try-with-resources.
	 */
	private int doCount(String table, String query, IDBSession session) throws SQLException {
		DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();
		String tableName = dbInstance.getDatabaseIdentifier(table);
		QueryTracebackData tracebackData = PersistentPeer.getQueryTraceback(tableName, session.getTenantInfo());

		int count = 0;
		try (PreparedStatement p = session.getPersistenceInstance().getPreparedStatement(session, query, tracebackData)) {
			try (ResultSet rs = p.executeQuery()) {
				if ((rs != null) && (rs.next()))
					count = rs.getInt(1);
			}
		}
		return count;
	}

	/**
	 * A PreparedStatement that never touches a database. Each supported setter adds SQL literal
	 * text to parameters and ignores parameterIndex; every other method does nothing or returns
	 * null, 0 or false.
	 */
	static class QueryParametersPreparedStatement implements PreparedStatement {
		private List<String> parameters = new ArrayList<>();
		
		/**
		 * Returns the live list, so later set or clear calls change what the caller holds.
		 */
		public List<String> getParameters() {
			return parameters;
		}

		@Override
		public void clearParameters() {
			parameters.clear();
		}

		@Override
		public void setNull(int parameterIndex, int sqlType) {
			// Always adds the keyword NULL, whatever sqlType is.
			parameters.add("NULL");
		}

		@Override
		public void setNull(int parameterIndex, int sqlType, String typeName) {
			parameters.add("NULL");
		}

		@Override
		public void setString(int parameterIndex, String x) {
			// Doubles single quotes and then wraps the value in quotes, so O'Brien becomes
			// 'O''Brien'.
			String value = x.replace("'", "''");
			parameters.add("'" +value + "'");
		}

		@Override
		public void setNString(int parameterIndex, String value) {
			setString(parameterIndex, value);
		}

		@Override
		public void setInt(int parameterIndex, int x) {
			parameters.add(String.valueOf(x));
		}

		@Override
		public void setLong(int parameterIndex, long x) {
			parameters.add(String.valueOf(x));
		}

		@Override
		public void setShort(int parameterIndex, short x) {
			parameters.add(String.valueOf(x));
		}

		@Override
		public void setBoolean(int parameterIndex, boolean x) {
			// Adds true or false as bare text.
			parameters.add(String.valueOf(x));
		}

		@Override
		public <T> T unwrap(Class<T> iface) {
			return null;
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) {
			return false;
		}

		@Override
		public void setQueryTimeout(int seconds) {
		}

		@Override
		public void setPoolable(boolean poolable) {
		}

		@Override
		public void setMaxRows(int max) {
		}

		@Override
		public void setMaxFieldSize(int max) {
		}

		@Override
		public void setFetchSize(int rows) {
		}

		@Override
		public void setFetchDirection(int direction) {
		}

		@Override
		public void setEscapeProcessing(boolean enable) {
		}

		@Override
		public void setCursorName(String name) {
		}

		@Override
		public boolean isPoolable() {
			return false;
		}

		@Override
		public boolean isClosed() {
			return false;
		}

		@Override
		public boolean isCloseOnCompletion() {
			return false;
		}

		@Override
		public SQLWarning getWarnings() {
			return null;
		}

		@Override
		public int getUpdateCount() {
			return 0;
		}

		@Override
		public int getResultSetType() {
			return 0;
		}

		@Override
		public int getResultSetHoldability() {
			return 0;
		}

		@Override
		public int getResultSetConcurrency() {
			return 0;
		}

		@Override
		public ResultSet getResultSet() {
			return null;
		}

		@Override
		public int getQueryTimeout() {
			return 0;
		}

		@Override
		public boolean getMoreResults(int current) {
			return false;
		}

		@Override
		public boolean getMoreResults() {
			return false;
		}

		@Override
		public int getMaxRows() {
			return 0;
		}

		@Override
		public int getMaxFieldSize() {
			return 0;
		}

		@Override
		public ResultSet getGeneratedKeys() {
			return null;
		}

		@Override
		public int getFetchSize() {
			return 0;
		}

		@Override
		public int getFetchDirection() {
			return 0;
		}

		@Override
		public Connection getConnection() {
			return null;
		}

		@Override
		public int executeUpdate(String sql, String[] columnNames) {
			return 0;
		}

		@Override
		public int executeUpdate(String sql, int[] columnIndexes) {
			return 0;
		}

		@Override
		public int executeUpdate(String sql, int autoGeneratedKeys) {
			return 0;
		}

		@Override
		public int executeUpdate(String sql) {
			return 0;
		}

		@Override
		public ResultSet executeQuery(String sql) {
			return null;
		}

		@Override
		public int[] executeBatch() {
			return null;
		}

		@Override
		public boolean execute(String sql, String[] columnNames) {
			return false;
		}

		@Override
		public boolean execute(String sql, int[] columnIndexes) {
			return false;
		}

		@Override
		public boolean execute(String sql, int autoGeneratedKeys) {
			return false;
		}

		@Override
		public boolean execute(String sql) {
			return false;
		}

		@Override
		public void closeOnCompletion() {
		}

		/**
		 * Does nothing, so closing in getQueryParameters leaves the returned list intact.
		 */
		@Override
		public void close() {
		}

		@Override
		public void clearWarnings() {
		}

		@Override
		public void clearBatch() {
		}

		@Override
		public void cancel() {
		}

		@Override
		public void addBatch(String sql) {
		}

		/**
		 * This setter, the float, double, date, time, timestamp, decimal, byte, stream, object and
		 * remaining setters below add nothing to parameters.
		 */
		@Override
		public void setUnicodeStream(int parameterIndex, InputStream x, int length) {
		}

		@Override
		public void setURL(int parameterIndex, URL x) {
		}

		@Override
		public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) {
		}

		@Override
		public void setTimestamp(int parameterIndex, Timestamp x) {
		}

		@Override
		public void setTime(int parameterIndex, Time x, Calendar cal) {
		}

		@Override
		public void setTime(int parameterIndex, Time x) {
		}

		@Override
		public void setSQLXML(int parameterIndex, SQLXML xmlObject) {
		}

		@Override
		public void setRowId(int parameterIndex, RowId x) {
		}

		@Override
		public void setRef(int parameterIndex, Ref x) {
		}

		@Override
		public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) {
		}

		@Override
		public void setObject(int parameterIndex, Object x, int targetSqlType) {
		}

		@Override
		public void setObject(int parameterIndex, Object x) {
		}

		@Override
		public void setNClob(int parameterIndex, Reader reader, long length) {
		}

		@Override
		public void setNClob(int parameterIndex, Reader reader) {
		}

		@Override
		public void setNClob(int parameterIndex, NClob value) {
		}

		@Override
		public void setNCharacterStream(int parameterIndex, Reader value, long length) {
		}

		@Override
		public void setNCharacterStream(int parameterIndex, Reader value) {
		}

		@Override
		public void setFloat(int parameterIndex, float x) {
		}

		@Override
		public void setDouble(int parameterIndex, double x) {
		}

		@Override
		public void setDate(int parameterIndex, Date x, Calendar cal) {
		}

		@Override
		public void setDate(int parameterIndex, Date x) {
		}

		@Override
		public void setClob(int parameterIndex, Reader reader, long length) {
		}

		@Override
		public void setClob(int parameterIndex, Reader reader) {
		}

		@Override
		public void setClob(int parameterIndex, Clob x) {
		}

		@Override
		public void setCharacterStream(int parameterIndex, Reader reader, long length) {
		}

		@Override
		public void setCharacterStream(int parameterIndex, Reader reader, int length) {
		}

		@Override
		public void setCharacterStream(int parameterIndex, Reader reader) {
		}

		@Override
		public void setBytes(int parameterIndex, byte[] x) {
		}

		@Override
		public void setByte(int parameterIndex, byte x) {
		}

		@Override
		public void setBlob(int parameterIndex, InputStream inputStream, long length) {
		}

		@Override
		public void setBlob(int parameterIndex, InputStream inputStream) {
		}

		@Override
		public void setBlob(int parameterIndex, Blob x) {
		}

		@Override
		public void setBinaryStream(int parameterIndex, InputStream x, long length) {
		}

		@Override
		public void setBinaryStream(int parameterIndex, InputStream x, int length) {
		}

		@Override
		public void setBinaryStream(int parameterIndex, InputStream x) {
		}

		@Override
		public void setBigDecimal(int parameterIndex, BigDecimal x) {
		}

		@Override
		public void setAsciiStream(int parameterIndex, InputStream x, long length) {
		}

		@Override
		public void setAsciiStream(int parameterIndex, InputStream x, int length) {
		}

		@Override
		public void setAsciiStream(int parameterIndex, InputStream x) {
		}

		@Override
		public void setArray(int parameterIndex, Array x) {
		}

		@Override
		public ParameterMetaData getParameterMetaData() {
			return null;
		}

		@Override
		public ResultSetMetaData getMetaData() {
			return null;
		}

		@Override
		public int executeUpdate() {
			return 0;
		}

		@Override
		public ResultSet executeQuery() {
			return null;
		}

		@Override
		public boolean execute() {
			return false;
		}

		@Override
		public void addBatch() {
		}
	}
}
