package com.dranotix.persistence1.postgresql;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaIndex.Column;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.db.PostgresqlInstance;

import static com.dranotix.persistence1.postgresql.PostgresqlIndex.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Turns one SchemaIndex into the PostgreSQL index statements that enforce it. Call
 * getPostgresqlIndices once per factory, because the column lists it fills are never cleared.
 */
public class PostgresqlIndexFactory
{
	private SchemaIndex			index;
	private SchemaTable			table;
	private PostgresqlInstance	dbInstance;

	private List<Column>		nullableColumns		= new ArrayList<Column>( );
	private List<Column>		nonNullableColumns	= new ArrayList<Column>( );

	public PostgresqlIndexFactory( SchemaIndex index, SchemaTable table, PostgresqlInstance dbInstance )
	{
		this.index = index;
		this.table = table;
		this.dbInstance = dbInstance;
	}

	/**
	 * Simple utility to validate the caller passed in a SchemaColumn instance
	 * @param schemaColumn the schema column to validate
	 */
	private void validateSchemaColumnExists( SchemaColumn<?> schemaColumn )
	{
		if ( schemaColumn == null )
		{
			throw new RuntimeException( "Bad schema definition; index '" + index.getIndexName( ) + "' contains a column that is not part of table '" + table.getTableName( ) + "'s definition" );
		}
	}

	/**
	 * Builds Postgresql indexes (returned in a list) that represent this SchemaIndex.
	 * If the index is a non-unique, then the list will contain **ONE** PostgresqlIndex instance.
	 * However, if it is a unique index (which means we use only indexes to create it) the list
	 * will contain 1, 2 or 4 instances depending upon the nullable columns in the listed indexed columns.
	 *
	 * 1- If there are no nullable columns in the index then we merely create an index requiring
	 *	 that all columns combined in the index identify a unique combination
	 *		create unique index N on table (c1, c2, c3)
	 * 2- If there is a single nullable column, the caller will need to create 2 indexes:
	 *		create unique index N_nn on table (c1, c2, c3) where nc is not null
	 *		create unique index N_n on table (c3) where nc is null
	 * 3- If there are 2 nullable columns, the caller must create 4 indexes:
	 *		create unique index N_nn on table (c1, c2, c3) where nc1 is not null and nc2 is not null
	 *		create unique index N_1nn on table (c1, c3, c4) where nc1 is not null and nc2 is null
	 *		create unique index N_2nn on table (c1, c3, c4) where nc1 is null and nc2 is not null
	 *		create unique index N_n on table (c1, c3) where nc1 is null and nc2 is null
	 * 4- Unique indexes with 3+ nullable columns, or with only nullable columns, are not supported
	 *		and cause a RuntimeException.
	 *
	 * @return a List of PostgresqlIndex instances.
	 */
	public List<PostgresqlIndex> getPostgresqlIndices( )
	{
		List<PostgresqlIndex> indicesToReturn = new ArrayList<PostgresqlIndex>( );
		// Unique indexes are split into partial indexes because PostgreSQL treats NULLs as
		// distinct in a unique index, so rows equal except for a null column would never conflict.
		// Each null pattern gets its own index without the null columns.
		if ( !index.isUnique( ) )
		{
			// this is the simple case: the indexes create statement will create our only index; drop statement will remove that index.
			List<String> statements = dbInstance.getIndexCreateStatements( table, index );
			// Only the first create statement is kept; an empty list from getIndexCreateStatements
			// would throw here.
			indicesToReturn.add( new PostgresqlIndex( index, statements.get( 0 ), table, dbInstance ) );

			return indicesToReturn;
		}

		// Otherwise we early-classify the columns as those that are nullable and those that are not
		for ( Column idxCol : index.getColumns( ) )
		{
			// The lookup goes by column name in the table; a missing column throws before any
			// statement is built.
			SchemaColumn<?> schemaColumn = table.get( idxCol.getColumnName( ) );

			validateSchemaColumnExists( schemaColumn );

			// classify by the schema column's nullability
			addToColumnList( idxCol, schemaColumn.isAllowNull( ) );
		}

		// Now that the columns are early-classified, we can determine its "N" type;
		// We support 0, 1 or 2 nullable columns and can generate the right creation statements for that
		if ( nullableColumns.size( ) > 2 )
		{
			// All rejections happen here, before any SQL is generated, so a failing call returns
			// no partial set of indexes.
			throw new RuntimeException( "Unique index '" + index.getIndexName( ) + "' contains " + nullableColumns.size( ) + " nullable columns; this is not supported" );
		}
		else if ( nonNullableColumns.isEmpty( ) )
		{
			// Without a non-nullable column the all-null index would have no columns.
			throw new RuntimeException( "Unique index '" + index.getIndexName( ) + "' contains only nullable columns; at least one non-nullable column is required" );
		}

		// Buffer reused for each create statement built below
		StringBuilder sqlCode = new StringBuilder( 200 );

		// With no nullable columns the bare index name is used without a suffix.
		if ( nullableColumns.isEmpty( ) )
		{
			// This is the simplest unique index; we already know its name!

			appendTableNameAndColumnsToUniqueIndex( index.getIndexName( ), nonNullableColumns, sqlCode );

			indicesToReturn.add( new PostgresqlIndex( index, sqlCode.toString( ), table, dbInstance ) );
		}
		else if ( nullableColumns.size( ) == 1 )
		{
			// This requires two indexes to determine this 'N' value uniquely: one to check for all values not null, and another for all nulls

			indicesToReturn.add( createIndexWhereNullableColumnIsNotNull( ) );
			indicesToReturn.add( createIndexWhereNullableColumnIsNull( ) );
		}
		else if ( nullableColumns.size( ) == 2 )
		{
			// This requires 4 indexes (total) to uniquely index the data for NULL and whether those NULL's exist:
			//		create unique index N_nn on table (c1, c2, c3) where nc1 is not null and nc2 is not null
			//		create unique index N_1nn on table (c1, c3) where nc1 is not null and nc2 is null
			//		create unique index N_2nn on table (c1, c3) where nc1 is null and nc2 is not null
			//		create unique index N_n on table (c1, c3) where nc1 is null and nc2 is null

			SchemaIndex.Column firstNullableColumn = nullableColumns.get( 0 );
			// The N_nn index keeps the declared column order. The other three list the
			// non-nullable columns first, then the one nullable column that is not null, so their
			// order can differ from the declaration. For example, (a, nc1, b, nc2) with nc1 and
			// nc2 nullable gives N_1nn on (a, b, nc1).
			SchemaIndex.Column secondNullableColumn = nullableColumns.get( 1 );

			/*
			 * Create index N_nn on table (c1, c2, c3) where nc1 is not null and nc2 is not null
			 */
			SchemaIndex internalIndex = new SchemaIndex( dbInstance.getDatabaseIdentifier( index.getIndexName( ) ) + INDEX_SUFFIX_NO_NULLS, true, index.getColumns( ), index.isClustered( ),
					"((" + dbInstance.sqlIdentifier( firstNullableColumn.getColumnName( ) ) + " IS NOT NULL) AND (" + dbInstance.sqlIdentifier( secondNullableColumn.getColumnName( ) ) + " IS NOT NULL))" );
			appendTableNameAndColumnsToUniqueIndex( internalIndex.getIndexName( ), Arrays.asList( internalIndex.getColumns( ) ), sqlCode );
			sqlCode.append( " WHERE " ).append( internalIndex.getFilterCondition( ) );

			indicesToReturn.add( new PostgresqlIndex( internalIndex, sqlCode.toString( ), table, dbInstance ) );
			// The buffer is shared, so it must be emptied before the next statement or the
			// statements would run together.
			sqlCode.setLength( 0 );

			/*
			 * Create index N_1nn on table (c1, c3) where nc1 is not null and nc2 is null
			 */
			List<SchemaIndex.Column> indexColumnsList = concat( nonNullableColumns, firstNullableColumn );
			SchemaIndex.Column indexColumnsArray[] = new SchemaIndex.Column[ indexColumnsList.size( ) ];
			indexColumnsArray = indexColumnsList.toArray( indexColumnsArray );

			internalIndex = new SchemaIndex( dbInstance.getDatabaseIdentifier( index.getIndexName( ) ) + INDEX_SUFFIX_FIRST_NOT_NULL, true, indexColumnsArray, index.isClustered( ),
					"((" + dbInstance.sqlIdentifier( firstNullableColumn.getColumnName( ) ) + " IS NOT NULL) AND (" + dbInstance.sqlIdentifier( secondNullableColumn.getColumnName( ) ) + " IS NULL))" );
			appendTableNameAndColumnsToUniqueIndex( internalIndex.getIndexName( ), Arrays.asList( internalIndex.getColumns( ) ), sqlCode );
			sqlCode.append( " WHERE " ).append( internalIndex.getFilterCondition( ) );

			indicesToReturn.add( new PostgresqlIndex( internalIndex, sqlCode.toString( ), table, dbInstance ) );
			sqlCode.setLength( 0 );

			/*
			 * Create index N_2nn on table (c1, c3) where nc1 is null and nc2 is not null
			 */
			indexColumnsList = concat( nonNullableColumns, secondNullableColumn );
			indexColumnsArray = new SchemaIndex.Column[ indexColumnsList.size( ) ];
			indexColumnsArray = indexColumnsList.toArray( indexColumnsArray );

			internalIndex = new SchemaIndex( dbInstance.getDatabaseIdentifier( index.getIndexName( ) ) + INDEX_SUFFIX_SECOND_NOT_NULL, true, indexColumnsArray, index.isClustered( ),
					"((" + dbInstance.sqlIdentifier( firstNullableColumn.getColumnName( ) ) + " IS NULL) AND (" + dbInstance.sqlIdentifier( secondNullableColumn.getColumnName( ) ) + " IS NOT NULL))" );
			appendTableNameAndColumnsToUniqueIndex( internalIndex.getIndexName( ), Arrays.asList( internalIndex.getColumns( ) ), sqlCode );
			sqlCode.append( " WHERE " ).append( internalIndex.getFilterCondition( ) );

			indicesToReturn.add( new PostgresqlIndex( internalIndex, sqlCode.toString( ), table, dbInstance ) );
			sqlCode.setLength( 0 );

			/*
			 * Create index N_n on table (c1, c3) where nc1 is null and nc2 is null
			 */
			indexColumnsList = nonNullableColumns;
			indexColumnsArray = new SchemaIndex.Column[ nonNullableColumns.size( ) ];
			indexColumnsArray = indexColumnsList.toArray( indexColumnsArray );

			internalIndex = new SchemaIndex( dbInstance.getDatabaseIdentifier( index.getIndexName( ) ) + INDEX_SUFFIX_ALL_NULLS, false, indexColumnsArray, index.isClustered( ),
					"((" + dbInstance.sqlIdentifier( firstNullableColumn.getColumnName( ) ) + " IS NULL) AND (" + dbInstance.sqlIdentifier( secondNullableColumn.getColumnName( ) ) + " IS NULL))" );
			// This index is constructed as non-unique and then marked unique. The generated
			// statement is CREATE UNIQUE either way, since appendTableNameAndColumnsToUniqueIndex
			// always writes it.
			internalIndex.setUnique( true );
			appendTableNameAndColumnsToUniqueIndex( internalIndex.getIndexName( ), Arrays.asList( internalIndex.getColumns( ) ), sqlCode );
			sqlCode.append( " WHERE " ).append( internalIndex.getFilterCondition( ) );

			indicesToReturn.add( new PostgresqlIndex( internalIndex, sqlCode.toString( ), table, dbInstance ) );
		}

		return indicesToReturn;
	}

	/**
	 * Adds the specified column to either a shared list of nullable or non-nullable columns.
	 *
	 * @param idxCol the column being indexed
	 * @param nullableColumn whether the column is nullable
	 */
	private void addToColumnList( Column idxCol, boolean nullableColumn )
	{
		if ( nullableColumn )
		{
			this.nullableColumns.add( idxCol );
		}
		else
		{
			this.nonNullableColumns.add( idxCol );
		}
	}

	/**
	 * Creates a single PostgresqlIndex used to identify U=unique + N= not-null rows for this index
	 * @return PostgresqlIndex that represents the first form of the index
	 */
	private PostgresqlIndex createIndexWhereNullableColumnIsNotNull( )
	{
		// Only called when exactly one nullable column exists.
		SchemaIndex.Column theNullableColumn = nullableColumns.get( 0 );

		// Now we do the two part index - one for all rows with column non-null and another for all rows with it null

		/*
		 * Create index N_nn on table (c1, c2, c3) where nc is not null
		 */
		SchemaIndex internalIndex = new SchemaIndex( dbInstance.getDatabaseIdentifier( index.getIndexName( ) ) + INDEX_SUFFIX_NO_NULLS, true, index.getColumns( ), index.isClustered( ),
				"(" + dbInstance.sqlIdentifier( theNullableColumn.getColumnName( ) ) + " IS NOT NULL)" );
		StringBuilder sqlCode = new StringBuilder( 200 );
		appendTableNameAndColumnsToUniqueIndex( internalIndex.getIndexName( ), Arrays.asList( internalIndex.getColumns( ) ), sqlCode );
		sqlCode.append( " WHERE " ).append( internalIndex.getFilterCondition( ) );

		return new PostgresqlIndex( internalIndex, sqlCode.toString( ), table, dbInstance );
	}

	/**
	 * Creates a single PostgresqlIndex used to identify U=unique + N= rows with nulls for the available column
	 * @return a second PostgresqlIndex instance that represents the second index of a 2-part index for the one known nullable column
	 */
	private PostgresqlIndex createIndexWhereNullableColumnIsNull( )
	{
		SchemaIndex.Column theNullableColumn = nullableColumns.get( 0 );
		// N_n leaves out the nullable column because the WHERE clause makes it null in every
		// covered row, so uniqueness rests on the non-nullable columns alone.
		SchemaIndex.Column indexColumnsArray[] = new SchemaIndex.Column[ nonNullableColumns.size( ) ];
		indexColumnsArray = nonNullableColumns.toArray( indexColumnsArray );

		StringBuilder sqlCode = new StringBuilder( 200 );

		/*
		 * Create index N_n on table (c1, c3) where nc is null
		 */
		SchemaIndex internalIndex = new SchemaIndex( dbInstance.getDatabaseIdentifier( index.getIndexName( ) ) + INDEX_SUFFIX_ALL_NULLS, false, indexColumnsArray, index.isClustered( ), "("
				+ dbInstance.sqlIdentifier( theNullableColumn.getColumnName( ) ) + " IS NULL)" );
		internalIndex.setUnique( true );
		appendTableNameAndColumnsToUniqueIndex( internalIndex.getIndexName( ), Arrays.asList( internalIndex.getColumns( ) ), sqlCode );
		sqlCode.append( " WHERE " ).append( internalIndex.getFilterCondition( ) );

		return new PostgresqlIndex( internalIndex, sqlCode.toString( ), table, dbInstance );
	}

	/**
	 * Appends a CREATE UNIQUE INDEX statement for the given index name and columns on this table
	 * @param indexName name of index
	 * @param columns list of columns
	 * @param sqlCode the buffer to which the CREATE UNIQUE INDEX statement is appended
	 */
	private void appendTableNameAndColumnsToUniqueIndex( String indexName, Iterable<SchemaIndex.Column> columns, StringBuilder sqlCode )
	{
		int indexColumnNumber = 0;
		// CREATE UNIQUE is written whatever the index's own unique flag says. The index name is
		// passed through as given, while the table and column names go through sqlIdentifier.
		sqlCode.append( "CREATE UNIQUE INDEX " ).append( indexName ).append( " ON " ).append( dbInstance.sqlIdentifier( table.getTableName( ) ) ).append( " (" );
		for ( Column idxCol : columns )
		{
			if ( indexColumnNumber++ > 0 )
				sqlCode.append( ',' );
			sqlCode.append( dbInstance.sqlIdentifier( idxCol.getColumnName( ) ) );
		}
		sqlCode.append( ")" );
	}

	/**
	 * Utility to copy a collection of items and append one more item to the newly created List
	 * @param original original collection of items
	 * @param oneMore one more item to add after the original items
	 * @return a new list holding the original items followed by oneMore
	 */
	private static <T> List<T> concat( Collection<T> original, T oneMore )
	{
		// Copies original, so nonNullableColumns stays unchanged for the next index built from it.
		List<T> newList = new ArrayList<T>( original );
		newList.add( oneMore );
		return newList;
	}
}
