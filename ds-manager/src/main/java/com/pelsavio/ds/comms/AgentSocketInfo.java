/*
 * Immutable holder of the IP address an agent connected from.
 */
package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;

import java.net.InetAddress;

/**
 * Model class for agent socket information
 */
public class AgentSocketInfo {
    private final InetAddress agentIPAddress;

    public AgentSocketInfo(InetAddress agentIPAddress) {
        // A null address fails here with IllegalArgumentException, so getAgentIPAddress never
        // returns null.
        Preconditions.checkArgument(agentIPAddress != null);
        this.agentIPAddress = agentIPAddress;
    }

    public InetAddress getAgentIPAddress() {
        return this.agentIPAddress;
    }
}
