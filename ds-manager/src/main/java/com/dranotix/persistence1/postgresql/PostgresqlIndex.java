/*
 * Holds one PostgreSQL index's create statement together with a drop statement derived once at
 * construction, from the index name and table. For partitioned tables the drop statement also
 * loops over the partitions to drop each one's copy of the index. Static helpers decide whether an
 * existing index name or definition matches a desired one.
 */
package com.dranotix.persistence1.postgresql;

import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.PostgresqlInstance;

public class PostgresqlIndex
{
	/**
	 * Suffixes added to a unique index's name to name its partial indexes;
	 * indexNameMatchesDesiredIndex accepts the plain name or any of these four.
	 */
	static final String	INDEX_SUFFIX_NO_NULLS		= "_nn";
	static final String	INDEX_SUFFIX_ALL_NULLS		= "_n";
	static final String	INDEX_SUFFIX_FIRST_NOT_NULL	= "_1nn";
	static final String	INDEX_SUFFIX_SECOND_NOT_NULL	= "_2nn";

	private SchemaIndex	index;
	private String		createStatement;
	private String		dropStatement;

	public PostgresqlIndex( SchemaIndex index, String createStatement, SchemaTable table, PostgresqlInstance instance )
	{
		this.index = index;
		this.createStatement = createStatement;
		// The drop statement depends only on the index name, the table and the instance, so it is
		// built once here.
		this.dropStatement = buildDropStatement( index.getIndexName( ), table, instance );
	}

	public SchemaIndex getIndex( )
	{
		return index;
	}

	public String getCreateStatement( )
	{
		return createStatement;
	}

	public String getDropStatement( )
	{
		return dropStatement;
	}

	public static String buildDropStatement( String indexName, SchemaTable table, PostgresqlInstance instance )
	{
		StringBuilder sqlCode = new StringBuilder( 500 );

		// First add drop statement for top level index
		sqlCode.append( "DROP INDEX " ).append( indexName );

		// Now loop through partitions and add drop statement for each partition
		if ( table.isPartitionTable( ) )
		{
			String tableName = instance.sqlIdentifier( table.getTableName( ) );

			sqlCode.append( "; " );
			// Each partition's index name is indexName plus the part of the partition name after
			// the parent name; e.g. if sqlIdentifier returns orders (length 6), substr starts at
			// 7, so partition orders_2 gives idx_2.
			String executeStatement = "EXECUTE format('DROP INDEX IF EXISTS %I', concat('" + indexName + "', substr(partitionTable.name, " + String.valueOf( tableName.length( ) + 1 ) + ")));";
			sqlCode.append( instance.createPartitionLoopStatement( tableName, executeStatement ) );
		}

		return sqlCode.toString( );
	}

	public static boolean indexNameMatchesDesiredIndex( String indexName, String desiredIndexName, PostgresqlInstance instance )
	{
		// A null on either side counts as no match.
		if ( ( indexName != null ) && ( desiredIndexName != null ) )
		{
			// The desired name is converted with getDatabaseIdentifier before the case-insensitive
			// comparisons below.
			String desiredName = instance.getDatabaseIdentifier( desiredIndexName );

			// Matches the plain name as well as any of the suffixed partial-index names
			return indexName.equalsIgnoreCase( desiredName ) || indexName.equalsIgnoreCase( desiredName + INDEX_SUFFIX_ALL_NULLS ) || indexName.equalsIgnoreCase( desiredName + INDEX_SUFFIX_NO_NULLS )
					|| indexName.equalsIgnoreCase( desiredName + INDEX_SUFFIX_FIRST_NOT_NULL ) || indexName.equalsIgnoreCase( desiredName + INDEX_SUFFIX_SECOND_NOT_NULL );
		}
		else
			return false;
	}

	public static boolean indexMatchesDesiredIndex( SchemaIndex index, SchemaIndex desiredIndex, DBInstance dbInstance )
	{
		// Matching of index definitions is left entirely to the instance's compareIndexes.
		return dbInstance.compareIndexes( index, desiredIndex );
	}
}
