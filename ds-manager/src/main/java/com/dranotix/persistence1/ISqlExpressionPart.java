package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.HashSet;

/**
 * Implementations of this interface build up parts of a "where" expression.
 *
 */
public interface ISqlExpressionPart extends ITableAnalyser {
	
	void appendSQL(StringBuilder sb, DBInstance dbInstance) throws SQLException;

	/**
	 * Adds no tables by default, so parts that touch no table need not override it.
	 */
	@Override
	default void addTables(HashSet<String> tables) {
	}

}
