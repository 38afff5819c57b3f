package com.pelsavio.ds.platform.objects.hosts;

import com.dranotix.commoncore.general.AgentVersion;

/**
 * A computer, as the modules see it.
 */
public interface IHost extends IHostInformation {

    /**
     * @return the ID of the host's policy, or null
     */
    Integer getSecurityProfileID();

    /**
     * @return the agent version the host reported, "" when it reported none
     */
    String getAgentReportedVersion();

    /**
     * @return the platform the agent reported
     */
    String getAgentReportedHostType();

    /** Whether the host is a virtual appliance that protects virtual machines. */
    boolean isDSVA();

    /** Whether the host's agent is a modular (plug-in based) agent. */
    boolean isLegoAgent();

    boolean isRelayServer();

    /**
     * Whether the host's agent reported at least this version. The default compares with
     * {@link #getAgentReportedVersion()}; a host without a reported version is not at least any
     * version.
     */
    default boolean agentVersionAtLeast(AgentVersion version) {
        String reported = getAgentReportedVersion();
        if (reported == null || reported.trim().isEmpty()) {
            return false;
        }
        return new AgentVersion(reported).compareTo(version) >= 0;
    }
}
