/*
 * Abstract base for database dialects. It turns SchemaTable and SchemaColumn descriptions into
 * CREATE, DROP, constraint and index SQL, maps schema Types to and from JDBC types and values, and
 * gives default answers to capability and exception questions that subclasses override.
 * Identifiers pass through getDatabaseIdentifier, which hashes names longer than the dialect's
 * limit, and then through sqlIdentifier, which quotes reserved words, so generated statements and
 * schema comparisons share the same shortened names. The timeout and parameter-limit fields hold
 * Java defaults of zero or false until setDefaultConnectionProperties runs. Two static maps are
 * shared by all instances: one throttles the near-overflow warning for auto-increment integers to
 * once per day per column, and the other records partitioned tables so foreign keys to them can be
 * suppressed.
 */
package com.dranotix.persistence1.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.IUpdateTableResults;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.QueryHint;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TemporaryTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Types.Type;
import com.dranotix.persistence1.UsageInfo;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Where.Operator;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *  This class intends to supply configuration and access information about a database
 *  platform (such as the name of an SQL type for an SchemaColumn type)
 */

public abstract class DBInstance
{
	/**
	 * Threshold above which an INTEGER read from an auto-increment column is reported by
	 * getPropertyFromResultSet. It equals Integer.MAX_VALUE / 2 under integer division, so the
	 * warning starts while about half of the positive range is still free.
	 */
	public static final int WARNING_TRIGGER_VALUE = 1073741823;
	/**
	 * Maps "table.column" to the earliest clock time, in milliseconds, at which that column may be
	 * warned about again. The map is static, so the once-per-day limit holds across all instances
	 * in the process; resetLoggedMaxIntTables empties it.
	 */
	private static Map<String, Long> loggedMaxIntTables = new HashMap<String, Long>();

    /**
     * Units accepted by getCurrentTimestampDeltaSql; each maps to one SQL_TSI_ interval keyword.
     */
    public enum TimestampIntervalUnits { Seconds, Minutes, Weeks };

    /**
     * Registry of partitioned tables keyed by table name. savePartitionedTable fills it, and
     * shouldAddForeignKeyForColumn reads it to skip foreign keys that reference those tables.
     */
    private static Map<String, SchemaTable> partitionedTables = new HashMap<>();

    /**
     * One partition of a table as a half-open date range [startInclusive, end). The fields are
     * protected so dialect code can fill them, and identity rests on the table name alone.
     */
    public static class PartitionInfo
    {
        protected String tblName;
        protected Date startInclusive;
        protected Date end;
        protected boolean usesCurrentDuration = true;
        protected String durationDescription = "";

        public String getTableName()
        {
            return tblName;
        }

        public Date getStartInclusive()
        {
            return startInclusive;
        }

        public Date getEnd()
        {
            return end;
        }

        public String getDurationDescription()
        {
            return durationDescription;
        }

        /**
         * A date equal to the start is included; any other date must lie strictly between start
         * and end, so a date equal to end falls outside. Example: with start at day 1 and end at
         * day 31, day 1 and day 15 are included and day 31 is not. Both bounds must be set before
         * calling.
         */
        public boolean includes( Date dt )
        {
            return startInclusive.equals( dt ) || ( dt.after( startInclusive ) && dt.before( end ) );
        }

        public boolean usesCurrentDuration()
        {
            return usesCurrentDuration;
        }

        public String toString()
        {
            return "[" + tblName + ": start (incl) = " + startInclusive + ", end = " + end + ", duration = " + durationDescription + "]";
        }

        /**
         * Built from the table name only, consistent with equals, so entries for the same table
         * with different ranges collide.
         */
        @Override
        public int hashCode()
        {
            return tblName.hashCode();
        }

        /**
         * Two PartitionInfo objects are equal when their table names match. Any other object is
         * compared directly with the name, so from this side a String holding the table name also
         * compares equal.
         */
        @Override
        public boolean equals( Object obj )
        {
            if ( obj instanceof PartitionInfo )
            {
                return tblName.equals( ( (PartitionInfo) obj ).tblName );
            }
            return tblName.equals( obj );
        }
    }

    /**
     * Hook used by schemaColumnFromMetadata to adjust the size that JDBC metadata reports for a
     * type; the base returns the size unchanged.
     */
    protected int getColumnSizeFromMetadata( Type type, int columnSize )
    {
        return columnSize;
    }

    /**
     * Null passes through. Names within getMaxIdentifierLength are returned as they are, and
     * longer ones are hashed down to exactly that length. Comparisons elsewhere in the class run
     * both sides through this method, so a shortened name still matches its long form.
     */
    public String getDatabaseIdentifier( String candidateIdentifier )
    {
        if ( candidateIdentifier == null )
        {
            return null;
        }

        int maxLen = getMaxIdentifierLength();
        if ( candidateIdentifier.length() <= maxLen )
        {
            return candidateIdentifier;
        }
        return getHashedDatabaseIdentifier( candidateIdentifier, maxLen );
    }

    protected String getHashedDatabaseIdentifier( String candidateIdentifier, int maxLength )
    {
        // The hex form of String.hashCode has one to eight characters, and the prefix keeps just
        // enough leading characters that prefix plus hash is exactly maxLength. Example: maxLength
        // 30 and hash "1a2b3c4d" keep the first 22 characters. Two long names with the same
        // leading characters and the same hash would give the same identifier.
        String hash = Integer.toHexString( candidateIdentifier.hashCode() );
        String prefix = candidateIdentifier.substring( 0, maxLength - hash.length() );
        return prefix + hash;
    }

    /**
     * Builds a name of getMaxConstraintLength characters: the prefix, then at most half the limit
     * taken from the start of the column name, then random capital letters for the remainder.
     * Example: limit 16, prefix "F" and column "customerId" give "F" + "customer" + 7 random
     * letters. Each call gives a different name, so a constraint's name cannot be rebuilt later
     * from the column.
     */
    public String getConstraintUID( String prefix, SchemaColumn<?> column )
    {
        int columnNameLength = Math.min( getMaxConstraintLength() / 2, column.getName().length() );
        int randomSuffixLength = getMaxConstraintLength() - columnNameLength - prefix.length();
        StringBuilder sb = new StringBuilder( getMaxConstraintLength() ).append( prefix );
        sb.append( column.getName().substring( 0, columnNameLength ) );
        for ( int i = 0; i < randomSuffixLength; i++ )
        {
            sb.append( randomChar() );
        }
        return sb.toString();
    }

    /**
     * Alphabet for the random tail of constraint names.
     */
    private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                                            'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

    /**
     * This and the next five settings are set by setDefaultConnectionProperties from
     * "database."-prefixed properties.
     */
    protected int lockTimeoutMilliseconds;
    protected int maximumPreparedStatementParameters;
    protected boolean enforceMaximumPreparedStatemementParameters;
    protected int useTemporaryTableForMultiValueWheresBiggerThan;
    protected int queryTimeoutSeconds; // JDBC defaults to zero which is "no timeout"
    protected boolean logQueryTimes;

    /**
     * Taken when the instance is built and replaced once by getFeatureFlagClient after
     * FeatureFlagClient reports it is initialized; featureFlagInitialized stops later
     * replacements.
     */
    private IFeatureFlagClient ffClient = FeatureFlagClient.instance();
    private boolean featureFlagInitialized = false;

    /**
     * Time source for the once-per-day integer warning; setClock lets same-package code install a
     * fixed clock.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Total length of every name built by getConstraintUID; dialects may override it.
     */
    public int getMaxConstraintLength()
    {
        return 16;
    }

    /**
     * Asks the driver to return generated keys and then applies setStatementDefaults, so this
     * statement gets the same timeouts as other statements.
     */
    public PreparedStatement getPreparedStatementWithKeys( Connection connection, String sql, int primaryKeyColumnNumber ) throws SQLException
    {
        PreparedStatement stmt = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
        setStatementDefaults( stmt );
        return stmt;
    }

    /**
     * Looks up "database." + key first in the given properties and then in JVM system properties,
     * returning null when neither has it. Example: key "lockTimeout" reads "database.lockTimeout".
     */
    public static String getProperty( Properties properties, String key )
    {
        String dbKey = "database." + key;
        String result = properties.getProperty( dbKey );
        if ( result == null )
        {
            result = System.getProperty( dbKey ); //if didn't get result from the properties - check system properties
        }
        return result;
    }

    /**
     * Same two-step lookup, returning defaultValue when both sources lack the key;
     * setDefaultConnectionProperties uses this for each of its settings.
     */
    public static String getProperty( Properties properties, String key, String defaultValue )
    {
        String result = getProperty( properties, key );
        if ( result == null )
        {
            result = defaultValue;
        }
        return result;
    }

    private static char randomChar()
    {
        // The index expression reduces to LETTERS.length * r. Since Math.random is below 1, n lies
        // in 0..25 and each letter is equally likely.
        double r = Math.random();
        int n = (int) ( ( LETTERS.length - 1 - 0 + 1 ) * r ) + 0;
        return LETTERS[n];
    }

    /**
     * Dialects compare the current table read from metadata with the desired table and produce the
     * ALTER statements. The protected unique-key and foreign-key helpers near the end of this
     * class take the same current and desired pair.
     */
    public abstract IUpdateTableResults alterTableStatementsForSchemaTable ( SchemaTable currentTable, SchemaTable desiredTable, DatabaseMetaData metaData, IDBSession session ) throws SQLException;

    /**
     * Hook for statements that run after the ALTER commands of all tables; the base returns a new
     * empty list.
     */
    public List<String> alterTableStatementsDeferredForSchema(List<String> alterTableCommandsForTables, IContext context) {
        return new ArrayList<>();
    }

    static final int millisecondsInDay = 24*60*60*1000; // 86400000
    /**
     * Named after DBInstance rather than the subclass, so every dialect logs under one category.
     */
    protected final Log log = LogFactory.getLog( DBInstance.class );

    /**
     * 	Backup a tenant database
     *
     * @param persistence1
     * @param backupDirectory - the directory to store backup files
     * @param tenantInfo - the tenant to backup
     * @throws SQLException
     */
    public void backup( Persistence1Interface persistence1, String backupDirectory, ITenantInfo tenantInfo ) throws SQLException
    {
        // The set name is local time to the minute (yyMMddHHmm), so two backups started in the
        // same minute share a name. A failure is logged as fatal and the same exception is
        // rethrown.
        String setName = new SimpleDateFormat( "yyMMddHHmm" ).format( new Date() );
        File backupDir = new File( backupDirectory );
        try
        {
            onBackup( persistence1, backupDir, setName, tenantInfo );
        }
        catch ( SQLException ex )
        {
            log.fatal( "Unable to backup database", ex );
            throw ex;
        }
    }

    /**
     * Wraps onCreateTenantDatabase so a failure is logged as fatal before the SQLException reaches
     * the caller.
     */
    public void createTenantDatabase( Persistence1Interface persistence1, Connection connection, ITenantInfo itenantInfo, String[] additionalStatements ) throws SQLException
    {
        try
        {
            onCreateTenantDatabase( persistence1, connection, itenantInfo, additionalStatements );
        }
        catch ( SQLException ex )
        {
            log.fatal( "Unable to create database", ex );
            throw ex;
        }
    }

    /**
     * Same fatal-logging wrapper around onDeleteTenantDatabase.
     */
    public void deleteTenantDatabase( Connection connection, ITenantInfo itenantInfo ) throws SQLException
    {
        try
        {
            onDeleteTenantDatabase( connection, itenantInfo );
        }
        catch ( SQLException ex )
        {
            log.fatal( "Unable to delete database", ex );
            throw ex;
        }
    }

	/**
	 * Returns the CREATE TABLE statement first, carrying columns, primary key, foreign keys and
	 * unique constraints inline, and then the statements for each index.
	 * tableOptionsForSchemaTable adds any dialect text after the closing parenthesis.
	 */
	public String[] createTableStatementsForSchemaTable ( SchemaTable schemaTable, ITenantInfo tenantInfo ) throws SQLException
	{
		List<String> queries = new ArrayList<>();
		StringBuilder query = new StringBuilder( 1024 );
		query.append( "CREATE TABLE " );
		query.append( getDatabaseIdentifier( schemaTable.getTableName() ) );
		query.append( columnDefinitionsForSchemaTable( schemaTable ) );
		query.append( tableOptionsForSchemaTable( schemaTable ) );
		queries.add( query.toString() );

		// indices are created after the table itself
		queries.addAll( indexCreateStatementsForSchemaTable( schemaTable ) );

		return queries.toArray( new String[queries.size()] );
	}

    /**
     * Dialect hook for text after the closing parenthesis of CREATE TABLE; the base adds nothing.
     */
    protected String tableOptionsForSchemaTable( SchemaTable schemaTable )
    {
        return "";
    }


    public abstract String[] createTableStatementsForTemporaryTable(TemporaryTable temporaryTable);

    /**
     * Builds the parenthesised body: one line per column, then foreign key clauses, then unique
     * clauses, joined by ",\n ". Each column is first passed to validate with this dialect.
     * Example for columns id and name: " (\n id <type> NOT NULL<identity> PRIMARY KEY,\n name
     * <type>\n)".
     */
    public String columnDefinitionsForSchemaTable ( SchemaTable schemaTable )
	{
		StringBuilder query = new StringBuilder();
		query.append( " (\n" );

		SchemaColumn<?>[] columns = schemaTable.getSchemaColumns();
		// The first column is preceded by a single space and each later one by a comma and
		// newline, so no trailing comma appears.
		boolean bFirst = true;
		for ( SchemaColumn<?> column : columns )
		{
            column.validate( this );

            if (bFirst)
            {
                query.append(' ');
                bFirst = false;
            }
            else
            {
                query.append(",\n ");
            }
			query.append( sqlIdentifier(column.getName()) );
			query.append( ' ' );
			query.append( getColumnType( column ) );

			// Types with special empty string handling are never declared NOT NULL
			if ( !column.isAllowNull() && !typeNeedsSpecialEmptyStringHandling(column.getType()) )
			{
				query.append( " NOT NULL" );
			}

			// The primary key is declared inline, after the identity text. NONCLUSTERED is added
			// only when the dialect supports clustered indexes and the column asks for a
			// nonclustered one.
			if ( column.isPrimaryKey() )
			{
				query.append( getIdentitySql( column ) );
				query.append(" PRIMARY KEY");
				if(hasClusteredIndexSupport()) {
					if(column.isCreateNonClusteredIndex()) {
						query.append(" NONCLUSTERED");
					}
				}
			}
		}


		// Only foreign keys allowed by shouldAddForeignKeyForColumn appear, which leaves out
		// references to partitioned tables on partitioning dialects.
		for(String fkConstraint : foreingKeyDefinitionsForSchemaTable(schemaTable)) {
			query.append( ",\n ");
			query.append( fkConstraint );
		}

		// Unique constraints
		for ( SchemaColumn<?> column : columns )
		{
			// validateUniqueConstraint either returns true or throws IllegalStateException, so a
			// unique type that contradicts the column's nullability stops table creation rather
			// than being skipped.
			if ( column.isUnique() && validateUniqueConstraint(column) )
			{
				query.append( ",\n ");
				query.append( getConstraintUniqueForColumnSql( column ) );
			}
		}

		query.append( "\n)" );
		return query.toString();
	}

    /**
     * getSchemaIndices is called once for the null check and again to iterate. A null result gives
     * an empty list, and each index may expand to several statements.
     */
    public List<String> indexCreateStatementsForSchemaTable(SchemaTable schemaTable) {
        List<String> indexCreateStatements = new ArrayList<>();
        if(schemaTable.getSchemaIndices( this ) != null) {
            for ( SchemaIndex idx : schemaTable.getSchemaIndices( this ) )
            {
                indexCreateStatements.addAll( getIndexCreateStatements( schemaTable, idx ) );
            }
        }
        return indexCreateStatements;
    }

    /**
     * Returns at most one constraint, for the first primary key column found, or an empty list
     * when there is none. The constraint name carries a random tail.
     */
    public List<String> primaryKeyDefinitionForSchemaTable( SchemaTable schemaTable) {
		List<String> primaryKeyStatements = new ArrayList<>();
        for ( SchemaColumn<?> column : schemaTable.getSchemaColumns() )
        {
            if ( column.isPrimaryKey() )
            {
                primaryKeyStatements.add( getConstraintPrimaryKeyForColumnSql( column ) );
				break;
            }
        }

		return primaryKeyStatements;
    }

    /**
     * One named FOREIGN KEY clause per foreign-key column that passes
     * shouldAddForeignKeyForColumn, in column order.
     */
    public List<String> foreingKeyDefinitionsForSchemaTable( SchemaTable schemaTable) {
		List<String> foreignKeyStatements = new ArrayList<>();

        for ( SchemaColumn<?> column : schemaTable.getSchemaColumns() )
        {
            if ( column.isForeignKey() && shouldAddForeignKeyForColumn( column ))
            {
                foreignKeyStatements.add(getConstraintForeignKeyForColumnSql( column ) );
            }
        }
		return foreignKeyStatements;
    }

    /**
     * Applies the same filter and validation as the unique loop in
     * columnDefinitionsForSchemaTable, returning each clause separately.
     */
    public List<String> uniqueConstraintDefinitionForSchemaTable( SchemaTable schemaTable) {
		List<String> uniqueConstraintStatements = new ArrayList<>();

		for(SchemaColumn<?> column : schemaTable.getSchemaColumns()) {
			if(column.isUnique() && validateUniqueConstraint(column)) {
				uniqueConstraintStatements.add(getConstraintUniqueForColumnSql( column ));
			}
		}
		return uniqueConstraintStatements;
    }

	/**
	 * The base form names only the index, shortened and quoted as needed.
	 */
	public String dropIndexStatementForSchemaTable(SchemaTable schemaTable, String indexName) {
		return  "DROP INDEX " + sqlIdentifier(indexName);
	}

	/**
	 * The name is shortened but not quoted for reserved words.
	 */
	public String[] dropTableStatementForSchemaTable(String schemaTableName) {
		StringBuilder query = new StringBuilder( "DROP TABLE " );
		query.append(getDatabaseIdentifier(schemaTableName) );
		return new String[]{query.toString() };
	}

	/**
	 * The name is shortened here and again in the String overload. A shortened name already fits
	 * the limit, so the second pass leaves it unchanged.
	 */
	public String[] dropTableStatementForSchemaTable(SchemaTable schemaTable) {
		return dropTableStatementForSchemaTable(getDatabaseIdentifier(schemaTable.getTableName()));
	}

	public abstract String getColumnType(SchemaColumn<?> column);

    public abstract String getConnectionString(String databaseName, Properties properties);

    /**
	 * Returns the key used to identify the connection pool. By default this is the database name.
 	 */
    public String getConnectionPoolKey(String databaseName, Properties properties)
    {
        return databaseName;
    }

    /**
     * Primary key constraint names use the prefix "P".
     */
    public String getConstraintPrimaryKeyForColumnSql(SchemaColumn<?> column)
    {
        return getConstraintPrimaryKeyForColumnSqlWithName(column, getConstraintUID("P", column));
    }

    /**
     * Produces "CONSTRAINT <name> PRIMARY KEY (<column>)" with the column shortened and quoted as
     * needed.
     */
    public String getConstraintPrimaryKeyForColumnSqlWithName(SchemaColumn<?> column, String constraintName)
    {
        StringBuilder query = new StringBuilder( 200 );
        query.append( "CONSTRAINT " )
        	.append( constraintName )
            .append( " PRIMARY KEY (" )
            .append( sqlIdentifier(column.getName()) )
            .append( ")" );
        return query.toString();
    }

	/**
	 * Foreign key constraint names use the prefix "F".
	 */
	public String getConstraintForeignKeyForColumnSql(SchemaColumn<?> column)
	{
		return getConstraintForeignKeyForColumnSqlWithName(column, getConstraintUID("F", column));
	}

	/**
	 * Writes ON UPDATE NO ACTION only when the dialect supports ON UPDATE. ON DELETE is written
	 * for any action other than NO_ACTION, and for NO_ACTION only when the dialect accepts that
	 * keyword; otherwise the clause is left out. Example: a CASCADE action appends " ON DELETE "
	 * followed by that action's toString.
	 */
	public String getConstraintForeignKeyForColumnSqlWithName(SchemaColumn<?> column, String constraintName)
	{
		SchemaColumn.Action onDelete = column.getOnDelete();

		StringBuilder query = new StringBuilder( 200 );
		query.append( "CONSTRAINT " );
		query.append( constraintName );
		query.append( " FOREIGN KEY" );

		query.append( " (" );
		query.append( sqlIdentifier(column.getName()) );
		query.append( ")" );
		query.append( " REFERENCES " );
		query.append( getDatabaseIdentifier( column.getForeignTableName() ) );
		query.append( " (" );
		query.append( sqlIdentifier(column.getForeignColumnName()) );
		query.append( ")" );

		if ( hasOnUpdateSupport() )
		{
			query.append( " ON UPDATE NO ACTION" );
		}
		if ( !onDelete.equals( SchemaColumn.NO_ACTION ) || hasNoActionSupport() )
		{
			query.append( " ON DELETE " );
			query.append( onDelete.toString() );
		}

		return query.toString();
	}

	/**
	 * Unique constraint names use the prefix "U". Both unique-clause methods are final, so no
	 * dialect can change this clause.
	 */
	public final String getConstraintUniqueForColumnSql(SchemaColumn<?> column)
	{
		return getConstraintUniqueForColumnSqlWithName(column, getConstraintUID("U", column));
	}

	public final String getConstraintUniqueForColumnSqlWithName(SchemaColumn<?> column, String constraintName)
	{
		StringBuilder query = new StringBuilder(100);
		query.append("CONSTRAINT ");
		query.append(constraintName);
		query.append(" UNIQUE");
		query.append(" (");
		query.append( sqlIdentifier(column.getName()) );
		query.append(")");

		return query.toString();
	}

	/**
	 * Renders a default value as a SQL literal for DDL. Null becomes NULL, and booleans become 1
	 * or 0 whatever hasBooleanType says. Strings are single-quoted with inner quotes doubled, so
	 * it's becomes 'it''s'. Dates and timestamps use the JDBC escapes {d '...'} and {ts '...'},
	 * formatted in the JVM default time zone. Types without a case give an empty string.
	 */
	public String getDefaultStringFromProperty(Type type, Object value) {
		if(value == null)
			return "NULL";
		switch (type) {

			case BOOLEAN:
				return ((Boolean) value) ? "1" : "0";

			case INTEGER:
			case BIGINT:
			case SMALLINT:
			case REAL:
			case DECIMAL:
			case LITERAL_SQL:
				return String.valueOf(value);

			case VARCHAR:
			case LONGVARCHAR:
			case CLOB:
			case CHAR:
				return "'" + ((String) value).replaceAll( "'", "''" ) + "'";

			case DATE:
				SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
				return "{d '"+ dateFormatter.format( (Date) value )  +"'}";

			case TIMESTAMP:
				dateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				return "{ts '"+ dateFormatter.format( (Date) value ) +"'}";

			case VARBINARY:
			case LONGVARBINARY:
				// Binary defaults must already be byte arrays; any other value is rejected instead
				// of being converted.
				if ( !( value instanceof byte[] ) )
				{
					throw new IllegalArgumentException( "Default value for binary data must be of type byte[]");
				}

				byte[] byteValue = (byte[])value;
				// Capacity is two hex digits per byte plus the X and two quotes. Example: bytes
				// 0x0A and 0xFF give X'0aff', because Hex.encodeHex emits lower case.
				StringBuilder sb = new StringBuilder( byteValue.length * 2 + 3 );
				sb.append( "X'" );
				sb.append( Hex.encodeHex( byteValue ) );
				sb.append( '\'' );

				return sb.toString();
			default:
				return "";
		}

	}

	/**
	 * Text placed after the column type and any NOT NULL of a primary key column, before PRIMARY
	 * KEY.
	 */
	public abstract String getIdentitySql(SchemaColumn<?> column);

	/**
	 * Produces one CREATE [UNIQUE] [CLUSTERED] INDEX statement with the columns in declared order,
	 * each marked ASC or DESC. Example: unique index ix on t(a ascending, b descending) gives
	 * "CREATE UNIQUE INDEX ix ON t (a ASC, b DESC)". The list from Arrays.asList is fixed-size.
	 */
	public List<String> getIndexCreateStatements(SchemaTable schemaTable, SchemaIndex idx)
    {
        StringBuilder sqlCode = new StringBuilder(200);
        sqlCode.append( "CREATE " );
        if(idx.isUnique()) {
            sqlCode.append( "UNIQUE " );
        }
		if(hasClusteredIndexSupport()) {
			if(idx.isClustered()) {
				sqlCode.append("CLUSTERED ");
			}
		}
		sqlCode.append( "INDEX " );
        sqlCode.append( sqlIdentifier(idx.getIndexName()) );
        sqlCode.append( " ON " );
        sqlCode.append( sqlIdentifier(schemaTable.getTableName()) );
        sqlCode.append( " (" );
        int indexColumnNumber = 0;
        for ( SchemaIndex.Column idxCol : idx.getColumns() )
        {
            if(indexColumnNumber > 0){
                sqlCode.append( ", ");
            }
            sqlCode.append(sqlIdentifier( idxCol.getColumnName() ));
            sqlCode.append(idxCol.isAscendingOrder() ? " ASC" : " DESC");
            indexColumnNumber++;
        }
        sqlCode.append( ")" );
        return Arrays.asList(sqlCode.toString());
    }

	/**
	 * Drops by index name only, like dropIndexStatementForSchemaTable.
	 */
	public List<String> getIndexDropStatements(SchemaIndex idx)
	{
		StringBuilder sqlCode = new StringBuilder(200);
		sqlCode.append( "DROP " );
		sqlCode.append( "INDEX " );
		sqlCode.append( sqlIdentifier(idx.getIndexName()) );
		return Arrays.asList(sqlCode.toString());
	}

	/**
	 * A null column is rejected with IllegalArgumentException; otherwise the column works out its
	 * own size against this dialect.
	 */
	public int getMaxColumnSize(SchemaColumn<?> column)
	{
        if (column==null)
            throw new IllegalArgumentException("column must not be null");

		return column.getSize(this);
	}


	/**
	 * CHAR, LITERAL_SQL, VARCHAR and VARBINARY use the dialect's limits, while LONGVARCHAR and
	 * CLOB share a fixed cap. Every other type, including LONGVARBINARY, falls through to
	 * Integer.MAX_VALUE.
	 */
	public int getMaxColumnSize ( Type type )
	{
        switch ( type )
        {
            case LONGVARCHAR:
			case CLOB:
                return 1073741823;// half of Integer.MAX_VALUE

 			case VARBINARY:
 				return getMaxSqlVarbinary();

			case CHAR:
			case LITERAL_SQL:
				return getMaxSqlChar();
			case VARCHAR:
				return getMaxSqlVarchar();
        }
        return Integer.MAX_VALUE;
	}

	public abstract int getMaxIdentifierLength ( );

	public abstract int getMaxSqlChar ( );

	/**
	 * For data base index lengths
	 * return The maximum number of bytes in an index
	 */
	public abstract int getMaxSqlIndex ( );

	public abstract int getMaxSqlVarbinary ( );

	public abstract int getMaxSqlVarchar ( );

    /**
     * Takes the type, nullability and auto-increment flag from the column.
     */
    public final Object getPropertyFromResultSet ( String tableName, SchemaColumn<?> column, ResultSet rs, int index ) throws SQLException
	{
		return getPropertyFromResultSet ( tableName, column.getType(), rs, index, column.isAllowNull(), column.isAutoIncrement() );
	}

	/**
	 * Reads the column at index in the current row with the getter that matches the schema type.
	 * After the switch, wasNull turns the primitive defaults 0 and false back into null. Strings
	 * are exempt from that step, so an empty string put in for a NOT NULL column survives. Types
	 * without a case give null.
	 */
	public Object getPropertyFromResultSet ( String tableName, Type type, ResultSet rs, int index, boolean allowNulls, boolean autoIncrements ) throws SQLException
	{
		Object o = null;
		switch (type)
		{
		case BOOLEAN:
            // Without a native boolean type, booleans are stored as integers and any non-zero
            // value reads as true.
            if ( hasBooleanType() )
            {
                o = Boolean.valueOf( rs.getBoolean( index ) );
            }
            else
            {
                o = Boolean.valueOf( rs.getInt( index ) != 0 );
            }
			break;

		case INTEGER:
			int value = rs.getInt( index );
			// Only auto-increment columns above the threshold are reported. The map holds the next
			// allowed time, so repeated high values log once per table and column per day.
			// Example: a first read at time T logs and stores T + 86400000, and reads before then
			// stay silent. A failure while building the warning is logged, and the value is still
			// returned.
			if (value > WARNING_TRIGGER_VALUE	&& autoIncrements)
			{
				try
				{
					String column = rs.getMetaData().getColumnName(index);
					String mapKey = tableName+"."+column;
					long currentDate = getCurrentDate();
					if (!loggedMaxIntTables.containsKey(mapKey) || currentDate >= loggedMaxIntTables.get(mapKey))
					{
						loggedMaxIntTables.put(mapKey,currentDate+millisecondsInDay);
						log.warn("An integer field has reached a dangerous level. Table: "+tableName+", Column: "+column);
					}
				}
				catch(Exception e)
				{
					log.error("Exception occurred when logging a warning for an integer value that exceeded the trigger value:"+String.valueOf(WARNING_TRIGGER_VALUE), e);
				}
			}
			o = Integer.valueOf(value);
			break;

		case BIGINT:
			o = Long.valueOf( rs.getLong( index ) );
			break;

		case SMALLINT:
			o = Short.valueOf( rs.getShort( index ) );
			break;

		case REAL:
			o = Float.valueOf( rs.getFloat( index ) );
			break;

		case DECIMAL:
			o = rs.getBigDecimal( index );
			break;

        case LITERAL_SQL:
		case VARCHAR:
		case LONGVARCHAR:
		case CLOB:
		case CHAR:
			o = rs.getString( index );
			// A NULL read from a NOT NULL column becomes "" only for types the dialect marks for
			// special empty-string handling; otherwise an error is logged and null is returned.
			if ( o == null && !allowNulls )
			{
				if ( typeNeedsSpecialEmptyStringHandling(type) )
				{
					o = "";
				}
				else
				{
					log.error( String.format( "Value for NOT NULL column is NULL! Table: [%s]",  tableName ) );
				}
			}
			break;

		case DATE:
			o = rs.getDate( index );
			break;

		case TIMESTAMP:
			o = rs.getTimestamp( index );
			break;

		case VARBINARY:
		case LONGVARBINARY:
			o = rs.getBytes( index );
			break;

        default:
		}

		if ( rs.wasNull() && !( o instanceof String ) )
		{
			return null;
		}

		return o;
	}

	/**
	 * Parses text into the Java class that the schema type uses; null stays null. Booleans are
	 * true only for "true" in any case. Dates and timestamps are expected as epoch milliseconds,
	 * for example "1000" means one second after the epoch, and binary is expected as Base64. Bad
	 * numbers raise the parsers' NumberFormatException.
	 */
	public static Object getPropertyFromString ( Type type, String value ) throws Exception
	{
		if ( value == null )
		{
			return null;
		}

		switch ( type )
		{
		case BOOLEAN:
			return Boolean.valueOf( value );

		case INTEGER:
			return Integer.valueOf( value );

		case BIGINT:
			return Long.valueOf( value );

		case SMALLINT:
			return Short.valueOf( value );

		case REAL:
			return Float.valueOf( value );

		case DECIMAL:
			return new BigDecimal( value );

        case LITERAL_SQL:
		case VARCHAR:
		case LONGVARCHAR:
		case CLOB:
		case CHAR:
			return value;

		case DATE:
		case TIMESTAMP:
			return new Date( Long.valueOf( value ) );

		case VARBINARY:
		case LONGVARBINARY:
			return Base64.decodeBase64(value.getBytes());

        default:
		}
		return null;
	}

	/**
	 * Called separately for the opening and closing quote so that a dialect can return two
	 * different characters; the base uses a double quote for both.
	 */
	public char getQuoteCharacter ( boolean wantOpenQuote )
	{
		return '"';
	}

	/**
	 * Maps a schema type to a java.sql.Types code, which setPropertyForPreparedStatement uses when
	 * binding null. BOOLEAN becomes INTEGER without a native boolean type, matching how booleans
	 * are bound. LITERAL_SQL maps to OTHER, and anything else gives 0, the value of
	 * java.sql.Types.NULL.
	 */
	public int getSQLType ( Type type )
	{
        switch ( type )
        {
        case BOOLEAN:
            if ( hasBooleanType() )
            {
                return java.sql.Types.BOOLEAN;
            }
            else
            {
                return java.sql.Types.INTEGER;
            }

        case INTEGER:
            return java.sql.Types.INTEGER;

        case BIGINT:
            return java.sql.Types.BIGINT;

        case SMALLINT:
            return java.sql.Types.SMALLINT;

        case REAL:
            return java.sql.Types.REAL;

        case DECIMAL:
            return java.sql.Types.DECIMAL;

        case LITERAL_SQL:
            return java.sql.Types.OTHER;

        case VARCHAR:
            return java.sql.Types.VARCHAR;

        case LONGVARCHAR:
            return java.sql.Types.LONGVARCHAR;

        case CLOB:
            return java.sql.Types.CLOB;

        case CHAR:
            return java.sql.Types.CHAR;

        case DATE:
            return java.sql.Types.DATE;

        case TIMESTAMP:
            return java.sql.Types.TIMESTAMP;

        case VARBINARY:
            return java.sql.Types.VARBINARY;

        case LONGVARBINARY:
            return java.sql.Types.LONGVARBINARY;

        default:
            return 0;
        }
	}

	/**
	 * Generate a SQL fragment that adds an interval the current timestamp (generated with {@link #getCurrentTimestampSql()}
	 * @param units - The units of time to measure the interval in.
	 * @param amountToAdd - The number of units to add.
	 * @return A SQL snippet that specifies a timestamp.
	 */
	public String getCurrentTimestampDeltaSql(TimestampIntervalUnits units, int amountToAdd)
	{
	    // Builds a JDBC escape function call. Example: Minutes and -5 give "{fn
	    // TIMESTAMPADD(SQL_TSI_MINUTE, -5, CURRENT_TIMESTAMP)}", so a negative amount moves back
	    // in time.
	    StringBuilder sql = new StringBuilder(64);
	    sql.append( "{fn TIMESTAMPADD(" );
	    switch(units)
	    {
	        case Seconds:
	            sql.append( "SQL_TSI_SECOND, " );
	            break;
            case Minutes:
	            sql.append( "SQL_TSI_MINUTE, " );
	            break;
	        case Weeks:
	            sql.append( "SQL_TSI_WEEK, ");
	            break;
	    }
	    sql.append( amountToAdd );
	    sql.append( ", CURRENT_TIMESTAMP)}" );
	    return sql.toString();
	}

	/**
	 * Generate a SQL query to get the current time from the database as a timestamp. Subclasses may override it.
	 * @return The SQL query that will return the current timestamp.
	 */
	public String getCurrentTimestampSql()
	{
	    return "SELECT CURRENT_TIMESTAMP";
	}

	/**
	 * Expects a row from DatabaseMetaData.getColumns, where column 5 is DATA_TYPE and column 7 is
	 * COLUMN_SIZE. BIT becomes BOOLEAN, FLOAT and DOUBLE become REAL, and TIME becomes TIMESTAMP.
	 */
	public Type getTypesType ( ResultSet rs ) throws SQLException
	{

		int type = rs.getInt( 5 );
		int size = rs.getInt( 7 );


		switch ( type )
		{
		case java.sql.Types.BOOLEAN:
            return Types.BOOLEAN;

        case java.sql.Types.BIT:
            return Types.BOOLEAN;

        case java.sql.Types.INTEGER:
            return Types.INTEGER;

        case java.sql.Types.BIGINT:
            return Types.BIGINT;

        case java.sql.Types.SMALLINT:
            return Types.SMALLINT;

		case java.sql.Types.REAL:
            return Types.REAL;

        case java.sql.Types.FLOAT:
            return Types.REAL;

        case java.sql.Types.DOUBLE:
            return Types.REAL;

		case java.sql.Types.DECIMAL:
            return Types.DECIMAL;

        case java.sql.Types.VARCHAR:
        case java.sql.Types.NVARCHAR:
			// A VARCHAR or NVARCHAR within the dialect's varchar limit stays VARCHAR. A larger one
			// falls through to the following cases and becomes LONGVARCHAR; for example, with a
			// limit of 4000, size 8000 maps to LONGVARCHAR.
			if ( size <= getMaxSqlVarchar() )
            {
                return Types.VARCHAR;
            }
        case java.sql.Types.CLOB:
        case java.sql.Types.NCLOB:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
			return Types.LONGVARCHAR;

        case java.sql.Types.CHAR:
        case java.sql.Types.NCHAR:
            return Types.CHAR;

        case java.sql.Types.DATE:
            return Types.DATE;

        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
            return Types.TIMESTAMP;

        case java.sql.Types.VARBINARY:
			// Same fall-through as for VARCHAR: a VARBINARY beyond the dialect's limit is read as
			// LONGVARBINARY.
			if ( size <= getMaxSqlVarbinary() )
            {
                return Types.VARBINARY;
            }
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.BLOB:
			return Types.LONGVARBINARY;

        default:
            // Unknown type codes are logged and read as INTEGER, so schema reading carries on
            // instead of failing.
            log.warn( "Unsupported JDBC data type - treating as INTEGER: " + type );
            return Types.INTEGER;
		}
	}

    public boolean supportsPaging()
    {
        return true;
    }

	/**
	 * Limiting without an offset starts at row 0.
	 */
	public void limitQuery(StringBuilder query, int limit)
    {
        limitQuery(query, 0, limit);
    }

    /**
     * Uses the OFFSET ... FETCH NEXT syntax. Example: offset 20 and limit 10 append " OFFSET 20
     * ROWS FETCH NEXT 10 ROWS ONLY".
     */
    public void limitQuery(StringBuilder query, int offset, int limit)
    {
        query.append(" OFFSET ")
            .append(offset)
            .append(" ROWS FETCH NEXT ")
            .append(limit)
            .append(" ROWS ONLY");
    }

    /**
     * Hook for dialects that need extra select text for limiting; the base appends nothing.
     */
    public void appendSelectForLimit(StringBuilder query, String orderBy)
    {
    }

	/**
	 * Caps the cost of counting by wrapping the query: each COUNT(*) becomes 1, the inner rows are
	 * limited and then counted outside. Example: "SELECT COUNT(*) FROM t WHERE x=1" with 100
	 * becomes "SELECT COUNT(*) FROM (SELECT 1 FROM t WHERE x=1 OFFSET 0 ROWS FETCH NEXT 100 ROWS
	 * ONLY) AS tmp", which never counts above 100.
	 */
	public void limitQueryForCount(StringBuilder query, int maxRowsForCount)
    {
        String coreQuery = query.toString().replace( "COUNT(*)", "1" );

        query.setLength( 0 );

		query.append( "SELECT COUNT(*) FROM (" ).append( coreQuery );
		query.append( " OFFSET 0 ROWS FETCH NEXT " ).append( maxRowsForCount );
		query.append( " ROWS ONLY) AS tmp" );
    }

	public String getValidationQuery()
	{
		return "SELECT 1";
	}

	public abstract boolean hasBooleanType ( );

	public abstract boolean hasDirtyReads ( );


	/**
	 * Indicates that a INSERT statement supports the VALUES( ..<tuple>, ..<tuple>) syntax
	 * @return true if the database supports inserting multiple rows with one INSERT statement
	 */
    public abstract boolean hasMultirowInsertSupport();

    /**
     * Returns an the number of bind parameters that can be used for an insert statement if a statement is not
     * properly split for multiple rows.
     * @return -1 if there is no bind parameter limited, the number of bind parameters otherwise
     */
    public int getBindParameterLimit()
    {
        return -1;
    }

    /**
     * Only -1 means no limit; any other value, 0 included, counts as a limit.
     */
    public final boolean hasBindParameterLimit()
    {
        return getBindParameterLimit() != -1;
    }

    public abstract boolean hasNoActionSupport ();

    public abstract boolean hasOnUpdateSupport ();

	public abstract boolean hasBackupSupport ( );

	public abstract boolean hasCreateTenantDatabaseSupport ( );

	public abstract boolean hasDeleteTenantDatabaseSupport ( );

	public abstract boolean hasTenantDatabasePasswordSupport ( );

	/**
	 * When false, releaseSavepointStatement returns an empty string.
	 */
	public boolean hasReleaseSavepointSupport()
	{
		return true;
	}

    public boolean supportsReadOnlyConnections() {
	    return true;
    }

    public abstract boolean isReservedWord ( String word );

	/**
	 * Generate a SQL statement to lock a table.
	 * @param tableName - The name of the table to lock.
	 * @param exclusiveLock - if the table should be locked for exclusive access (if true) or shared access (if false).
	 * @param connection
	 * @return A query for locking the given table.
	 * @throws SQLException
	 */
	public String lockTableStatementForSchemaTable(String tableName, boolean exclusiveLock, Connection connection) throws SQLException {
		// Example: an exclusive lock on ORDERS gives "LOCK TABLE ORDERS IN EXCLUSIVE MODE". The
		// name is shortened but not quoted.
		StringBuilder sql = new StringBuilder("LOCK TABLE ");
        sql.append(getDatabaseIdentifier(tableName));
        sql.append(" IN ");
        sql.append(exclusiveLock ? "EXCLUSIVE" : "SHARE");
        sql.append(" MODE");

        return sql.toString();
	}

	/**
	 * Dialect hooks behind backup, createTenantDatabase and deleteTenantDatabase, which wrap them
	 * with fatal logging.
	 */
	protected abstract void onBackup ( Persistence1Interface persistence1, File backupDir, String setName, ITenantInfo tenantInfo ) throws SQLException;

	protected abstract void onCreateTenantDatabase ( Persistence1Interface persistence1, Connection connection, ITenantInfo tenantInfo, String[] additionalStatements ) throws SQLException;

	protected abstract void onDeleteTenantDatabase ( Connection connection, ITenantInfo tenantInfo ) throws SQLException;

	/**
	 * Generates a SchemaColumn object from the current row of a ResultSet obtained from
	 * DatabaseMetaData.getColumns().
	 * @param tableName
	 * @param rs
	 * @return the new created SchemaColumn
	 * @throws SQLException
	 */
	@SuppressWarnings( "deprecation" )
    public SchemaColumn<?> schemaColumnFromMetadata ( String tableName, ResultSet rs, SchemaColumn<?>[] desiredSchemaColumns ) throws SQLException
	{
		// Reads getColumns values by position: 4 is COLUMN_NAME, 7 is COLUMN_SIZE (used for both
		// size and precision), 9 is DECIMAL_DIGITS used as scale, and 13 is COLUMN_DEF used as the
		// default. Only a NULLABLE value of exactly columnNullable marks the column nullable, so
		// unknown nullability is read as NOT NULL.
		boolean allowNull = false;

		Object defaultValue = rs.getObject( 13 );
		String name = rs.getString( 4 );
		int precision = rs.getInt( 7 );
		int scale = rs.getInt( 9 );
		int size = rs.getInt( 7 );

		// getTypesType reads the same row; overrideResultSetType may then turn an integer-backed
		// column back into BOOLEAN.
		Type type = getTypesType( rs );
		type = overrideResultSetType(type,name,desiredSchemaColumns);

		if ( rs.getInt( 11 ) == 1 ) // columnNullable == 1
		{
			allowNull = true;
		}

		return new SchemaColumn<>( tableName, name, type, defaultValue, allowNull, getColumnSizeFromMetadata( type, size ), precision, scale, false, false, false );
	}

	/**
	 * On dialects without a boolean type, boolean columns are stored as INTEGER, so metadata alone
	 * reports INTEGER. When a desired column with the same shortened name, compared ignoring case,
	 * is declared BOOLEAN, the type is switched back, and the read column then matches its
	 * definition.
	 */
	protected Type overrideResultSetType(Type type, String columnName, SchemaColumn<?>[] desiredSchemaColumns) {
		if(Type.INTEGER.equals(type) && !hasBooleanType()) {
			for(SchemaColumn<?> c : desiredSchemaColumns) {
				if(getDatabaseIdentifier(c.getName()).equalsIgnoreCase(columnName) && Type.BOOLEAN.equals(c.getType())) {
					type = Type.BOOLEAN;
				}
			}
		}
		return type;
	}

	public void encryptSensitiveInformation(SelectiveEncryptionProperties properties) {
    };

	/**
	 * Defaults: a lock timeout of 120000 ms, 900 prepared-statement parameters with enforcement
	 * off, a threshold of 501 for using a temporary table in multi-value where clauses, a query
	 * timeout from getDefaultQueryTimeoutSeconds, and query-time logging off. A non-numeric value
	 * throws NumberFormatException.
	 */
	public void setDefaultConnectionProperties(Properties properties, Properties connectionProperties) {
		// set up the default properties
		lockTimeoutMilliseconds = Integer.parseInt( getProperty( properties, "lockTimeout", "120000"));
		maximumPreparedStatementParameters = Integer.parseInt( getProperty( properties, "maximumPreparedStatementParameters", "900"));
		enforceMaximumPreparedStatemementParameters = Boolean.parseBoolean( getProperty( properties, "enforceMaximumPreparedStatemementParameters", "false"));
		useTemporaryTableForMultiValueWheresBiggerThan = Integer.parseInt( getProperty( properties, "useTemporaryTableForMultiValueWheresBiggerThan", "501"));
        queryTimeoutSeconds = Integer.parseInt(getProperty(properties, "queryTimeoutSeconds", String.valueOf(getDefaultQueryTimeoutSeconds())));
        logQueryTimes = Boolean.parseBoolean(getProperty(properties, "logQueryTimes", "false"));
    }


	/**
	 * Lock timeout hooks do nothing in the base; lockTimeoutMilliseconds is there for dialects
	 * that apply it.
	 */
	public void setLockTimeout(Connection connection) throws SQLException {
	};

	public void clearLockTimeout(Connection connection) throws SQLException {
	};

	/**
	 * Check if a database's JIT compilation feature is available on the specific connection.
	 * Returns {@code false} unless overridden.
	 * @param connection the database connection
	 * @return {@code true} if JIT is available, {@code false} otherwise.
	 */
    public boolean isJITAvailable(Connection connection) {
        return false;
    }

	public void disableJIT(Connection connection) {
	    // do nothing here it may be overridden.
    };

	public boolean isJITEnable(Connection connection) {
        return false;
    }

    /**
     * Reads database.ddlTimeout from the tenant's own properties only, not from system properties.
     * It falls back to getDefaultDdlTimeout when the value is missing or cannot be parsed, and
     * logs the parse failure.
     */
    protected final int getDDLTimeout(ITenantInfo tenantInfo) throws SQLException {

        int defaultDdlTimeout = getDefaultDdlTimeout();
        int ddlTimeout;

        String ddlTimeoutStr = tenantInfo.getProperties().getProperty("database.ddlTimeout", String.valueOf(defaultDdlTimeout));
        try {
            ddlTimeout = Integer.parseInt(ddlTimeoutStr);
        } catch (NumberFormatException nfe) {
            log.warn("Error parsing DDL timeout; will use default value of "+ defaultDdlTimeout +" seconds.", nfe);
            ddlTimeout = defaultDdlTimeout;
        }

        return ddlTimeout;
    }

	/**
	 *
     * @param tenantInfo the tenant info.
	 * @param connection the connection to execute in.
	 * @return the timeout before the method was called, suitable for passing back into clearDDLTimeout
	 * @throws SQLException
	 */
    public int setDDLTimeout(ITenantInfo tenantInfo, Connection connection) throws SQLException {
        // The base sets nothing and reports 0 as the previous timeout; clearDDLTimeout likewise
        // does nothing here.
        return 0;
    };

    public void clearDDLTimeout(int previous, Connection connection) throws SQLException {
    }

    public int getDefaultDdlTimeout() {
        return 0;
    }

    protected int getDefaultQueryTimeoutSeconds() {
        return 0;
    }

	/**
	 * Binds value at the given parameter index with the setter for the schema type; null is bound
	 * through setNull with the code from getSQLType. Non-null values must already be of the Java
	 * class that getPropertyFromResultSet returns for the type, or the cast throws
	 * ClassCastException.
	 */
	public void setPropertyForPreparedStatement ( Type type, PreparedStatement statement, int index, Object value, SchemaColumn.TrimOption trim ) throws SQLException
	{
		if ( value == null )
		{
			statement.setNull( index, getSQLType(type) );
		}
		else
		{
			switch ( type )
			{
			case BOOLEAN:
                // With a native boolean type the value must be a Boolean. Otherwise a String is
                // parsed, where only "true" in any case counts as true, and the result is stored
                // as 1 or 0.
                if ( hasBooleanType() )
                {
                    statement.setBoolean( index, (Boolean)value );
                }
                else
                {
                    Boolean b = null;
                    if ( value instanceof String )
                    {
                        b = new Boolean( Boolean.parseBoolean( (String)value ) );
                    }
                    else
                    {
                        b = (Boolean)value;
                    }
                    statement.setInt( index, b ? 1 : 0 );
                }
				break;

			case INTEGER:
				statement.setInt( index, (Integer) value );
				break;

			case BIGINT:
				statement.setLong( index, (Long)value );
				break;

			case SMALLINT:
				statement.setShort( index, (Short)value );
				break;

			case REAL:
				statement.setFloat( index, (Float)value );
				break;

			case DECIMAL:
				statement.setBigDecimal( index, (BigDecimal)value );
				break;

			case VARCHAR:
			case LONGVARCHAR:
			case CLOB:
			case CHAR:
                String strValue = (String)value;
                // With a trim option, strings longer than the resolved maximum are cut to it; for
                // example, max 5 turns "abcdefg" into "abcde". The info log is skipped when the
                // option marks truncation as expected.
                if (trim!=null)
                {
                    int maxLength = trim.getMaxLength();
                    if (maxLength < 0) {
                        // resolve the actual size for the type
                        maxLength = SchemaColumn.getSize(this, maxLength, type);
                    }
                    if (strValue.length() > maxLength)
                    {
                        if (!trim.isExpected())
                        {
                            log.info("Truncating property '"+strValue+"', maxLength:"+maxLength+"(original:"+trim.getMaxLength()+"), length:"+strValue.length());
                        }
                        strValue = strValue.substring(0, maxLength);
                    }
                }
				statement.setString( index, strValue );
				break;

			case DATE:
				// Only the millisecond value is carried over, which converts any Date into the
				// JDBC class that the setter takes.
				statement.setDate( index, new java.sql.Date( ((Date)value).getTime() ) );
				break;

			case TIMESTAMP:
				statement.setTimestamp( index, new Timestamp( ((Date)value).getTime() ) );
				break;

			case VARBINARY:
				statement.setBytes( index, (byte[]) value );
				break;

			case LONGVARBINARY:
				statement.setBytes( index, (byte[]) value );
			}
		}
	}

	/**
	 * Setup default timeouts and any other things for a JDBC statement
	 * @param statement The JDBC statement to prepare
	 * @throws SQLException
	 */
	public void setStatementDefaults(Statement statement) throws SQLException {}

	public void setTransactionIsolation(Connection connection, int transactionIsolationLevel) throws SQLException {
		connection.setTransactionIsolation(transactionIsolationLevel);
	}


	/**
	 * Only DECIMAL declares precision and scale.
	 */
	public boolean sqlColumnRequiresPrecisionAndScale ( SchemaColumn<?> column )
	{
		Type type = column.getType();
		return Types.DECIMAL.equals( type );
	}

	/**
	 * Only VARCHAR, CHAR and VARBINARY carry a size; the long and CLOB types do not.
	 */
	public boolean sqlColumnRequiresSize ( SchemaColumn<?> column )
	{
		Type type = column.getType();
		return ( Types.VARCHAR.equals( type ) || Types.CHAR.equals( type ) || Types.VARBINARY.equals( type ) );
	}

	public abstract boolean sqlColumnsEquals ( SchemaColumn<?> column1, SchemaColumn<?> column2 );

	/**
	 * Verify some given identifier (e.g., table or column name) to see if it is a reserved word and
	 * return an identifier that may be used in a query after appropriate escaping.
	 * @param sqlIdent the database identifier (i.e. the table or the column name)
	 * @return the SQL identifier
	 */
	public String sqlIdentifier ( String sqlIdent )
	{
		// Shortens first and then quotes reserved words only, so the reserved-word check sees the
		// name as it will appear in SQL. Example: a column named ORDER, if reserved, comes back
		// wrapped in the dialect's quote characters. The buffer allows four extra characters for
		// the quotes.
		String dbSqlIdent = getDatabaseIdentifier(sqlIdent);
		if (isReservedWord( dbSqlIdent ))
        {
            StringBuilder sb = new StringBuilder(dbSqlIdent.length()+4);
            sb.append(getQuoteCharacter(true));
            sb.append(dbSqlIdent);
            sb.append(getQuoteCharacter(false));
            return sb.toString();
        }
        else
        {
            return dbSqlIdent;
        }
	}

	/**
	 * For types where a dialect returns true, columns are never declared NOT NULL, and a NULL read
	 * from such a NOT NULL column becomes an empty string.
	 */
	public boolean typeNeedsSpecialEmptyStringHandling(Type type) {
		return false;
	}

	public boolean allowCastForOrderBy(OrderBy.OrderByItem item) {
		return false;
	}

	public boolean allowCaseForOrderByOnAllOrderBys() {
		return true;
	}

	/**
	 * Table hint and suffix for locking reads; the base uses no hint and a trailing FOR UPDATE.
	 */
	public String getForUpdateFromTableHint(boolean fullTableLock) {
		return "";
	}

    public String getForUpdateSuffix() {
        return " FOR UPDATE";
    }

	/**
	 * Locking updates run at SERIALIZABLE, the strictest JDBC isolation level.
	 */
	public void setTransactionIsolationForUpdate(Connection connection) throws SQLException
	{
		connection.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
	}

	public boolean automaticIndexCreationForForeignKeys() {
		return true;
	}

	public boolean automaticIndexCreationForUniqueConstraints() {
		return true;
	}

	public int getMaximumPreparedStatementParameters() {
		return this.maximumPreparedStatementParameters;
	}

	public int getUseTemporaryTableForMultiValueWheresBiggerThan() {
		return useTemporaryTableForMultiValueWheresBiggerThan;
	}

	public boolean isEnforceMaximumPreparedStatemementParameters() {
		return enforceMaximumPreparedStatemementParameters;
	}

    /**
     * @param e the exception to check
     * @return true of the error is transient, false otherwise
     */
    public boolean isTransientException( SQLException e )
    {
        // sane default behavior
        return false;
    }

    public boolean isTimeoutException( SQLException e )
    {
        // sane default behavior
        return e instanceof SQLTimeoutException;
    }

    public boolean isLogonException(SQLException e)
    {
        // sane default behavior
        return false;
    }

    public abstract boolean isOutOfSpaceException(SQLException e);

    /**
     * Matches error code 2714, or a message containing "already exists" in any case.
     */
    public boolean isAlreadyExistsException(SQLException e) {
        return (2714 == e.getErrorCode() || e.getMessage().toLowerCase(  ).contains( "already exists" ));
    }

    public boolean isIntegrityConstraintViolationException(SQLException e)
	{
        // sane default behavior
        return e instanceof SQLIntegrityConstraintViolationException;
    }

    public boolean isSyntaxErrorException(SQLException e)
    {
        // sane default behavior
        return e instanceof SQLSyntaxErrorException;
    }

    public boolean isTableDoesNotExistException(final SQLException e)
    {
        // sane default behavior
        return false;
    }

    public abstract boolean isForeignKeyConstraintViolationException(SQLException e);

    public abstract boolean isUniqueKeyConstraintViolationException(SQLException e);

    public boolean isEscapeCharacterMustBeOfLength1Exception(SQLException e) {
        return false;    // sane default behavior
    }


    /**
     * Controls the CLUSTERED and NONCLUSTERED keywords in index and primary key definitions.
     */
    public boolean hasClusteredIndexSupport() {
        return false;
    }

    /**
     * @param tableName
     * @return The temporary table name
     */
	public String modifyTableNameToTemporary(String tableName) {
	    return tableName;    // sane default behavior
    }

	public boolean temporaryTablesPersist() {
        return false;    // sane default behavior
    }

	public boolean temporaryTablesSupportsDeleteOnCommit() {
	    return false; // sane default behavior
    }

	public String[] cleanupStatementsForTemporaryTable(TemporaryTable temporaryTable) {
        return cleanupStatementsForTable(temporaryTable.getTableName());
    }

    /**
     * Empties the table with DELETE instead of dropping it; the name is used as given, without
     * shortening or quoting.
     */
    public String[] cleanupStatementsForTable( String tableName )
    {
        return new String[] { "DELETE FROM " + tableName };
    }

	public boolean implicitCommitOnDDLSQL() {
        return false; // sane default behavior
    }

	public boolean canCheckForTemporaryTableExistence() {
        return false;
    }

	/**
	 * Throws unless overridden; canCheckForTemporaryTableExistence returns false in the base to
	 * match.
	 */
	public boolean temporaryTableExists(SchemaTable table, IDBSession session) throws SQLException {
        throw new IllegalAccessError("TemporaryTableExists not implemented for this DBInstance object.");
    }

	public boolean addColumnExpressionToNullableFK() {
	    return false; // sane default behavior
	}

    public boolean addColumnExpressionToIndicies() {
        return false; // sane default behavior
    }

	public boolean isMoreEfficientToRunBatchInsertWithAutoCommitOff() {
	    return true;
    }

	public boolean hasSizeReportingSupport() {
	    return false; // sane default behavior
	}

    public boolean getLogQueryTimes() {
        return logQueryTimes;
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    /**
     * Unsupported in the base; hasSizeReportingSupport returns false to match.
     */
    public UsageInfo reportDatabaseUsage(Class<? extends PersistentObject<?>>[] persistentObjectTables, IContext context) throws UnsupportedOperationException, SQLException {
	    throw new UnsupportedOperationException("Database size reporting is not supported");
    }

	public void appendSubSelectToQuery(StringBuilder query, String subSelect, String tableName, boolean sameTable) {
        query.append(subSelect);
    }

	public String getSchemaNameForDatabaseMetadata(DatabaseMetaData dmd) throws SQLException {
        return null;
    }

    public String getQueriesCSV(IContext context) throws SQLException {
	    return null;
    }

	public void performParameterChange(IContext context, Persistence1Interface persistence1) {
    }

	/**
	 * Throws in the base, so tenant connection proxying needs a dialect that overrides this.
	 */
	public void tenantizeConnection(Connection connection, ITenantInfo tenantInfo, Properties connectionProperties) throws SQLException {
	    throw new SQLException("Connection proxying for tenants is not supported");
    }

	public void closeConnection( Connection c ) throws SQLException {
		c.close();
	}

	/**
	 * Two foreign keys match when the shortened referenced table and column names are equal
	 * ignoring case and the delete actions are equal. ON UPDATE is not compared; the base
	 * generator only ever writes NO ACTION for it.
	 */
	public boolean compareForeignKeys(SchemaColumn<?> c1, SchemaColumn<?> c2) {
		return getDatabaseIdentifier( c1.getForeignTableName() ).equalsIgnoreCase(getDatabaseIdentifier( c2.getForeignTableName() ))
			&& getDatabaseIdentifier( c1.getForeignColumnName() ).equalsIgnoreCase(getDatabaseIdentifier( c2.getForeignColumnName() ))
			&& c1.getOnDelete().equals( c2.getOnDelete() );
	}

    /**
     * Set the clock used internally to evaluate the
     * amount of time passed between duplicate warnings logging.
     * @param clock the new value for the clock 
     * @see Clock
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Reset the map loggedMaxIntTables
     */
    static void resetLoggedMaxIntTables() {
        loggedMaxIntTables.clear();
    }

    /**
     * Returns the duration in milliseconds between 01-01-1970 and now.
     * long that represents the duration between 01-01-1970 and now in milliseconds.
     */
    private long getCurrentDate() {
        return clock.millis();
    }

	/**
	 * Upper-cases names for metadata lookups, using the default locale of String.toUpperCase().
	 */
	public String fixCaseForMetadataQuery(String inputName) {
		return inputName.toUpperCase();
    }

	/**
	 * Compares the shortened desired name with the name found in the database, ignoring case.
	 */
	public boolean indexNameMatchesDesiredUniqueIndex( String indexName, SchemaIndex desiredIndex )
	{
	    return getDatabaseIdentifier( desiredIndex.getIndexName() ).equalsIgnoreCase( indexName );
	}

	/**
	 * The same reference, including both null, counts as equal, while one null does not. Both
	 * column lists go through SchemaIndex.sortedColumns and are then compared position by position
	 * for direction and shortened name, ignoring case. Uniqueness, the name (lower-cased before
	 * shortening, so both sides hash the same text) and the filter condition ignoring case must
	 * also agree. Clustering is not compared.
	 */
	public boolean compareIndexes( SchemaIndex idx1, SchemaIndex idx2 )
	{
		if(idx1 == idx2)
			return true;

		if(idx1 == null || idx2 == null)
			return false;

		String idx1FilterCondition = idx1.getFilterCondition() != null ? idx1.getFilterCondition().toLowerCase() : null;
		String idx2FilterCondition = idx2.getFilterCondition() != null ? idx2.getFilterCondition().toLowerCase() : null;

		SchemaIndex.Column[] idx1Columns = SchemaIndex.sortedColumns( idx1.getColumns() );
		SchemaIndex.Column[] idx2Columns = SchemaIndex.sortedColumns( idx2.getColumns() );

		if(idx1Columns.length != idx2Columns.length)
			return false;

		EqualsBuilder eq = new EqualsBuilder().append( idx1.isUnique(), idx2.isUnique() )
				                              .append( getDatabaseIdentifier( idx1.getIndexName().toLowerCase() ), getDatabaseIdentifier( idx2.getIndexName().toLowerCase() ) )
				                              .append( idx1FilterCondition, idx2FilterCondition );

		for(int i = 0; i < idx1Columns.length; i++) {
			eq.append( idx1Columns[i].isAscendingOrder(), idx2Columns[i].isAscendingOrder() );
			eq.append( getDatabaseIdentifier( idx1Columns[i].getColumnName() ).toLowerCase(), getDatabaseIdentifier( idx2Columns[i].getColumnName() ).toLowerCase() );
		}

		return eq.isEquals();
	}

	/**
	 * A predicate that no row satisfies.
	 */
	public String getImpossibleMatchExpression()
	{
		return "1 = 0";
	}

    /**
     * Runs each statement in order, each on its own Statement that is closed after use. The first
     * failure throws, and the statements after it are not run.
     */
    protected void executeStatements( Connection connection, String... sqlStmts ) throws SQLException
    {
        for ( String sql : sqlStmts )
        {
            try ( Statement stmt = connection.createStatement() )
            {
				stmt.execute( sql );
            }
        }
    }

    /**
     * Log a warning from creating a table.  Subclasses may override this
     * to ignore warnings of certain types.
     *
     * @param w the warning
     * @param query the textual query that produced the warning.
     */
	public void logCreateTableWarning (SQLWarning w, String query) {
		// Warnings with error code 2714, or with "8060" in the message, go to debug level; all
		// others are logged as warnings.
		if (w.getErrorCode() == 2714 || w.getMessage().contains("8060")) {
			log.debug("doCreateTable - query was: " + query, w);
		}
		else {
			log.warn("doCreateTable - query was: " + query, w);
		}
	}

    public void initParameters( Connection con )
    {
        // default no op
    }

    public boolean isTableNameAllowedInUpdate()
	{
		return true;
	}

	public void appendPostVerbHints(StringBuilder query, List<QueryHint> hints) {

	}

	public void appendPostTableHints(StringBuilder query, List<QueryHint> hints) {

	}

	/**
	 * Appends N and returns the same builder for chaining.
	 */
	public StringBuilder appendLiteralPrefix(StringBuilder query) {
	    return query.append( 'N' );
	}

	public String concatenationKeyword() {
	    return "||";
	}

	/**
	 * Returns a new mutable list on each call. Backslash comes first, and escapeQuery relies on
	 * that order.
	 */
	public List<Character> escapeCharacters() {
		return new ArrayList<>( Arrays.asList(Character.valueOf('\\'), Character.valueOf('%'), Character.valueOf('_')) );
	}

	/**
	 * Adds ESCAPE '\' only for the four LIKE operators, matching the backslashes that escapeQuery
	 * inserts.
	 */
	public StringBuilder appendEscapeForSql( StringBuilder query, Operator whereOperator ) {
		if (shouldEscape(whereOperator)) {
			query.append( " ESCAPE '\\'" );
		}
		return query;
	}

	/**
	 * Example: with LIKE, "50%_a\b" becomes "50\%\_a\\b". Backslash is replaced first, so the
	 * backslashes added afterwards for % and _ are not doubled. For any other operator the text is
	 * returned unchanged.
	 */
	public String escapeQuery( String query, Operator whereOperator ) {
		String result = query;
		if (shouldEscape(whereOperator)) {
			for (char c : escapeCharacters()) {
				result = result.replace( String.valueOf(c), "\\"+c );
			}
		}
		return result;
	}

	private boolean shouldEscape( Operator operator ) {
		return Where.LIKE.equals(operator) ||
				Where.LIKE_CASE_INSENSITIVE.equals(operator) ||
				Where.NOT_LIKE.equals(operator) ||
				Where.NOT_LIKE_CASE_INSENSITIVE.equals(operator);

	}

	public String getDatabaseVersion(IDBSession connection) throws SQLException {
		return "n/a";
	}

	/**
	 * While this is false, the partition methods below throw SQLException.
	 */
	public boolean supportsPartitioning() {
		return false;
	}

	public abstract String getMajorVersionSQL(String table);

	/**
	 * List the partitions for the given table.
	 */
	public Map<SchemaTable, SortedMap<String, PartitionInfo>> listPartitions( IContext context, List<SchemaTable> tbl ) throws SQLException
	{
			// Opens a connection from the context, closed by try-with-resources, and hands it to
			// the session overload, which the base rejects with SQLException.
			try( ITNConnection connection = context.beginConnection() )
			{
					return listPartitions( connection, tbl );
			}
	}

	public Map<SchemaTable, SortedMap<String, PartitionInfo>> listPartitions( IDBSession session, List<SchemaTable> tbl ) throws SQLException
	{
			throw new SQLException( "Partitioning is not supported for this database type" );
	}


	/**
	 * For the given date, create the statements for a new partition starting on the given date.
	 */
	public PartitionInfo createNewPartitionStatements( SchemaTable schemaTable, Date partitionStart, SortedMap<String, PartitionInfo> existing, List<String> queries) throws SQLException {
		throw new SQLException( "Partitioning is not supported for this database type" );
	}

	public PartitionInfo getPartitionInfo( SchemaTable tbl, Date dt ) throws SQLException
	{
			throw new SQLException( "Partitioning is not supported for this database type" );
	}

	/**
	 * Only on partitioning dialects are foreign keys to a table in partitionedTables suppressed.
	 * The lookup uses the exact saved name, with no shortening or case folding; every other
	 * foreign key is added.
	 */
	public boolean shouldAddForeignKeyForColumn(SchemaColumn<?> column) {
		boolean addForeignKey = false;
		if(supportsPartitioning()) {
			if(!partitionedTables.containsKey(column.getForeignTableName())) {
				addForeignKey = true;
			}
		} else {
			addForeignKey = true;
		}
		return addForeignKey;
	}

	/**
	 * The base leaves the query unchanged.
	 */
	public String updateStatementWithSavepoint(String query, String spName) {
		return query;
	}

	/**
	 * Savepoint statements end with a semicolon and use the name unquoted.
	 */
	public String createSavepointStatement(String spName) {
		return "SAVEPOINT " + spName + ";";
	}

	public String releaseSavepointStatement(String spName) {
		return hasReleaseSavepointSupport() ? "RELEASE SAVEPOINT " + spName +";" : "";
	}

	public String rollbackSavepointStatement(String spName) {
		return "ROLLBACK TO SAVEPOINT " + spName +";";
	}

    /**
     * Reads the host under getDatabaseHostKey directly. The tenant overload below instead prefixes
     * "database." and falls back to system properties.
     */
    public String getDatabaseHost(Properties connectionProperties) {
		return connectionProperties.getProperty(getDatabaseHostKey());
	}

	public abstract String getDatabaseHostKey();

	public String getDatabaseHost(ITenantInfo tenantInfo) throws SQLException {
		return getProperty(tenantInfo.getProperties(), getDatabaseHostKey());
	}

	/**
	 * Every SQL warning maps to Level.WARNING in the base.
	 */
	public Level sqlWarningToJavaLevel(SQLWarning warning) {
		return Level.WARNING;
	}

	/**
	 * Tables not flagged as partitioned are ignored; saving a second table with the same name
	 * replaces the first.
	 */
	public static void savePartitionedTable(SchemaTable table) {
    	if(table.isPartitionTable()) {
    		partitionedTables.put(table.getTableName(),table);
		}
	}

	/**
	 * Returns an unmodifiable snapshot in no particular order, so callers cannot change the
	 * registry and later saves do not show in a list already returned.
	 */
	public static List<SchemaTable> getPartitionedTables() {
		return Collections.unmodifiableList(new ArrayList<>(partitionedTables.values()));
	}

	public static List<String> getPartitionedTableNames() {
		return Collections.unmodifiableList(new ArrayList<>(partitionedTables.keySet()));
	}

	/**
	 * Ends each statement with ";\n". Example: ["A", "B"] gives "A;\nB;\n", and an empty list
	 * gives an empty string.
	 */
	public String createSqlScript(List<String> sql) {
		StringBuilder sb = new StringBuilder();
		sql.forEach(s-> {
			sb.append(s).append(";\n");
		});

		return sb.toString();
	}

	public String createSequenceUpdateQuery(SchemaTable table, Number newSequenceValue) {
		throw new UnsupportedOperationException("This database implementation does not support this command.");
	}

	/**
	 * Hooks that let a dialect filter or reorder columns and values for INSERT and UPDATE. The
	 * base returns the columns as a fixed-size list view of the array and the values unchanged.
	 */
	public List<SchemaColumn> schemaColumnsForInsertStatement(SchemaColumn[] columns) {
		return Arrays.asList(columns);
	}

	public List<SchemaColumn> schemaColumnsForUpdateStatement(SchemaColumn[] columns) {
		return Arrays.asList(columns);
	}

	public List<Values.Value> valuesForInsertStatement(List<Values.Value> values) {
		return values;
	}

	public List<Values.Value> valuesForUpdateStatement(List<Values.Value> values) {
		return values;
	}

	/**
	 * The six wrappers below each fix one UniqueType, so alter logic can ask about each kind of
	 * unique constraint separately.
	 */
	protected boolean shouldAddNullableUniqueKeyExcludingNull(SchemaTable currentTable, SchemaColumn<?> desired) {
		return shouldAddUniqueKey( currentTable, desired, SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN );
	}

	protected boolean shouldAddNullableUniqueKeyIncludingNull(SchemaTable currentTable, SchemaColumn<?> desired) {
		return shouldAddUniqueKey( currentTable, desired, SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN );
	}

	protected boolean shouldAddNonNullableUniqueKey(SchemaTable currentTable, SchemaColumn<?> desired) {
		return shouldAddUniqueKey( currentTable, desired, SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN );
	}

	protected boolean shouldRemoveNullableUniqueKeyExcludingNull(SchemaTable currentTable, SchemaColumn<?> desired) {
		return shouldRemoveUniqueKey( currentTable, desired, SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN );
	}

	protected boolean shouldRemoveNullableUniqueKeyIncludingNull(SchemaTable currentTable, SchemaColumn<?> desired) {
		return shouldRemoveUniqueKey( currentTable, desired, SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN );
	}

	protected boolean shouldRemoveNonNullableUniqueKey(SchemaTable currentTable, SchemaColumn<?> desired) {
		return shouldRemoveUniqueKey( currentTable, desired, SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN );
	}

	/**
	 * Determine if the original table needs a unique constraint added.
	 *
	 * @param currentTable the current table as found in the database
	 * @param desired the column we are looking to see if a the unique constraint should be added to
	 * @param uniqueKeyToAdd the unique constraint that we are looking to add
	 * @return true if the unique constraint should be added
	 */
	private boolean shouldAddUniqueKey(SchemaTable currentTable, SchemaColumn<?> desired, SchemaColumn.UniqueType uniqueKeyToAdd) {
		// Columns absent from the current table, and primary key columns, never get a unique
		// constraint added by this check.
		SchemaColumn<?> current = findColumn( currentTable, desired );
		if(current != null) {
			return !(desired.isPrimaryKey()) && shouldAddUniqueKey( current, desired, uniqueKeyToAdd );
		}
		return false;
	}

	/**
	 * Determine if the original table needs a unique constraint removed.
	 *
	 * @param currentTable the current table as found in the database
	 * @param desired the column we are looking to see if a the unique constraint should be removed from
	 * @param uniqueKeyToRemove the unique constraint that we are looking to remove
	 * @return true if the unique constraint should be removed
	 */
	private boolean shouldRemoveUniqueKey(SchemaTable currentTable, SchemaColumn<?> desired, SchemaColumn.UniqueType uniqueKeyToRemove) {
		SchemaColumn<?> current = findColumn( currentTable, desired );
		if(current != null) {
			return !(desired.isPrimaryKey()) && shouldRemoveUniqueKey( current, desired, uniqueKeyToRemove );
		}
		return false;
	}

	/**
	 * Add only when the desired column has exactly the requested unique type and the current
	 * column is not unique.
	 */
	private boolean shouldAddUniqueKey(SchemaColumn<?> current, SchemaColumn<?> desired, SchemaColumn.UniqueType uniqueKeyToAdd) {
		return uniqueKeyToAdd.equals( desired.getUniqueType() ) &&
				SchemaColumn.UniqueType.NOT_UNIQUE.equals( current.getUniqueType() );
	}

	/**
	 * Remove only when the desired column is not unique and the current column has exactly the
	 * given type. A change from one unique type to another satisfies neither this method nor the
	 * add check.
	 */
	private boolean shouldRemoveUniqueKey(SchemaColumn<?> current, SchemaColumn<?> desired, SchemaColumn.UniqueType uniqueKeyToRemove) {
		return SchemaColumn.UniqueType.NOT_UNIQUE.equals( desired.getUniqueType() ) &&
				uniqueKeyToRemove.equals( current.getUniqueType() );
	}

	/**
	 * For a desired foreign-key column that is not a primary key: if the current column has no
	 * foreign key, add one subject to the partitioning check; if it has one, add when the
	 * referenced table, column or delete action differs. A column missing from the current table
	 * gives false.
	 */
	protected boolean addForeignKey(SchemaTable currentTable, SchemaColumn<?> desired) {
		SchemaColumn<?> current = findColumn( currentTable, desired );
		if(current != null) {
			if(!(desired.isPrimaryKey()) && (desired.isForeignKey())) {
				if(!current.isForeignKey()) {
					return shouldAddForeignKeyForColumn(desired);
				} else {
					return !compareForeignKeys(desired, current);
				}
			}
		}
		return false;
	}

	/**
	 * Mirrors addForeignKey: remove when the desired column is no longer a foreign key, or when
	 * the existing key differs. A differing key is reported by both methods, so the change can be
	 * made as a drop plus an add. The partitioning check is not applied here.
	 */
	protected boolean removeForeignKey(SchemaTable currentTable, SchemaColumn<?> desired) {
		SchemaColumn<?> current = findColumn( currentTable, desired );
		if(current != null) {
			if(!(desired.isPrimaryKey()) && (current.isForeignKey())) {
				if(!desired.isForeignKey()) {
					return true;
				} else {
					return !compareForeignKeys(desired, current);
				}
			}
		}
		return false;
	}

	/**
	 * Matches by shortened name ignoring case, returning the first match or null.
	 */
	protected SchemaColumn<?> findColumn( SchemaTable tableToSearch, SchemaColumn<?> find )
	{
		for ( SchemaColumn<?> column : tableToSearch.getSchemaColumns() )
		{
			if ( getDatabaseIdentifier(find.getName()).equalsIgnoreCase( getDatabaseIdentifier(column.getName())) )
			{
				return column;
			}
		}
		return null;
	}

	/**
	 * Perform some simple checks on the column to validate the unique constraint, throwing on invalid use
	 *
	 * @param desiredColumn the desired column we are looking apply unique constraint to
	 * @return true if the unique constraint is valid
	 */
	protected boolean validateUniqueConstraint(SchemaColumn<?> desiredColumn) {
		// Never returns false: each check returns true or throws IllegalStateException when the
		// unique type contradicts the column's nullability.
		return checkNullConstraintOnNonNullableColumn(desiredColumn) && checkNonNullableConstraintOnNullableColumn(desiredColumn);
	}

	/**
	 * A NOT NULL column may not use either of the nullable unique types.
	 */
	private boolean checkNullConstraintOnNonNullableColumn(SchemaColumn<?> desiredColumn) {
		if(!desiredColumn.isAllowNull()) {
			if ( SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals( desiredColumn.getUniqueType() )
					|| SchemaColumn.UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals( desiredColumn.getUniqueType() )) {
				throw new IllegalStateException( "Incorrect use of Unique API to add unique constraint. " +
						"Trying to add unique constraint that considers null values to a non-nullable column. " +
						" Invalid column " + desiredColumn.getName() );
			}
		}
		return true;
	}

	/**
	 * A nullable column may not use UNIQUE_ON_NON_NULLABLE_COLUMN.
	 */
	private boolean checkNonNullableConstraintOnNullableColumn(SchemaColumn<?> desiredColumn) {
		if(desiredColumn.isAllowNull()) {
			if ( SchemaColumn.UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals( desiredColumn.getUniqueType() )) {
				throw new IllegalStateException( "Incorrect use of Unique API to add unique constraint. " +
						"Trying to add non-nullable unique constraint to a nullable column. " +
						"Invalid column " + desiredColumn.getName() );
			}
		}
		return true;
	}

	/**
	 * Return the feature flag client, refreshing it once FeatureFlagClient has been initialized.
	 * @return the feature flag client
	 */
	protected IFeatureFlagClient getFeatureFlagClient() {
		// The client is replaced at most once per instance. Until FeatureFlagClient reports
		// initialization, the client obtained when the instance was built is returned.
		if (!featureFlagInitialized && FeatureFlagClient.isInitialized()) {
			ffClient = FeatureFlagClient.instance();
			featureFlagInitialized = true;
		}
		return ffClient;
	}

}
