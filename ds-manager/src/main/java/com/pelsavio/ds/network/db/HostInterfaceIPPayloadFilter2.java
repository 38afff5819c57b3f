/*
 * Implements IHostInterfaceIPBridge with fixed results. Both getters return null, both setters
 * ignore their argument, and save returns 0 without touching the session, so an instance holds and
 * stores nothing.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostInterfaceIPBridge;
import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

public class HostInterfaceIPPayloadFilter2 implements IHostInterfaceIPBridge
{
	@Override
	public Integer getHostInterfaceIPID() {
		return null;
	}

	@Override
	public void setHostInterfaceIPID(Integer hostInterfaceIPID) {

	}

	@Override
	public Integer getObjectID() {
		return null;
	}

	@Override
	public void setObjectID(Integer objectUid) {

	}

	@Override
	public int save(ITNSession session) throws SQLException {
		return 0;
	}
}
