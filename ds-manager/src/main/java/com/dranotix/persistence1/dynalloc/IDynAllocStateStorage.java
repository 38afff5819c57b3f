/*
 * A shared store through which manager nodes publish, read and clear per-database pool states.
 */
package com.dranotix.persistence1.dynalloc;

import java.util.List;

public interface IDynAllocStateStorage {
	List<DynAllocPoolState> acquireAllStates(String dbName);
	void publishMyState(DynAllocPoolState poolState);
	void clearStateInfo(String dbName);
	String getMgrNodeId();
}
