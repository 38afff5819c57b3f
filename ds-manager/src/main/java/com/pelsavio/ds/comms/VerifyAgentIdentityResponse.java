/*
 * Pairs a verified agent identity with an agent ID; the identity is either passed in directly or
 * built from a certificate chain.
 */
package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class VerifyAgentIdentityResponse {
    private final AgentIdentity verifiedAgentIdentity;
    private final String agentID;

    public VerifyAgentIdentityResponse(AgentIdentity verifiedAgentIdentity, String agentID) {
        Preconditions.checkArgument(verifiedAgentIdentity != null);
        Preconditions.checkArgument(agentID != null);
        this.verifiedAgentIdentity = verifiedAgentIdentity;
        this.agentID = agentID;
    }

    public VerifyAgentIdentityResponse(X509Certificate[] certificateChain, String agentID) throws CertificateEncodingException {
        // The agent ID is checked before the chain, so when both are invalid the error concerns
        // the ID. The chain must be non-empty, and building the AgentIdentity may throw
        // CertificateEncodingException.
        Preconditions.checkArgument(agentID != null);
        Preconditions.checkArgument(certificateChain != null && certificateChain.length > 0);
        this.verifiedAgentIdentity = new AgentIdentity(certificateChain);
        this.agentID = agentID;
    }

    public AgentIdentity getVerifiedAgentIdentity() {
        return verifiedAgentIdentity;
    }

    public String getAgentID() {
        return agentID;
    }
}
