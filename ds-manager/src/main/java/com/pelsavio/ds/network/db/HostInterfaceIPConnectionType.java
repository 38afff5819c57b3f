/*
 * Satisfies the IHostInterfaceIPBridge contract without any storage: its getters return null and
 * save reports 0.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostInterfaceIPBridge;
import com.dranotix.persistence1.ITNSession;

import java.sql.SQLException;

/**
 * Placeholder implementation; every method is a no-op.
 */
public class HostInterfaceIPConnectionType implements IHostInterfaceIPBridge {
    
    public Integer getHostInterfaceIPID() {
        return null;
    }
	public Integer getObjectID() {
		return null;
	}
	/**
	 * Returns 0 and does no database work, whatever session is passed.
	 */
	public int save(ITNSession session)
			throws SQLException {
		return 0;
	}
	public void setHostInterfaceIPID(Integer hostInterfaceIPID) {
	}
	public void setObjectID(Integer obj) {
	}
}
