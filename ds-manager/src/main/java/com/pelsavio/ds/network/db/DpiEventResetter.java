/*
 * Event resetter identified by the code "DPI", inheriting all its reset behaviour.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;

public class DpiEventResetter extends ResetEventsAction.EventResetter {
	public String getCode() {
		return "DPI";
	}
}
