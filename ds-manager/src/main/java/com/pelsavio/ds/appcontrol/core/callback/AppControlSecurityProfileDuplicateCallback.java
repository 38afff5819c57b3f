/*
 * Supplies the security-profile duplicate callback for application control, which copies nothing:
 * the method body is empty, so duplicating a profile leaves no application control data behind.
 */
package com.pelsavio.ds.appcontrol.core.callback;

import com.dranotix.manager.core.command.SecurityProfileDuplicateCommand;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.HashMap;

public class AppControlSecurityProfileDuplicateCallback implements SecurityProfileDuplicateCommand.ISecurityProfileDuplicateCallback {

	@Override
	public void callback(Integer fromSecurityProfileID, Integer toSecurityProfileID, HashMap<Integer,Integer> oldInterfaceTypeToNew, TNTransaction connection)
			throws Exception {
		// Nothing to copy for application control
	}

}
