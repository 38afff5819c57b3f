/*
 * Defines what a per-tenant persistence layer must provide: connections, tenant database
 * lifecycle, diagnostics and cache clearing. It also holds shared default logic for building JDBC
 * statements. Every getPreparedStatement overload ends in the six-argument form, which prepares
 * the statement, applies the DBInstance's statement defaults, then may wrap it for timeout logging
 * and query-time logging. Each statement path calls getDBInstance, so an implementation must have
 * its DBInstance set before building statements. Static helpers turn a type name or DatabaseType
 * into a new DBInstance and read the database name and credentials from Properties.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.EmbeddedInstance;
import com.dranotix.persistence1.db.MemoryInstance;
import com.dranotix.persistence1.db.MySQLInstance;
import com.dranotix.persistence1.db.OracleInstance;
import com.dranotix.persistence1.db.PostgresqlInstance;
import com.dranotix.persistence1.db.SqlServerInstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public interface Persistence1Interface
{
	/**
	 * Supported database engines, each with a fixed integer code; getDatabaseType maps a code back
	 * to its constant and returns null for a code no constant uses, such as 7.
	 */
	public enum DatabaseType
	{
		Embedded(1), Memory(2), SqlServer(3), Oracle(4), PostgreSQL(5), MySQL(6);
		private static final Map<Integer, DatabaseType> lookup = new HashMap<Integer, DatabaseType>();
		/**
		 * Runs after all constants are built, so every code is in the map; if two constants shared
		 * a code, the later one would replace the earlier.
		 */
		static
		{
			for (DatabaseType s : EnumSet.allOf(DatabaseType.class))
			{
				lookup.put(s.getCode(), s);
			}
		}

		private final int code;

		DatabaseType(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return this.code;
		}

		public static DatabaseType getDatabaseType(int databaseCode)
		{
			return lookup.get(databaseCode);
		}
	}

	public abstract void shutdown();

	public abstract String getDatabaseName(ITenantInfo tenantInfo);

	public abstract String getDatabaseHost(ITenantInfo tenantInfo);

	public abstract boolean testDatabaseConnection(ITenantInfo tenantInfo) throws SQLException;

	public abstract Connection getConnection(int isolationLevel, ITenantInfo tenantInfo) throws SQLException;

	/**
	 * Gets a new DB connection, defaults to READ_COMMITED
	 * 
	 * @return A connection to the database.
	 * @throws SQLException
	 */
	public default Connection getConnection(ITenantInfo tenantInfo) throws SQLException
	{
		return getConnection(Connection.TRANSACTION_READ_COMMITTED, tenantInfo);
	}

	public abstract void closeConnection(Connection conn, ITenantInfo tenantInfo);

	public abstract DBInstance getDBInstance();

	public abstract void setDBInstance(DBInstance dbInstance);

	public abstract HashMap<String, String> getInfo(ITenantInfo tenantInfo);

	public abstract int getTotalActiveConnections(ITenantInfo tenantInfo);

	public abstract Properties getDBProperties(ITenantInfo tenantInfo);

	public abstract void clearCaches(Date date);

	public abstract void refreshDatabase(ITenantInfo tenantInfo) throws SQLException;

	public abstract void closeDatabase(ITenantInfo tenantInfo, boolean repair) throws SQLException;

	public abstract void createTenantDatabase(Connection connection, ITenantInfo tenantInfo, String[] args) throws SQLException;

	/**
	 * The shorter overloads default to forward-only, read-only result sets and no traceback data;
	 * the session forms take the connection and its ConnectionParameters from the session.
	 */
	public default PreparedStatement getPreparedStatement(IDBSession session, String sql) throws SQLException
	{
		return getPreparedStatement(session, sql, null);
	}

	public default PreparedStatement getPreparedStatement(IDBSession session, String sql, QueryTracebackData traceback) throws SQLException
	{
		return getPreparedStatement(session, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, traceback);
	}

	public default PreparedStatement getPreparedStatement(IDBSession session, String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return getPreparedStatement(session, sql, resultSetType, resultSetConcurrency, null);
	}

	public default PreparedStatement getPreparedStatement(IDBSession session, String sql, int resultSetType, int resultSetConcurrency, QueryTracebackData traceback)
			throws SQLException
	{
		return getPreparedStatement(session.getConnection(), sql, resultSetType, resultSetConcurrency, traceback, session.getConnectionParameters());
	}

	/**
	 * A bare connection gets a new ConnectionParameters, so the DDL-timeout check below uses
	 * whatever that object reports by default.
	 */
	public default PreparedStatement getPreparedStatement(Connection connection, String sql, int resultSetType, int resultSetConcurrency, QueryTracebackData traceback)
			throws SQLException
	{
		return getPreparedStatement(connection, sql, resultSetType, resultSetConcurrency, traceback, new ConnectionParameters());
	}

	/**
	 * Wrappers stack from the inside out: the driver statement, then the timeout logger, then the
	 * query-time logger, so calls pass through query-time logging first.
	 */
	public default PreparedStatement getPreparedStatement(Connection connection, String sql, int resultSetType, int resultSetConcurrency, QueryTracebackData traceback,
			ConnectionParameters cp) throws SQLException
	{
		PreparedStatement innerMostStatement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
		// Defaults are applied before the query timeout is set, so the timeout set below replaces
		// any timeout the defaults may have set.
		getDBInstance().setStatementDefaults(innerMostStatement);
		PreparedStatement toReturn = innerMostStatement;
		// The timeout and its logging wrapper apply only when the instance's timeout is positive
		// and the parameters report no DDL timeout; with a timeout of 30 the statement gets
		// setQueryTimeout(30), and with 0 it stays unwrapped.
		if (getDBInstance().getQueryTimeoutSeconds() > 0 && !cp.hasDDLTimeout())
		{
			innerMostStatement.setQueryTimeout(getDBInstance().getQueryTimeoutSeconds());
			TimeoutLoggingPreparedStatement wrapped = new TimeoutLoggingPreparedStatement(getDBInstance(), toReturn);
			wrapped.setOriginalSQL(sql);
			toReturn = wrapped;
		}
		// Query-time logging is on if the instance logs all queries or the current thread's flag
		// is TRUE; a thread that never set the flag reads null, which counts as off.
		Boolean sqlQueryEnabled = QueryTimeLoggingPreparedStatement.enabledByThread.get();
		if (getDBInstance().getLogQueryTimes() || (sqlQueryEnabled != null && sqlQueryEnabled))
		{
			QueryTimeLoggingPreparedStatement queryTimeLoggingWrapper = new QueryTimeLoggingPreparedStatement(toReturn);
			queryTimeLoggingWrapper.setOriginalSQL(sql);
			queryTimeLoggingWrapper.setTracebackData(traceback);
			toReturn = queryTimeLoggingWrapper;
		}
		return toReturn;
	}

	/**
	 * Plain statements get the same defaults but no timeout or logging wrappers.
	 */
	public default Statement getStatement(Connection connection) throws SQLException
	{
		return getStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public default Statement getStatement(Connection connection, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		Statement stmt = connection.createStatement(resultSetType, resultSetConcurrency);
		getDBInstance().setStatementDefaults(stmt);
		return stmt;
	}

	/**
	 * valueOf needs the exact, case-sensitive constant name, such as "PostgreSQL"; any other
	 * string throws IllegalArgumentException and null throws NullPointerException.
	 */
	public static DBInstance getDBInstance(String dbTypeStr)
	{
		return getDBInstance(DatabaseType.valueOf(dbTypeStr));
	}

	/**
	 * Builds a new instance on every call; a null type throws NullPointerException at the switch.
	 */
	public static DBInstance getDBInstance(DatabaseType dbType)
	{
		switch (dbType) {
		case Embedded:
			return new EmbeddedInstance();
		case Memory:
			return new MemoryInstance();
		case SqlServer:
			return new SqlServerInstance();
		case PostgreSQL:
			return new PostgresqlInstance();
		case Oracle:
			return new OracleInstance();
		case MySQL:
			return new MySQLInstance();
		default:
			throw new IllegalArgumentException("Unknown database type " + dbType.toString());
		}
	}

    static String getDatabaseNameFromProperties(Properties properties)
    {
        return properties.getProperty("database.name");
    }

    /**
     * The key is built from database.type, so type "MySQL" reads "database.MySQL.user"; with no
     * type set it reads "database.null.user".
     */
    static String getDatabaseUserFromProperties(Properties properties)
    {
        return properties.getProperty("database." + properties.get("database.type") + ".user");
    }

    /**
     * Same key pattern as the user lookup, with ".password" at the end.
     */
    static String getDatabasePwdFromProperties(Properties properties)
    {
        return properties.getProperty("database." + properties.get("database.type") + ".password");
    }

}
