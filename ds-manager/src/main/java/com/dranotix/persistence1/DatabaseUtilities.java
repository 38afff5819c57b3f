package com.dranotix.persistence1;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.EmbeddedInstance;
import com.dranotix.persistence1.db.MemoryInstance;
import com.dranotix.persistence1.db.OracleInstance;
import com.dranotix.persistence1.db.PostgresqlInstance;
import com.dranotix.persistence1.db.SqlServerInstance;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseUtilities {

	public static final String DATABASE_EDITION_UNKNOWN = "Unknown";

	/**
	 * DATABASE_TYPE_EMBEDDED
	 * 
	 * This is the database type for Embedded DB
	 */
	public static final String DATABASE_TYPE_EMBEDDED = "Embedded";

	/**
	 * DATABASE_TYPE_MEMORY
	 * 
	 * This is the database type for an in-memory DB
	 */
	public static final String DATABASE_TYPE_MEMORY = "Memory";

	/**
	 * DATABASE_TYPE_SQLSERVER
	 * 
	 * This is the database type for MS Sql Server
	 */
	public static final String DATABASE_TYPE_SQLSERVER = "SqlServer";

	/**
	 * DATABASE_TYPE_ORACLE
	 * 
	 * This is the database type for Oracle
	 */
	public static final String DATABASE_TYPE_ORACLE = "Oracle";

	/**
	 * DATABASE_TYPE_POSTGRESQL
	 * 
	 * This is the database type for PostgreSQL
	 */
	public static final String DATABASE_TYPE_POSTGRESQL = "PostgreSQL";

	/**
	 * DEFAULT_SQLSERVER_INSTANCE
	 * 
	 * This is the default MS Sql Server instance name
	 */
	public static final String DEFAULT_SQLSERVER_INSTANCE = "MSSQLSERVER";

	/**
	 * DATABASE_TYPE_MYSQL
	 * 
	 * This is the database type for MySQL
	 */
	public static final String DATABASE_TYPE_MYSQL = "MySQL";
	public static final String DEFAULT_SQLSERVER_EXPRESS_INSTANCE_DSM = "TMDeepSecurity";

	// SqlServer properties
	public static final String PROPERTY_SQLSERVER_DRIVER = "database.SqlServer.driver";
	public static final String PROPERTY_SQLSERVER_SSL = "database.SqlServer.ssl";
	public static final String PROPERTY_SQLSERVER_ENCRYPT = "database.SqlServer.encrypt";
	public static final String PROPERTY_SQLSERVER_TRUSTSERVERCERT = "database.SqlServer.trustServerCertificate";
	public static final String PROPERTY_SQLSERVER_INSTANCE = "database.SqlServer.instance";
	public static final String PROPERTY_SQLSERVER_INSTANCE_NAME = "database.SqlServer.instanceName";
	public static final String PROPERTY_SQLSERVER_NAMED_PIPE = "database.SqlServer.namedPipe";
	public static final String PROPERTY_SQLSERVER_DOMAIN = "database.SqlServer.domain";
	public static final String PROPERTY_SQLSERVER_INTEGRATED_SECURITY = "database.SqlServer.integratedSecurity";
	public static final String PROPERTY_SQLSERVER_AUTHENTICATION_SCHEME = "database.SqlServer.authenticationScheme";
	public static final String PROPERTY_SQLSERVER_USER = "database.SqlServer.user";
	public static final String PROPERTY_SQLSERVER_FIPS = "database.SqlServer.fips";
	public static final String PROPERTY_SQLSERVER_FIPS_PROVIDER = "database.SqlServer.fipsProvider";
	public static final String PROPERTY_SQLSERVER_TRUSTSTORE = "database.SqlServer.trustStore";
	public static final String PROPERTY_SQLSERVER_TRUSTSTORETYPE = "database.SqlServer.trustStoreType";
	public static final String PROPERTY_SQLSERVER_TRUSTSTOREPASSWORD = "database.SqlServer.trustStorePassword";
	
	// PostgreSQL properties
	public static final String PROPERTY_POSTGRESQL_CONNECTIONPARAMETERS = "database.PostgreSQL.connectionParameters";

	public static final String SQLSERVER_AUTH_JAVA_KERBEROS = "JavaKerberos";

	protected static final Log log = LogFactory.getLog(DatabaseUtilities.class);
	
	// this is for caching the SQL server edition
	private static SQLServerEngineEdition cachedSQLServerEngineEdition = null;
	
	/**
	 * null means not read yet; clearAllowJIT() sets it back to null.
	 */
	private static Boolean ALLOW_JIT = null;

	/**
	 * This method will create the List of Properties to connect to/use an
	 * embedded database and return it.
	 * 
	 * @param databaseName
	 *            - Name of the database.
	 * @param databaseDirectory
	 *            - Directory where the database resides.
	 * @return - List of database properties for the Manager to connect.
	 */
	public static SelectiveEncryptionProperties getPropertiesForEmbedded(String databaseName, String databaseDirectory) {
		SelectiveEncryptionProperties properties = new SelectiveEncryptionProperties();
		properties.setProperty("database.type", DATABASE_TYPE_EMBEDDED);
		properties.setProperty("database.name", databaseName);
		properties.setProperty("database.directory", databaseDirectory);
		return properties;
	}

	/**
	 * This method will create the List of Properties to connect to/use an
	 * in-memory database and return it.
	 * 
	 * @param databaseName
	 * @return - List of Properties for database connecting.
	 */
	public static SelectiveEncryptionProperties getPropertiesForMemory(String databaseName) {
		SelectiveEncryptionProperties properties = new SelectiveEncryptionProperties();
		properties.setProperty("database.type", DATABASE_TYPE_MEMORY);
		properties.setProperty("database.name", databaseName);
		return properties;
	}

	/**
	 * This method will create the List of Properties to connect to/use a MS
	 * Sql database and return it.
	 * 
	 * @param databaseName
	 *            - Name of the database.
	 * @param server
	 *            - Server where SQL is located.
	 * @param user
	 *            - This is the user that the Deep Security Manager should use
	 *            to log in to SQL Server.
	 * @param password
	 *            - This is the password that the Deep Security Manager should
	 *            use to log in to SQL Server.
	 * @return - List of Properties for database connectivity.
	 */
	public static SelectiveEncryptionProperties getPropertiesForSqlServer(String databaseName, String server,
			String user, String password, String namedInstance, String domainName, boolean useDefaultCollation) {
		SelectiveEncryptionProperties properties = new SelectiveEncryptionProperties();
		properties.setProperty("database.type", DATABASE_TYPE_SQLSERVER);
		properties.setProperty("database.name", databaseName);
		properties.setProperty("database.SqlServer.server", server);
		properties.setProperty("database.SqlServer.user", user);
		properties.setEncryptedProperty("database.SqlServer.password", password);
		properties.setProperty(PROPERTY_SQLSERVER_DRIVER, SqlServerInstance.SqlServerDriver.MSJDBC.name());
		
		// Stored under instanceName, which is the key connectTodatabase reads. The install and
		// create helpers read database.SqlServer.instance instead.
		if (StringUtils.isNotBlank(namedInstance)) {
			properties.setProperty(PROPERTY_SQLSERVER_INSTANCE_NAME, namedInstance);
		}
		
		if (StringUtils.isNotBlank(domainName)) {
			properties.setProperty(PROPERTY_SQLSERVER_USER, properties.getProperty(PROPERTY_SQLSERVER_USER) + "@"
					+ domainName.toUpperCase());
			properties.setProperty(PROPERTY_SQLSERVER_INTEGRATED_SECURITY, "true");
			properties.setProperty(PROPERTY_SQLSERVER_AUTHENTICATION_SCHEME, SQLSERVER_AUTH_JAVA_KERBEROS);
		}

		if (useDefaultCollation) {
			// This key uses the database.SqlServerInstance prefix, not database.SqlServer, so any
			// reader must use this exact name.
			String useDefaultCollationKey = "database.SqlServerInstance.useDefaultCollation";
			properties.setProperty(useDefaultCollationKey, "true");
		}

		return properties;
	}

	/**
	 * This method will create the List of Properties to connect to/use an
	 * Oracle database and return it.
	 * 
	 * @param databaseName
	 *            - Name of the database.
	 * @param server
	 *            - Server where Oracle is located.
	 * @param user
	 *            - This is the user that the Deep Security Manager should use
	 *            to log in to Oracle.
	 * @param password
	 *            - This is the password that the Deep Security Manager should
	 *            use to log in to Oracle.
	 * @return - Map of database properties.
	 */
	public static SelectiveEncryptionProperties getPropertiesForOracle(String databaseName, String server, String user,
			String password) {
		SelectiveEncryptionProperties properties = new SelectiveEncryptionProperties();
		properties.setProperty("database.type", DATABASE_TYPE_ORACLE);
		properties.setProperty("database.name", databaseName);
		properties.setProperty("database.Oracle.server", server);
		properties.setProperty("database.Oracle.user", user);
		properties.setEncryptedProperty("database.Oracle.password", password);
		return properties;
	}

	/**
	 * This method will create the List of Properties to connect to/use a
	 * PostgreSQL database and return it.
	 * 
	 * @param databaseName
	 *            - Name of the database.
	 * @param server
	 *            - Server where PostgreSQL is located.
	 * @param user
	 *            - This is the user that the Deep Security Manager should use
	 *            to log in to PostgreSQL.
	 * @param password
	 *            - This is the password that the Deep Security Manager should
	 *            use to log in to PostgreSQL.
	 * @return - Map of database properties.
	 */
	public static SelectiveEncryptionProperties getPropertiesForPostgresql(String databaseName, String server, String user,
			String password) {
		SelectiveEncryptionProperties properties = new SelectiveEncryptionProperties();
		properties.setProperty("database.type", DATABASE_TYPE_POSTGRESQL);
		properties.setProperty("database.name", databaseName);
		properties.setProperty("database.PostgreSQL.server", server);
		properties.setProperty("database.PostgreSQL.gssEncMode", "allow");
		properties.setProperty("database.PostgreSQL.user", user);
		properties.setEncryptedProperty("database.PostgreSQL.password", password);
		return properties;
	}
	
	/**
	 * This method will create the List of Properties to connect to/use a
	 * MySQL database and return it.
	 * 
	 * @param databaseName
	 *            - Name of the database.
	 * @param server
	 *            - Server where MySQL is located.
	 * @param user
	 *            - This is the user that the Deep Security Manager should use
	 *            to log in to MySQL.
	 * @param password
	 *            - This is the password that the Deep Security Manager should
	 *            use to log in to MySQL.
	 * @return - Map of database properties.
	 */
	public static SelectiveEncryptionProperties getPropertiesForMySQL(String databaseName, String server, String user,
			String password) {
		SelectiveEncryptionProperties properties = new SelectiveEncryptionProperties();
		properties.setProperty("database.type", DATABASE_TYPE_MYSQL);
		properties.setProperty("database.name", databaseName);
		properties.setProperty("database.mysql.server", server);
		properties.setProperty("database.mysql.user", user);
		properties.setEncryptedProperty("database.mysql.password", password);
		return properties;
	}

	/**
	 * This method will determine if the database configuration is for the same
	 * database instance, by examining the two database property lists passed
	 * in.
	 * 
	 * @param properties1
	 *            List of Database Properties #1
	 * @param properties2
	 *            List of Database Properties #2
	 * @return true if the two are the same database instance configuration,
	 *         false otherwise.
	 */
	public static boolean isDatabaseSame(Properties properties1, Properties properties2) {
		// Missing keys compare as "", so two sets that both lack a key count as equal on it.
		// Passwords are never compared. The SQL Server user is not compared, while the Oracle user
		// is. MySQL and unknown types always give false, even for identical sets.
		if ((properties1 == null) || (properties2 == null)) {
			return false;
		} else {
			// let's first see if DB types are the same...
			if (!properties1.getProperty("database.type", "").equals(
					properties2.getProperty("database.type", ""))) {
				return false;
			}
			// now let's see if this is for an Embedded database
			if (properties1.getProperty("database.type", "").equals(
					DATABASE_TYPE_EMBEDDED)) {
				if (!properties1.getProperty("database.name", "").equals(
						properties2.getProperty("database.name", ""))) {
					return false;
				}
				if (!properties1.getProperty("database.directory", "").equals(
						properties2.getProperty("database.directory", ""))) {
					return false;
				}
			} else if (properties1.getProperty("database.type", "").equals(
					DATABASE_TYPE_MEMORY)) {
				if (!properties1.getProperty("database.name", "").equals(
						properties2.getProperty("database.name", ""))) {
					return false;
				}
			} else if (properties1.getProperty("database.type", "").equals(
					DATABASE_TYPE_SQLSERVER)) {
				if (!properties1.getProperty("database.name", "").equals(
						properties2.getProperty("database.name", ""))) {
					return false;
				}
				if (!properties1.getProperty("database.SqlServer.server", "").equals(
						properties2.getProperty("database.SqlServer.server", ""))) {
					return false;
				}
			} else if (properties1.getProperty("database.type", "").equals(
					DATABASE_TYPE_POSTGRESQL)) {
				if (!properties1.getProperty("database.name", "").equals(
						properties2.getProperty("database.name", ""))) {
					return false;
				}
				if (!properties1.getProperty("database.PostgreSQL.server", "").equals(
						properties2.getProperty("database.PostgreSQL.server", ""))) {
					return false;
				}
			} else if (properties1.getProperty("database.type", "").equals(
					DATABASE_TYPE_ORACLE)) {
				if (!properties1.getProperty("database.name", "").equals(
						properties2.getProperty("database.name", ""))) {
					return false;
				}
				if (!properties1.getProperty("database.Oracle.server", "").equals(
						properties2.getProperty("database.Oracle.server", ""))) {
					return false;
				}
				if (!properties1.getProperty("database.Oracle.user", "").equals(
						properties2.getProperty("database.Oracle.user", ""))) {
					return false;
				}
			} else {
				// don't know what type this is... return false.
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes an optional DDL section and then INSERT statements, table by table, in the order of
	 * the dependency list. The target file is created or overwritten and is closed in every case.
	 */
	public static void createInsertStatements(File insertStatementFile,
			Class<? extends PersistentObject<?>>[] classes, String excludeTables, String databaseType,
			ReinitializeCallback reinitializeCallback, boolean generateDDL, String goParameter, int maxResultFromDB,
			IContext context) throws Exception {
		System.out.println("Writing Insert Statements to " + insertStatementFile.getAbsolutePath() + "...");

		PrintWriter writer = null;
		try {
			writer = new PrintWriter(insertStatementFile);

			// This list sets the order of tables in the script. remove() below modifies it when
			// tables are excluded.
			List<Class<? extends PersistentObject<?>>> orderedListOfClasses = SchemaManager
					.getClassesByDependency(classes);

			DBInstance dbInstance = null;

			System.out.print("Creating Statements for ");
			if (DATABASE_TYPE_SQLSERVER.equals(databaseType)) {
				dbInstance = new SqlServerInstance();
				System.out.println("SQL Server.\n\n");
			} else if (DATABASE_TYPE_ORACLE.equals(databaseType)) {
				dbInstance = new OracleInstance();
				System.out.println("Oracle.\n\n");
			} else if (DATABASE_TYPE_POSTGRESQL.equals(databaseType)) {
				dbInstance = new PostgresqlInstance();
				System.out.println("PostgreSQL.\n\n");
			} else if (DATABASE_TYPE_MEMORY.equals(databaseType)) {
				dbInstance = new MemoryInstance();
				System.out.println("Memory.\n\n");
			} else {
				// Any other type, including null or MySQL, falls back to the embedded instance.
				dbInstance = new EmbeddedInstance();
				System.out.println("Derby.\n\n");
			}

			if (generateDDL) {
				// The callback runs before and after the DDL pass. With generateDDL false it is
				// never touched, so it may be null then.
				reinitializeCallback.reinitialize();
				System.out.println("Generating DDL...");
				for (Class<?> c : orderedListOfClasses) {
					PersistentObject<?> o = (PersistentObject<?>) c.newInstance();
					System.out.print("Writing DDL for " + o.getSchemaTable().getTableName() + " ");
					String[] ddlForTable = dbInstance.createTableStatementsForSchemaTable(o.getSchemaTable(),
							context.getTenantInfo());
					for (String createTableString : ddlForTable) {
						writer.println(createTableString + ";");
						System.out.print(".");
					}
					System.out.println("\tDONE");
					writer.println();
					writer.println();
				}
				System.out.println("\n");
				reinitializeCallback.reinitialize();
			}

			if (excludeTables != null) {
				// Each comma-separated entry is matched case-insensitively to a class simple name,
				// or with one trailing 's' dropped, so "Users" matches User. Blank entries are
				// skipped. A repeated entry fails the second remove() and aborts the whole run.
				String[] excluded = excludeTables.split(",");
				if (excluded.length > 0) {
					for (String tableName : excluded) {
						tableName = tableName.trim();
						if (tableName.length() == 0) {
							continue; // this is whitespace or a comma, not a
										// TABLE name, skip it.
						}

						Class<?> foundClass = null;
						for (Class<?> c : orderedListOfClasses) {
							if (tableName.compareToIgnoreCase(c.getSimpleName()) == 0) {
								foundClass = c;
								break;
							}
						}
						// the table name may be given in plural form, so also
						// try it without the trailing 's'.
						if (foundClass == null && tableName.endsWith("s")) {
							String shorterName = tableName.substring(0, tableName.length() - 1);
							for (Class<?> c : orderedListOfClasses) {
								if (shorterName.compareToIgnoreCase(c.getSimpleName()) == 0) {
									foundClass = c;
									break;
								}
							}
						}
						if (foundClass != null && orderedListOfClasses.remove(foundClass)) {
							System.out.println("Excluding table: " + tableName);
						} else {
							throw new Exception("Could not exclude table: " + tableName + " - aborting.");
						}
					}
				}
				System.out.println();
				System.out.println();
			}

			System.out.println("Generating Insert Statements...");
			// Upper bound on rows written between two goParameter separators.
			int maxObjectsForGo = 1000;
			Criteria criteria = new Criteria();
			ITNTransaction transaction = null;
			try {
				for (Class<? extends PersistentObject<?>> c : orderedListOfClasses) {
					PersistentObject<?> o = c.newInstance();
					System.out.print(o.getSchemaTable().getTableName() + ":   ");

					// Set back to null after each commit, so the finally block hands rollback only
					// a transaction whose commit did not happen.
					transaction = context.beginTransaction();
					int count = PersistentPeer.doCount(c, criteria, transaction);
					context.commit(transaction);
					transaction = null;

					System.out.print(count);

					// A table with no rows gets no IDENTITY_INSERT lines, only a blank line.
					if (count > 0) {
						int offset = 0;
						System.out.print("   Writing INSERTs: ");
						if (DATABASE_TYPE_SQLSERVER.equals(databaseType)) {
							// IDENTITY_INSERT lets the script supply explicit key values. It is
							// turned OFF after the table's last page, because SQL Server allows it
							// on only one table per session at a time.
							if (o.getPrimaryKeySchemaColumn() != null) {
								// write out the MS-SQL identity insert marker
								// for the primary key column.
								writer.write("SET IDENTITY_INSERT " + o.getSchemaTable().getTableName() + " ON;\n");
							}
						}
						// Pages through the rows with limit maxResultFromDB. For example, count
						// 2500 and limit 1000 give offsets 0, 1000 and 2000, so three pages.
						// maxResultFromDB must be positive or the offset never advances. Rows
						// added after the count was taken are not fetched.
						do {
							criteria.setLimitAndOffset(maxResultFromDB, offset);
							// Ordering by the first column keeps the pages stable across the
							// separate transactions, so no row is skipped or repeated between
							// offsets.
							criteria.orderBy("1", (Types.Type) null, true);

							transaction = context.beginTransaction();
							List<? extends PersistentObject<?>> allObjectsOfOneType = PersistentPeer.doSelect(c,
									criteria, transaction);
							context.commit(transaction);
							transaction = null;

							// now walk through these objects in set of
							// goParameter.
							if ((goParameter != null) && (goParameter.length() > 0)) {
								// Splits each page into batches of at most maxObjectsForGo, and
								// each batch is followed by a goParameter line. For example, a
								// 2500-row page becomes [0,1000), [1000,2000) and [2000,2500). An
								// empty page still runs once, writing no inserts and one
								// separator.
								int startIndex = 0;
								int endIndex = Math.min(maxObjectsForGo, allObjectsOfOneType.size());
								do {
									List<? extends PersistentObject<?>> subList = allObjectsOfOneType.subList(
											startIndex, endIndex);
									PersistentPeer.createInsertStatements(subList, writer, dbInstance);
									writer.println(goParameter);
									startIndex += maxObjectsForGo;
									endIndex += maxObjectsForGo;
									// make sure we don't go past the end of the
									// list.
									if (endIndex > allObjectsOfOneType.size()) {
										endIndex = allObjectsOfOneType.size();
									}
								} while (startIndex < allObjectsOfOneType.size());
							} else {
								PersistentPeer.createInsertStatements(allObjectsOfOneType, writer, dbInstance);
							}
							offset += maxResultFromDB;
							// Flushed after every page, so rows already written reach the file
							// even if a later page fails.
							writer.flush();
							System.out.print(".");
						} while (offset < count);
						if (DATABASE_TYPE_SQLSERVER.equals(databaseType)) {
							if (o.getPrimaryKeySchemaColumn() != null) {
								// write out the MS-SQL identity insert marker
								// for the primary key column.
								writer.println("SET IDENTITY_INSERT " + o.getSchemaTable().getTableName() + " OFF;");
							}
						}
						System.out.println("\tDONE");
					} else {
						System.out.println();
					}
					writer.println();
				}
				System.out.println("Successfully generated Insert Statements.");
			} finally {
				// Runs on success as well; by then transaction is null.
				context.rollback(transaction);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	public abstract static class ReinitializeCallback {
		public abstract void reinitialize() throws Exception;
	}

	/**
	 * This method installs a local SQL Server instance with the installer
	 * 
	 * @param dbInstaller
	 * @param properties
	 * @param UnattachMode
	 * @return true if the installer exited with code 0
	 */
	@Deprecated
	public static boolean installOrUpgradeLocalSQLServer(String dbInstaller, SelectiveEncryptionProperties properties,
			boolean UnattachMode) {
		// The unattended flag chooses fully quiet (/Q /HideConsole) or quiet with progress (/QS).
		// Nothing runs unless the type is SqlServer and database.SqlServer.instance is non-empty;
		// otherwise the method returns false.
		StringBuilder cmd = new StringBuilder(dbInstaller + (UnattachMode ? " /Q /HideConsole" : " /QS")
				+ " /ACTION=Install /FEATURES=SQL /SECURITYMODE=SQL /IACCEPTSQLSERVERLICENSETERMS"
				+ " /AGTSVCACCOUNT=\"NT AUTHORITY\\Network Service\" /SQLSYSADMINACCOUNTS=\"BUILTIN\\ADMINISTRATORS\""
				+ " /UpdateEnabled=0");
		String dbType = properties.getProperty("database.type");
		if (dbType != null && dbType.equals(DATABASE_TYPE_SQLSERVER)) {
			String dbUser = properties.getProperty(PROPERTY_SQLSERVER_USER);
			String dbPass = properties.getProperty("database.SqlServer.password");
			String namedPipe = properties.getProperty(PROPERTY_SQLSERVER_NAMED_PIPE);
			String namedInstance = properties.getProperty(PROPERTY_SQLSERVER_INSTANCE);
			if (null != namedInstance && !namedInstance.isEmpty()) {
				cmd.append(" /INSTANCENAME=" + namedInstance);
				// SAPWD is passed only for an empty or "sa" user (any case) with a non-empty
				// password. User and password must be non-null once an instance is set.
				if ((dbUser.isEmpty() || dbUser.toLowerCase().equals("sa")) && !dbPass.isEmpty()) {
					cmd.append(" /SAPWD=" + dbPass);
				}
				if (Boolean.parseBoolean(namedPipe)) {
					cmd.append(" /NPENABLED=1");
				} else {
					cmd.append(" /TCPENABLED=1");
				}
				Process p = null;
				try {
					p = Runtime.getRuntime().exec(cmd.toString());
					BufferedReader outputBufferReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					// drain the installer output so the process does not block
					while (outputBufferReader.readLine() != null) {
					}
					// Only exit code 0 counts as success. Any I/O or interrupt failure returns
					// false.
					int ret = p.waitFor();
					return ret == 0;
				} catch (IOException e) {
					log.error("IO exception:", e);
				} catch (InterruptedException e) {
					log.error("Interrupted exception:", e);
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * This method deletes a specific SQL Express Local instance
	 * 
	 * @param dbInstaller
	 * @param instancename
	 * @return true if the instance no longer exists afterwards
	 */
	public static boolean uninstallLocalSQLInstance(String dbInstaller, String instancename) {
		// Success is judged by the instance's registry key being gone afterwards, not by the
		// uninstaller's exit code.
		StringBuilder cmd = new StringBuilder(dbInstaller + " /Q "
				+ "/ACTION=Uninstall /FEATURES=SQLEngine /INSTANCENAME=" + instancename);
		Process p = null;
		try {
			System.out.println("Exec SQL Uninstallation: " + cmd.toString());
			p = Runtime.getRuntime().exec(cmd.toString());
			p.waitFor();
			if (isExistSqlExpressInstance(instancename))
				return false;
			else
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Creates the configured database on the local SQL Server instance
	 * 
	 * @param properties
	 * @throws Exception
	 */
	@Deprecated
	public static void createMasterDatabase(SelectiveEncryptionProperties properties) throws Exception {
		// Connects to master on localhost through jTDS, using MSSQLSERVER when no instance is
		// given. User, password and database name must be non-null.
		String dbUser = properties.getProperty(PROPERTY_SQLSERVER_USER);
		String dbPass = properties.getProperty("database.SqlServer.password");
		String namedPipe = properties.getProperty(PROPERTY_SQLSERVER_NAMED_PIPE);
		String namedInstance = properties.getProperty(PROPERTY_SQLSERVER_INSTANCE);
		String dbName = properties.getProperty("database.name");

		Connection con = null;

		if (null == namedInstance || namedInstance.isEmpty()) {
			namedInstance = DEFAULT_SQLSERVER_INSTANCE;
		}
		// An empty or "sa" user with a password connects as "sa".
		if ((dbUser.isEmpty() || dbUser.toLowerCase().equals("sa")) && !dbPass.isEmpty()) {
			dbUser = "sa";
		}
		// Checked before any connection is opened.
		if (dbName.isEmpty()) {
			throw new Exception("Database name cannot be empty");
		}

		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			con = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost/master;instance=" + namedInstance
					+ ";namedPipe=" + namedPipe, dbUser, dbPass);
			// quote the name as an identifier
			PreparedStatement stmt = con.prepareStatement("CREATE DATABASE [" + dbName.replace("]", "]]") + "]");
			stmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (con != null) {
				con.close();
				con = null;
			}
		}
	}

	/**
	 * Check if MSI version is at least 4.5
	 */
	public static boolean isMsiVer45() {
		boolean ret = false;
		String filePath = System.getenv("WINDIR") + "\\system32\\Msi.dll";
		IntByReference dwDummy = new IntByReference();
		dwDummy.setValue(0);

		int versionLength = Version.INSTANCE.GetFileVersionInfoSize(filePath, dwDummy);
		byte[] bufferArray = new byte[versionLength];
		Pointer dataPointer = new Memory(bufferArray.length);
		PointerByReference pRef = new PointerByReference();
		IntByReference intRef = new IntByReference();

		Version.INSTANCE.GetFileVersionInfo(filePath, 0, versionLength, dataPointer);
		Version.INSTANCE.VerQueryValue(dataPointer, "\\", pRef, intRef);
		VerRsrc.VS_FIXEDFILEINFO msiVerInfo = new VerRsrc.VS_FIXEDFILEINFO(pRef.getValue());
		msiVerInfo.read();

		// The high 16 bits of dwFileVersionMS hold the major version and the low 16 bits the
		// minor. 0x00040005 is 4.5 and passes, 0x00040000 is 4.0 and fails, and any major of 5 or
		// more passes.
		int hv = msiVerInfo.dwFileVersionMS.intValue() >> 16;
		int lv = msiVerInfo.dwFileVersionMS.intValue() & 0xffff;

		if ((hv > 4) || ((hv == 4) && (lv >= 5))) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Check DotNet 3.5 SP1 through registry
	 * 
	 * @throws Exception
	 */
	public static boolean isDotNet35SP1Exist() throws Exception {
		try {
			String net35Key = "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v3.5";
			if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, net35Key)) {
				// Both values must exist, with Install 1 and SP exactly 1.
				if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, net35Key, "Install")
						&& Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, net35Key, "SP")) {
					int installed35 = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, net35Key, "Install");
					int net35SP = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, net35Key, "SP");
					if (installed35 == 1 && net35SP == 1) {
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Check DotNet 2 SP2 through registry
	 * 
	 * @throws Exception
	 */
	public static boolean isDotNet2SP2Exist() throws Exception {
		try {
			String net20Key = "Software\\Microsoft\\NET Framework Setup\\NDP\\v2.0.50727";
			if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, net20Key)) {
				// SP must be exactly 2, so any other service pack level returns false.
				if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, net20Key, "Install")
						&& Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, net20Key, "SP")) {
					int installed20 = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, net20Key, "Install");
					int net20SP = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, net20Key, "SP");
					if (installed20 == 1 && net20SP == 2) {
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Check DotNet 4.5 through registry
	 * 
	 * @throws Exception
	 */
	public static boolean isDotNet45Exist() throws Exception {
		try {
			String net45Key = "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full";
			if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, net45Key)) {
				// The presence of Release counts as installed, whatever its number.
				if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, net45Key, "Release")) {
					return true;
				}
				return false;
			}
			return false;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Check if the SQL Express instance exists
	 * 
	 * @param instancename
	 *            - name of the SQL Server instance
	 */
	public static boolean isExistSqlExpressInstance(String instancename) {
		// The instance name is placed in the path as given.
		String instanceKey = "SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instancename
				+ "\\MSSQLSERVER\\CurrentVersion";
		return Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, instanceKey);
	}

	/**
	 * Try to connect to SQL database
	 * 
	 * @param properties
	 * @return true if a connection could be opened
	 */
	public static boolean connectTodatabase(SelectiveEncryptionProperties properties) {

		// Reads the instanceName key written by getPropertiesForSqlServer. Any failure returns
		// false, and the connection is closed at once, so this only proves a login succeeds.
		String dbUser = properties.getProperty(PROPERTY_SQLSERVER_USER);
		String dbPass = properties.getProperty("database.SqlServer.password");
		String namedInstance = properties.getProperty(PROPERTY_SQLSERVER_INSTANCE_NAME);
		String dbName = properties.getProperty("database.name");

		Connection con = null;

		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			con = DriverManager.getConnection("jdbc:sqlserver://localhost/" + dbName + ";instanceName=" + namedInstance,
					dbUser, dbPass);

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (con != null) {
				try {
					con.close();
					con = null;
				} catch (Exception ex) {
					log.error("Close connection error:", ex);
				}
			}
		}
	}

	/**
	 * Check if SQL Express installation error occurred due to strong password
	 * policy
	 * 
	 * @return True if there is such issue otherwise return False.
	 */
	public static boolean isExistSqlExpressStrongPasswordError() {
		TreeMap<String, String> sqlLogMap = new TreeMap<String, String>();
		int keyIndex = 0;
		int valueIndex = 1;
		try {
			// Get SQL Server 2012 installation root directory
			String sqlKey = "SOFTWARE\\Microsoft\\Microsoft SQL Server\\110";
			String sqlPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, sqlKey,
					"VerSpecificRootDir");

			String logPath = sqlPath + "\\Setup Bootstrap\\Log\\Summary.txt";
			BufferedReader bfrSqlLog = new BufferedReader(new InputStreamReader(new FileInputStream(logPath), "UTF-8"));
			String line;
			while ((line = bfrSqlLog.readLine()) != null) {
				// Skip report info
				if (line.startsWith("[") || line.isEmpty()) {
					continue;
				} else {
					// Only lines with exactly one colon are kept, so values containing ':' are
					// dropped. A later duplicate key replaces an earlier one.
					String[] pair = line.trim().split(":");
					if (pair.length == 2) {
						sqlLogMap.put(pair[keyIndex].trim(), pair[valueIndex].trim());
					}
				}
			}
			bfrSqlLog.close();
			String exitMessage = sqlLogMap.get("Exit message");
			// No exit message presents by default.
			if (exitMessage != null) {
				if (exitMessage.contains("The specified sa password does not meet strong password requirements")) {
					// Checked strong password policy
					return true;
				} else {
					return false;
				}
			} else
				return false;
		} catch (IOException e) {
			log.error("Interrupted exception:", e);
		}

		return false;
	}
	
	public static SQLServerEngineEdition querySQLServerEngineEdition(Connection conn) {
		// The edition code is mapped through fromCode. An unlisted code or a failed query gives
		// Unknown.
		try (PreparedStatement p = conn.prepareStatement("SELECT CAST(SERVERPROPERTY('EngineEdition') AS INT)")) {
			ResultSet rs = p.executeQuery();
			if(rs.next()) {
				int engineEditionInt = rs.getInt(1);
				SQLServerEngineEdition engineEdition = SQLServerEngineEdition.fromCode(engineEditionInt);
				if (engineEdition != SQLServerEngineEdition.Unknown) {
					log.debug("Found SQL Server EngineEdition: " + engineEdition.name());
					return engineEdition;
				}
			}
		} catch (Exception e) {
			log.error("Could not determine the SQL Server edition.", e);
		}
		
		return SQLServerEngineEdition.Unknown;
	}
	
	public static OracleEdition queryOracleEdition(Connection conn) {
		String dbProductName = "";
		// Takes the first banner row containing "Oracle Database". Editions are then matched by
		// enum name as a substring, in declaration order, and the first match wins. For example,
		// "...19c Enterprise Edition..." gives Enterprise. No match or a failed query gives
		// Standard, never Unknown.
		try (PreparedStatement p = conn.prepareStatement("SELECT * FROM V$VERSION WHERE BANNER LIKE '%Oracle Database%'")) {
			ResultSet rs = p.executeQuery();
			if(rs.next()) {
				dbProductName = rs.getString(1);
			}
		} catch (Exception e) {
			log.error("Could not determine the Oracle edition.", e);
		}
		
		for (OracleEdition oe : OracleEdition.values()) {
			if (dbProductName.contains(oe.name())) {
				log.debug("Found Oracle Edition: " + oe.name());
				return oe;
			}
		}
		
		return OracleEdition.Standard;
	}
	
	/**
	 * SQL Server versions must match exactly in the "major.minor" form that queryDbVersion
	 * produces, e.g. "15.0" gives "2019". Unlisted versions are returned unchanged.
	 */
	public static String getReadableDatabaseVersion(String dbType, String dbVersion) {
		String ret = "";
		if (StringUtils.isEmpty(dbType) || StringUtils.isEmpty(dbVersion)) {
			return ret;
		}
		if (DATABASE_TYPE_SQLSERVER.equalsIgnoreCase(dbType)) {
			switch (dbVersion) {
			case "16.0":
				ret = "2022";
				break;
			case "15.0":
				ret = "2019";
				break;
			case "14.0":
				ret = "2017";
				break;
			case "13.0":
				ret = "2016";
				break;
			case "12.0":
				ret = "2014";
				break;
			case "11.0":
				ret = "2012";
				break;
			case "10.50":
				ret = "2008 R2";
				break;
			case "10.0":
				ret = "2008";
				break;
			case "9.0":
				ret = "2005";
				break;
			case "8.0":
				ret = "2000";
				break;
			default:
				ret = dbVersion;
				break;
			}
		} else if (DATABASE_TYPE_ORACLE.equalsIgnoreCase(dbType)) {
			// Substring checks run newest first, and the first hit wins. For example, "11.2" gives
			// "11g".
			if (dbVersion.contains("21.")) {
				ret = "21c";
			} else if (dbVersion.contains("19.")) {
				ret = "19c";
			} else if (dbVersion.contains("18.")) {
				ret = "18c";
			} else if (dbVersion.contains("12.")) {
				ret = "12c";
			} else if (dbVersion.contains("11.")) {
				ret = "11g";
			} else {
				ret = dbVersion;
			}
		} else {
			ret = dbVersion;
		}
		
		return ret;
	}

	public static boolean isSQLExpress(IContext context) {
		return SQLServerEngineEdition.Express.equals(querySQLServerEngineEditionByContext(context));
	}

	public static boolean isAzureSQL(IContext context) {
		return SQLServerEngineEdition.AzureSQL.equals(querySQLServerEngineEditionByContext(context));
	}
	
	/**
	 * The first outcome is kept for the life of the process and never reset here, including
	 * Unknown for a non-SQL Server database. Because querySQLServerEngineEdition returns Unknown
	 * on a failed query, that Unknown is cached as well. Only a SQLException from opening the
	 * connection leaves the cache null, so a later call tries again.
	 */
	private static SQLServerEngineEdition querySQLServerEngineEditionByContext(IContext context) {
		if (cachedSQLServerEngineEdition != null) {
			return cachedSQLServerEngineEdition;
		}
		
		try {
			SelectiveEncryptionProperties properties = context.getTenantInfo().getProperties();
			if (DATABASE_TYPE_SQLSERVER.equalsIgnoreCase(properties.getProperty("database.type"))) {
				try (IT0Connection t0Connection = context.beginT0Connection()) {
					cachedSQLServerEngineEdition = DatabaseUtilities.querySQLServerEngineEdition(t0Connection.getConnection());
					log.debug("Current DB is SQL Server, Engine Edition = " + cachedSQLServerEngineEdition.name());
				}
			} else {
				cachedSQLServerEngineEdition = SQLServerEngineEdition.Unknown;
				log.debug("Current DB is not SQL Server");
			}
		} catch (SQLException e) {
			log.error("Error while checking database type", e);
		}
		
		return cachedSQLServerEngineEdition != null ? cachedSQLServerEngineEdition : SQLServerEngineEdition.Unknown;
	}
	
	public static PostgreSQLEdition queryPostgreSQLEdition(Connection conn) {
		// Reports RDS when any setting name starts with "rds.". A failed query gives Generic. This
		// method never returns Aurora, Azure or Unknown.
		String sqlStmt = "SELECT COUNT(1) AS RowCount FROM pg_settings WHERE name like ('rds.%')";
		int rowCount = 0;
		try (PreparedStatement pStmt = conn.prepareStatement(sqlStmt)) {
			ResultSet rs = pStmt.executeQuery();
			if (rs != null) {
				rs.next();
				rowCount = rs.getInt("RowCount");
			}
		} catch (Exception e) {
			log.error("Failed to get PostgreSQL edition info from the pg_settings table", e);
		}
		
		if (rowCount > 0) {
			return PostgreSQLEdition.RDS;
		}
		
		return PostgreSQLEdition.Generic;
	}

	public static String queryDbVersion(IDBSession c) throws SQLException {
		Connection conn = c.getConnection();
		// For example, major 10 and minor 50 give "10.50", which is the form
		// getReadableDatabaseVersion keys on.
		return String.format("%d.%d", conn.getMetaData().getDatabaseMajorVersion(),
				conn.getMetaData().getDatabaseMinorVersion());
	}
	
	public static String queryDBEdition(Persistence1Interface.DatabaseType databaseType, IDBSession c) throws SQLException {
		return queryDBEdition(databaseType.toString(), c.getConnection());
	}
	
	public static String queryDBEdition(String databaseType, Connection conn) {
		String dbEdition = DATABASE_EDITION_UNKNOWN;
		// Matched case-sensitively against the type constants, and any other text gives Unknown. A
		// null type throws NullPointerException, as switch on a String does.
		switch (databaseType) {
		case DATABASE_TYPE_SQLSERVER:
			dbEdition = querySQLServerEngineEdition(conn).name();
			break;
		case DATABASE_TYPE_ORACLE:
			dbEdition = queryOracleEdition(conn).name();
			break;
		case DATABASE_TYPE_POSTGRESQL:
			// the edition is not queried for PostgreSQL
			dbEdition = "";
			break;
		default:
			break;
		}
		
		return dbEdition;
	}
	
	// Is Allow JIT enabled?
	public static boolean allowJIT(Properties properties) {
		// Only read property once; clearAllowJIT() makes it be read again.
		if (ALLOW_JIT == null) {
			// The properties passed on the first call decide the value; later arguments are
			// ignored until clearAllowJIT(). A missing value, or anything other than "true" in any
			// case, gives false.
			ALLOW_JIT = Boolean.parseBoolean(properties.getProperty("allowJIT", "false"));
			log.info("Allow JIT is set to: " + ALLOW_JIT);
		}
		return ALLOW_JIT != null ? ALLOW_JIT : false;
	}
	
	public static enum SQLServerEngineEdition {
		Unknown(-1),
		Personal(1),
		Standard(2),
		Enterprise(3),
		Express(4),
		AzureSQL(5),
		AzureWarehouse(6);

		private int code;
		private SQLServerEngineEdition(int code) {
			this.code = code;
		}

	  /**
	   * Linear search; a code of -1 or any unlisted code gives Unknown.
	   */
	  public static SQLServerEngineEdition fromCode(int code) {
	    for(SQLServerEngineEdition p: SQLServerEngineEdition.values()) {
	      if(p.code == code){
	        return p;
	      }
	    }
	    return Unknown;
	  }
	}
	
	/**
	 * Declaration order sets matching priority in queryOracleEdition.
	 */
	public static enum OracleEdition {
		Standard,
		Enterprise,
		Express,
		Personal,
		Unknown
	}
	
	public static enum PostgreSQLEdition {
		Unknown(-1),
		Generic(1),
		RDS(2),
		Aurora(3),
		Azure(4);

		private int code;
		private PostgreSQLEdition(int code) {
			this.code = code;
		}

	  public static PostgreSQLEdition fromCode(int code) {
	    for(PostgreSQLEdition p: PostgreSQLEdition.values()) {
	      if(p.code == code){
	        return p;
	      }
	    }
	    return Unknown;
	  }
	}

	/**
	 * Used to clear property to enable property read next time
	 */
	public static void clearAllowJIT() {
		ALLOW_JIT = null;
	}
}
