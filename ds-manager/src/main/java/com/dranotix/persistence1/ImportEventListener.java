package com.dranotix.persistence1;

import com.pelsavio.ds.utils.io.ImportDocument;

import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hooks around importing one object. preImportCallback and importMergeCallback can stop that step
 * by returning false. The post callbacks run only after the insert or update has reached the
 * database. Each object type T is tied to its session type S.
 */
public interface ImportEventListener {
	
	/**
	 * Called after a merge occurs.
	 * @return true if the merge should continue to happen
	 */
	<T extends PersistentObject<S>,S extends IDBSession> boolean importMergeCallback(Class<T> clazz, T existing, T importing,
			@SuppressWarnings("unused") Element errElement, Number id, Document childRow, ImportDocument importDocument, S session);

	/**
	 * Called before an import is performed.
	 * @return true if the import should continue to happen
	 */
	@SuppressWarnings("unused")
	<T extends PersistentObject<S>,S extends IDBSession> boolean preImportCallback(Class<T> clazz, T importing,
			Element errElement, Number id, Document childRow, ImportDocument importDocument, S session)
					throws SQLException;

	/**
	 * Called after an import insert is completed in the database
	 */
	<T extends PersistentObject<S>,S extends IDBSession> void postImportInsertCallback(T importing, S session)
			throws SQLException;

	/**
	 * Called after an import update is completed in the database
	 */
	<T extends PersistentObject<S>,S extends IDBSession> void postImportUpdateCallback(T importing, S session)
			throws SQLException;

}
