package com.pelsavio.ds.platform.objects.hosts;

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
}
