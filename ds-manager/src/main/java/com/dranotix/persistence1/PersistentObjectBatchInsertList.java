package com.dranotix.persistence1;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Buffers objects and writes them through PersistentPeer.doBatchInsert once batchInsertSize is
 * reached. The plain List add methods throw, so every insert goes through the session-aware
 * methods.
 */
public class PersistentObjectBatchInsertList<T extends PersistentObject<?>> extends AbstractBatchInsertList<T> {

	private static final long serialVersionUID = 1L;

	public PersistentObjectBatchInsertList() {
		super();
	}

	/**
	 * @param batchInsertSize will flush batch once it reaches this size
	 */
	public PersistentObjectBatchInsertList(int batchInsertSize) {
		super(batchInsertSize);
	}

	/**
	 *
	 * @param object to be added to the list
	 * @param dbSession the session used when the batch is flushed, which happens once batchInsertSize is reached
	 * @return true if the object was added
	 * @throws SQLException
	 */
	@Override
	public boolean addWithThrow(T object, IDBSession dbSession) throws SQLException {

		// super.add is needed because this class's own add throws.
		boolean result = super.add(object);
		// The whole list is written at once here, so after this method the list is always below
		// batchInsertSize.
		if (this.size() >= batchInsertSize) {
			flush(dbSession);
		}

		return result;
	}

	@Override
	public boolean addAllWithThrow(Collection<? extends T> objects, IDBSession dbSession) throws SQLException {

		// Below the threshold nothing touches the database.
		if (this.size() + objects.size() < batchInsertSize) {
			return super.addAll(objects);
		}
		// Use binary OR ("|") instead of short circuit OR ("||") because we really want both operations to evaluate.
		// If we use "||" and the first option is "true", the second operation (batchFlush) will not happen.
		return super.addAll(objects) | batchFlush(dbSession);
	}

	/**
	 * flush based on the buffer size setting
	 * @throws SQLException
	 * @return true if this list changed as a result of this call
	 */
	private boolean batchFlush(IDBSession dbSession) throws SQLException {

		boolean val = false;

		// Writes full batches from the front and leaves the remainder buffered. For example, with
		// a size of 100 and 250 objects, two inserts of 100 run and 50 stay.
		while (this.size() >= batchInsertSize) {

			// take one full batch from the front of the list.
			List<T> objectsToFlush = this.subList(0, batchInsertSize);

			PersistentPeer.doBatchInsert(objectsToFlush, dbSession);

			// val stays true once any batch has been removed.
			val = this.removeAll(objectsToFlush) || val;
		}

		return val;
	}

	/**
	 * This flushes immediately instead of waiting for the buffer to fill.
	 * @throws SQLException
	 */
	public void flush(IDBSession dbSession) throws SQLException {

		// If the insert throws, clear is skipped and the objects stay buffered.
		PersistentPeer.doBatchInsert(this, dbSession);
		this.clear();
	}

	@Override
	public void add(int index, T object) {
		throw new UnsupportedOperationException("Use addWithThrow to add to this list.");
	}

	@Override
	public boolean add(T object) {
		throw new UnsupportedOperationException("Use addWithThrow to add to this list.");
	}

	@Override
	public boolean addAll(Collection<? extends T> objects) {
		throw new UnsupportedOperationException("Use addAllWithThrow to add to this list.");
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> objects) {
		throw new UnsupportedOperationException("Use addAllWithThrow to add to this list.");
	}
}
