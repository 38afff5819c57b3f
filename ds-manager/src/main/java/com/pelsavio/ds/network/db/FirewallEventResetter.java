/*
 * Event resetter with the code "FW", whose reset clears only the PacketLogData table through the
 * inherited resetTables helper.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;
import com.pelsavio.ds.platform.objects.mt.Context;

public class FirewallEventResetter extends ResetEventsAction.EventResetter {
	public String getCode() {
		return "FW";
	}
	
	public void resetEvents(Context context) throws Exception {
		resetTables(new Class[] {PacketLogData.class}, context);
	}
}
