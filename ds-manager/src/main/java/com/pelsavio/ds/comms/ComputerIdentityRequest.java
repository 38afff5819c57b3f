/*
 * Holds what an agent reports about itself; it is built in a single constructor call and read only
 * through getters, since every field is final. A null map is replaced by an empty one, and a null
 * bootstrap flag reads as false. Because of this, readers such as
 * ComputerIdentityRouter.getCandidateNames can call getHostInfo().get(...) without null checks.
 */
package com.pelsavio.ds.comms;

import java.util.Collections;
import java.util.Map;

/**
 * What an agent tells about itself when it asks which computer it is: its secrets and IDs, the
 * name and address it connects from, the "name:value" host information it collected (names
 * lowercased) and the user headers of its activation request.
 */
public class ComputerIdentityRequest {
    private final String tenantSecret;
    private final String agentGUID;
    private final String agentID;
    private final String correlationID;
    /**
     * Boxed so that callers may pass null. isBootstrapAgent() treats null the same as FALSE.
     */
    private final Boolean isBootstrapAgent;
    private final String hostname;
    private final String ipAddress;
    private final Map<String, String> hostInfo;
    private final Map<String, String> userHeaders;

    public ComputerIdentityRequest(String tenantSecret, String agentGUID, String agentID, String correlationID, Boolean isBootstrapAgent,
            String hostname, String ipAddress, Map<String, String> hostInfo, Map<String, String> userHeaders) {
        this.tenantSecret = tenantSecret;
        this.agentGUID = agentGUID;
        this.agentID = agentID;
        this.correlationID = correlationID;
        this.isBootstrapAgent = isBootstrapAgent;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        // The caller's map is kept as given, not copied, so later changes to it show here. Only a
        // null map is replaced, by the empty unmodifiable map of Collections.
        this.hostInfo = hostInfo != null ? hostInfo : Collections.<String, String>emptyMap();
        this.userHeaders = userHeaders != null ? userHeaders : Collections.<String, String>emptyMap();
    }

    public String getTenantSecret() {
        return tenantSecret;
    }

    public String getAgentGUID() {
        return agentGUID;
    }

    public String getAgentID() {
        return agentID;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public boolean isBootstrapAgent() {
        return Boolean.TRUE.equals(isBootstrapAgent);
    }

    public String getHostname() {
        return hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Map<String, String> getHostInfo() {
        return hostInfo;
    }

    public Map<String, String> getUserHeaders() {
        return userHeaders;
    }

    @Override
    public String toString() {
        // Leaves out tenantSecret and both maps, so the secret is not included in the debug and
        // warn lines where ComputerIdentityRouter prints the request.
        return "ComputerIdentityRequest [agentGUID=" + agentGUID + ", agentID=" + agentID + ", correlationID=" + correlationID
                + ", isBootstrapAgent=" + isBootstrapAgent + ", hostname=" + hostname + ", ipAddress=" + ipAddress + "]";
    }
}
