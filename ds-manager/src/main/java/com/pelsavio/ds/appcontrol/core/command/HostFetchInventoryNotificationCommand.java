/*
 * Hands the HostUpdaterJob to a new AppControlFetchInventoryHelper on each execute and runs
 * fetchInventory; the command itself performs no authorization or transaction handling.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ICommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlFetchInventoryHelper;

public class HostFetchInventoryNotificationCommand implements ICommand {

	private HostUpdaterJob hostUpdaterJob;

	public HostFetchInventoryNotificationCommand(HostUpdaterJob hostUpdaterJob) {
		this.hostUpdaterJob = hostUpdaterJob;
	}

	@Override
	public void execute() throws AuthorizationException, Exception {
		AppControlFetchInventoryHelper appControlFetchInventoryHelper = new AppControlFetchInventoryHelper(hostUpdaterJob);
		appControlFetchInventoryHelper.fetchInventory();
	}

}
