package com.pelsavio.ds.comms;

/**
 * A validation failure is reported as AgentIdentityValidationException rather than as a response
 * value.
 */
public interface IAgentIdentityService {

    /**
     * verifyIdentity checks that an AgentIdentity is valid
     *
     * @param verifyAgentIdentityRequest
     * @throws AgentIdentityValidationException
     */
    VerifyAgentIdentityResponse verifyIdentity(VerifyAgentIdentityRequest verifyAgentIdentityRequest, String agenttype) throws AgentIdentityValidationException;
}
