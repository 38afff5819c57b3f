/*
 * Adapts a tenant keyed object pool for the allocator: readCurrentState snapshots the pool's max
 * total, active, idle and wait counts with the current time, and setMaxTotal applies the
 * allocator's chosen size directly to the pool.
 */
package com.dranotix.persistence1.dynalloc;

import org.apache.commons.pool2.impl.TenantConnKeyedObjectPool;

/**
 * The implementation of IDynAllocPoolObject that wraps a connection pool.
 *
 */
public class DynAllocPoolObjectImpl implements IDynAllocPoolObject {
	  private TenantConnKeyedObjectPool _pool;
	  private String _dbName;

	  public DynAllocPoolObjectImpl(TenantConnKeyedObjectPool tenantPool, String dbName) {
		super();
		_pool = tenantPool;
		_dbName = dbName;
	}

	@Override
	public DynAllocPoolState readCurrentState() {
		final DynAllocPoolState poolState;
		poolState = new DynAllocPoolState(_dbName, System.currentTimeMillis(), _pool.getMaxTotal(),
			_pool.getNumActive(), _pool.getNumIdle(), _pool.getWaitCount());
		return poolState;
	}

	@Override
	public void setMaxTotal(int maxTotal) {
        _pool.setMaxTotal(maxTotal);
	}


	@Override
	public int getMaxTotal()
	{
		return _pool.getMaxTotal();
	}


	@Override
	public String getDbName() {
		return _dbName;
	}

}
