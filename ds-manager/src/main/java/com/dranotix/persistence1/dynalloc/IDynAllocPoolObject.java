/*
 * A pool whose current state can be read and whose maximum size can be changed.
 */
package com.dranotix.persistence1.dynalloc;

public interface IDynAllocPoolObject {
	public DynAllocPoolState readCurrentState();

	public void setMaxTotal(int newMaxTotal);

	public String getDbName();

	public int getMaxTotal();

}
