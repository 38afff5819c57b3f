package com.pelsavio.ds.comms.nio;

/**
 * Request paths of agent protocol commands, each with a leading slash. This is a constant holder
 * and cannot be instantiated.
 */
public final class AgentProtCmdUris {
    /**
     * URI for sending the DSM CA certificate.
     */
    public static final String CA_CERT = "/SetDSMCACert";

    /**
     * URI for setting the agent credentials.
     */
    public static final String SET_AGENT_CRED = "/SetAgentCredentials";

    /**
     * URI for getting the IoT payload.
     */
    public static final String GET_IOT = "/GetIoT";

    /**
     * URI for setting the IoT payload.
     */
    public static final String SET_IOT = "/SetIoT";

    /**
     * URI for setting the security profile.
     */
    public static final String SET_SECURITY_PROFILE = "/SetSecurityProfile";

    /**
     * This is the Agent protocol used to get configuration
     */
    public static final String GET_CONFIGURATION = "/GetConfiguration";

    private AgentProtCmdUris() {
        // no op
    }
}
