/*
 * Supplies the core's component of the security configuration. getProvider returns a new provider
 * on every call. That provider fills one AgentConfigurationSet with four integer attributes, each
 * looked up for the configuration host's ID and security profile ID, and returns it as the agent
 * configuration of a fresh SecurityConfigurationComponents. The remaining overrides report that
 * the core part has no incompatibilities and no hosts with an overriding configuration.
 */
package com.dranotix.manager.core.protocol.objects;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The core's part of the security configuration: the agent-wide settings every agent gets whatever modules
 * it runs (how often it sends a heartbeat, how many may be missed before it counts as offline, how far its
 * clock may drift, how often it flushes its logs), taken from the host's settings with its policy chain.
 */
public class CoreSCCPFactory implements ISCCPFactory {

    /**
     * A new instance each time, so no provider state is shared between host updates.
     */
    public AbstractSecurityConfigurationComponentProvider getProvider() {
        return new CoreSecurityConfigurationComponentProvider();
    }

    public static class CoreSecurityConfigurationComponentProvider extends AbstractSecurityConfigurationComponentProvider {

        @Override
        public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost, IHostUpdaterJob job,
                long startTime, TNSession session) throws SQLException, ProtocolException {
            SecurityConfigurationComponents components = new SecurityConfigurationComponents();
            Integer hostID = configurationHost.getHostID();
            // Both IDs come from the configuration host, so the settings follow that host and its
            // security profile.
            Integer securityProfileID = configurationHost.getSecurityProfileID();

            AgentConfigurationSet agentConfig = new AgentConfigurationSet();
            // Each attribute name is written as is into the agent configuration, with the
            // setting's value converted by getValueAsInt. The four lookups run one after another
            // in the same session.
            agentConfig.addAttribute("heartbeatPeriod",
                    Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.defaultHeartbeatPeriod, hostID, securityProfileID, session).getValueAsInt());
            agentConfig.addAttribute("maxMissedHeartbeats",
                    Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.maxMissedHeartbeats, hostID, securityProfileID, session).getValueAsInt());
            agentConfig.addAttribute("maxHostClockShift",
                    Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.maxHostClockShift, hostID, securityProfileID, session).getValueAsInt());
            agentConfig.addAttribute("logFlushInterval",
                    Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.agentLogFlushInterval, hostID, securityProfileID, session).getValueAsInt());
            // Only the agent configuration part is set; the other parts of the returned components
            // stay as SecurityConfigurationComponents creates them.
            components.setAgentConfigComponents(agentConfig);
            return components;
        }

        @Override
        public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost) {
            // the core's settings cannot be incompatible with an agent
        }

        @Override
        public List<Object> getIncompatibleDueToAgentVersionList() {
            // A fresh mutable list each time, so a caller that adds to it affects no other call.
            return new ArrayList<Object>();
        }

        @Override
        public List<Object> getIncompatibleDueToManagerVersionList() {
            return new ArrayList<Object>();
        }

        /**
         * Appends nothing, since both incompatibility lists are always empty.
         */
        @Override
        public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder builder) {
        }

        @Override
        public List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session) {
            // Collections.emptyList is immutable, unlike the lists returned above, so callers must
            // not add to it.
            return Collections.emptyList();
        }
    }
}
