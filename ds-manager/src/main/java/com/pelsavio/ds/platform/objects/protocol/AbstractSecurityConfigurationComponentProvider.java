package com.pelsavio.ds.platform.objects.protocol;

import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Provides a module's parts of the security configuration of a host, and reports the module's
 * objects that the agent cannot use. A provider is made for one update of one host: the parts are
 * asked for first, then the errors found on the way are recorded in the job.
 */
public abstract class AbstractSecurityConfigurationComponentProvider {

    /**
     * @param configurationHost the host whose settings apply
     * @param stateHost the host whose state (agent version, capabilities) applies
     * @param startTime when the update started
     */
    public abstract SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost,
                    IHostUpdaterJob job, long startTime, TNSession session) throws SQLException, ProtocolException;

    /**
     * Records in the job the active host errors the configuration raised or resolved.
     */
    public abstract void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost);

    /**
     * @return the objects left out because the agent is too old for them
     */
    public abstract List<Object> getIncompatibleDueToAgentVersionList();

    /**
     * @return the objects left out because the manager is too old for them
     */
    public abstract List<Object> getIncompatibleDueToManagerVersionList();

    /**
     * Adds the names of the objects to the description of what was left out; by default nothing.
     */
    public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder builder) {
    }

    /**
     * @return those of the hosts whose configuration of the module is overridden on the host
     */
    public abstract List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session)
            throws SQLException;
}
