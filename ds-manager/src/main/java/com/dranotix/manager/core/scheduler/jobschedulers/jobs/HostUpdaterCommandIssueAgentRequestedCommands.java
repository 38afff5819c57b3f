package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.command.ICommand;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues the commands the agent asked the manager for in its status: the core's by running the matching
 * host updater command, the plug-ins' through their command callbacks. A command nobody handles is logged
 * and dropped.
 */
public class HostUpdaterCommandIssueAgentRequestedCommands extends HostUpdaterCommand {

    /**
     * Makes the commands of one plug-in that agents ask for.
     */
    public interface ICommandCallback {
        /**
         * @return the command to run for what the agent asked; null when it is not one of the plug-in's commands
         */
        ICommand getCommand(String command, HostUpdaterJob job) throws Exception;
    }

    private static final ThingsByNamespace<ICommandCallback> commandCallbacks = new ThingsByNamespace<ICommandCallback>();

    public static void registerCommandCallback(Namespace namespace, ICommandCallback callback) {
        commandCallbacks.addTo(namespace, callback);
    }

    public static void deregisterAllCommandCallbacks(Namespace namespace) {
        commandCallbacks.removeAllFrom(namespace);
    }

    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        CommandProtocolSession session = job.getSession();
        List<String> requested = new ArrayList<String>(session.getRequestedCommands());
        for (String command : requested) {
            if (!session.getRequestedCommands().contains(command)) {
                continue;
            }
            if (Commands.GET_EVENTS.equals(command)) {
                new HostUpdaterCommandGetStatusEvents().execute(job);
            } else if (Commands.SET_SECURITY_CONFIGURATION.equals(command)) {
                new HostUpdaterCommandUpdateSecurityConfiguration().execute(job);
            } else if (Commands.GET_AGENT_STATUS.equals(command)) {
                session.refreshAgentStatus();
            } else {
                ICommand issued = null;
                for (ICommandCallback callback : commandCallbacks.getAll()) {
                    issued = callback.getCommand(command, job);
                    if (issued != null) {
                        issued.execute();
                        break;
                    }
                }
                if (issued == null) {
                    log.info("The agent of " + job.getHostname() + " asked for unknown command " + command);
                }
            }
            session.removeRequestedCommand(command);
        }
    }
}
