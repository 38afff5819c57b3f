package com.dranotix.persistence1;

import java.sql.SQLException;

/**
 * Supplies new instances of persistent objects.
 *
 * @param <T>
 */
public interface IPersistentObjectFactory<T extends PersistentReadableObject> {
	
	/**
	 * Creates a new instance and may fail with SQLException.
	 */
	T newInstance() throws SQLException;
}
