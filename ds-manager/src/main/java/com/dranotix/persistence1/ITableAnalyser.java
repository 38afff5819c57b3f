/*
 * Collects the table names a component refers to. getTables fills a new set through addTables, and
 * validateTables checks that every non-null name is in the given set.
 */
package com.dranotix.persistence1;

import java.util.HashSet;

public interface ITableAnalyser {
	default HashSet<String> getTables() {
		HashSet<String> tables = new HashSet<>();
		addTables(tables);
		return tables;
	}
	
	void addTables(HashSet<String> tables);
	
	default boolean validateTables(HashSet<String> tables) {
		HashSet<String> analyserTables = getTables();
		// Removing null means a null entry never fails validation, and an analyser with no names
		// validates against any set.
		analyserTables.remove(null);
		
		return tables.containsAll(analyserTables);
	}
}
