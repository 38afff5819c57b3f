package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;

/**
 * Event resetter identified by the code "AC". Only the code is overridden, and all reset behaviour
 * comes from EventResetter.
 */
public class AppControlEventResetter extends ResetEventsAction.EventResetter {
	@Override
	public String getCode() {
		return "AC";
	}
}
