/*
 * Lists the SQL produced by a table update as main, rollback, foreign-key and deferred commands.
 * The main commands count as cacheable unless an implementation overrides sqlCommandsCacheable.
 */
package com.dranotix.persistence1;

import java.util.List;

public interface IUpdateTableResults {
	List<String> sqlCommands();
	default boolean sqlCommandsCacheable() {
		return true;
	}
	List<String> sqlRollbackCommands();
	List<String> foreignKeyCommands();
	List<String> deferredCommands();
}
