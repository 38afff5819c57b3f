package com.dranotix.persistence1;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that buffers objects for a batch insert and writes them once batchInsertSize is reached.
 * Subclasses decide how a batch is written.
 */
public abstract class AbstractBatchInsertList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_BATCH_INSERT_SIZE = 1000;

	protected int batchInsertSize;

	public AbstractBatchInsertList() {
		this(DEFAULT_BATCH_INSERT_SIZE);
	}

	public AbstractBatchInsertList(int batchInsertSize) {
		super();
		if (batchInsertSize < 1) {
			throw new IllegalArgumentException("batchInsertSize must be at least 1: " + batchInsertSize);
		}
		this.batchInsertSize = batchInsertSize;
	}

	public abstract boolean addWithThrow(T object, IDBSession dbSession) throws SQLException;

	public abstract boolean addAllWithThrow(Collection<? extends T> objects, IDBSession dbSession) throws SQLException;
}
