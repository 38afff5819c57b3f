package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.List;

/**
 * Implementations of this interface build a "where" expression. May make up the entire "where" expression, or just part of the "where" expression.
 *
 */
public interface ISqlExpressionBuilder extends ITableAnalyser {
	/**
	 * The SQL text depends on the database instance passed in, so it is built per target database.
	 */
	String toSQL(DBInstance dbInstance) throws SQLException;
	List<Where> getWhereList();
	boolean isEmpty();
}
