/*
 * Immutable request that carries what is needed to verify an agent's identity: correlation ID,
 * agent ID, tenant secret, host info, socket address and activation parameters. Callers fill the
 * nested Builder, whose setters reject null arguments and whose build() requires every field
 * except the tenant secret. The private constructor does not keep the TLS identity itself. Instead
 * it derives the agent GUID and the bootstrap flag from it, and it wraps the IP address in an
 * AgentSocketInfo.
 */
package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.Map;

public class VerifyAgentIdentityRequest {
    private final String correlationID;
    private final String agentID;
    private final String agentGUID;
    private final String tenantSecret;
    private final String hostInfo;
    /**
     * True when the identity seen in TLS has no agent GUID.
     */
    private final boolean isBootstrapAgent;
    private final AgentSocketInfo agentSocketInfo;
    private final Map<String, String> activationParameters;

    public static class Builder {
        private String correlationID;
        /**
         * Used only during construction, to derive the GUID and the bootstrap flag.
         */
        private AgentIdentity identityInTLS;
        private String agentID;
        private String tenantSecret;
        private String hostInfo;
        private InetAddress agentIPAddress;
        private Map<String, String> activationParameters;

        public VerifyAgentIdentityRequest.Builder setCorrelationID(String correlationID) {
            Preconditions.checkArgument(correlationID != null);
            this.correlationID = correlationID;
            return this;
        }

        public VerifyAgentIdentityRequest.Builder setIdentityInTls(AgentIdentity identityInTLS) {
            Preconditions.checkArgument(identityInTLS != null);
            this.identityInTLS = identityInTLS;
            return this;
        }

        public VerifyAgentIdentityRequest.Builder setAgentID(String agentID) {
            Preconditions.checkArgument(agentID != null);
            this.agentID = agentID;
            return this;
        }

        /**
         * This setter rejects null, but if it is never called the built request holds a null
         * secret.
         */
        public VerifyAgentIdentityRequest.Builder setTenantSecret(String tenantSecret) {
            Preconditions.checkArgument(tenantSecret != null);
            this.tenantSecret = tenantSecret;
            return this;
        }

        public VerifyAgentIdentityRequest.Builder setHostInfo(String hostInfo) {
            Preconditions.checkArgument(hostInfo != null);
            this.hostInfo = hostInfo;
            return this;
        }

        public VerifyAgentIdentityRequest.Builder setAgentIPAddress(InetAddress agentIPAddress) {
            Preconditions.checkArgument(agentIPAddress != null);
            this.agentIPAddress = agentIPAddress;
            return this;
        }

        /**
         * The map is stored as passed and later returned by getActivationParameters, so the
         * request shares it with the caller.
         */
        public VerifyAgentIdentityRequest.Builder setActivationParameters(Map<String, String> activationParameters) {
            Preconditions.checkArgument(activationParameters != null);
            this.activationParameters = activationParameters;
            return this;
        }

        /**
         * The null checks are repeated here because a setter may never have been called. The first
         * unset field, checked in the order correlation ID, identity, agent ID, host info, IP
         * address, parameters, throws IllegalArgumentException.
         */
        public VerifyAgentIdentityRequest build() {
            Preconditions.checkArgument(this.correlationID != null);
            Preconditions.checkArgument(this.identityInTLS != null);
            Preconditions.checkArgument(this.agentID != null);
            Preconditions.checkArgument(this.hostInfo != null);
            Preconditions.checkArgument(this.agentIPAddress != null);
            Preconditions.checkArgument(this.activationParameters != null);
            return new VerifyAgentIdentityRequest(this.correlationID, this.identityInTLS, this.agentID,
                    this.tenantSecret, this.hostInfo, this.agentIPAddress, this.activationParameters);
        }
    }

    private VerifyAgentIdentityRequest(String correlationID, AgentIdentity identityInTLS, String agentID,
                                       String tenantSecret, String hostInfo, InetAddress agentIPAddress,
                                       Map<String, String> activationParameters) {
        this.correlationID = correlationID;
        this.agentID = agentID;
        // The GUID is stored in the form returned by getDSMFriendlyAgentGUID, while the bootstrap
        // test below uses getAgentGUID.
        this.agentGUID = identityInTLS.getDSMFriendlyAgentGUID();
        this.tenantSecret = tenantSecret;
        this.hostInfo = hostInfo;
        this.isBootstrapAgent = (identityInTLS.getAgentGUID() == null);
        // The raw address is not stored; getAgentSocketInfo returns this wrapper.
        this.agentSocketInfo = new AgentSocketInfo(agentIPAddress);
        this.activationParameters = activationParameters;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public String getAgentID() {
        return agentID;
    }

    public String getAgentGUID() {
        return agentGUID;
    }

    public String getTenantSecret() {
        return tenantSecret;
    }

    public String getHostInfo() {
        return hostInfo;
    }

    public boolean isBootstrapAgent() {
        return isBootstrapAgent;
    }

    public AgentSocketInfo getAgentSocketInfo() {
        return agentSocketInfo;
    }

    public Map<String, String> getActivationParameters() {
        return activationParameters;
    }
}
