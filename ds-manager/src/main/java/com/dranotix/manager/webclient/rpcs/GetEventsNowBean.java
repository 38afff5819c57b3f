/*
 * Runs the get-events command synchronously for the host in "hostID", then blocks until
 * post-processor tagging for that host finishes or a limit of twenty post-processor sleep times
 * passes. A failed command is logged and raised as a ModelException.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.HostGetEventsNowSyncCommand;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.core.tagging.WizardUtilities;
import com.dranotix.manager.webclient.RPCBean;

import java.sql.SQLException;

public class GetEventsNowBean extends RPCBean {				
		
	public GetEventsNowBean() {
	}

	@Override
	public boolean processRequest() throws ModelException {
		
		Integer hostID = getParameterAsInteger("hostID");
		
		HostGetEventsNowSyncCommand command = new HostGetEventsNowSyncCommand(hostID, context);
		
		try {
			command.execute();
		}
		catch (Exception e) {
			log.error("Unable to run HostGetEventsNowSyncCommand for hostID: "+hostID, e);
			throw new ModelException("Error on rpc", e);
		}
		
		//Wait up to 20x pollingtime sleep for the post processor to be done.
		PostProcessorThread ps = new PostProcessorThread();		
		// A sleep time of 5000 gives a limit of 100000 in the same unit.
		long sleepTime = ps.getSleepTime();
		try {
			WizardUtilities.waitUntilPostProcesserTagsForHost(hostID, (sleepTime*20), context);
		}
		catch (SQLException e) {
			log.error("Unable to waitUntilPostProcesserTagsForHost for hostID: "+ hostID, e);
		}
		
		return true;
	}
}
