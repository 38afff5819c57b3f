package com.pelsavio.ds.comms;

/**
 * Constants only; the private constructor prevents instances.
 */
public final class AgentHttpHeaders {

    private AgentHttpHeaders() {
        // private constructor
    }

    /**
     * The HTTP header used for the agent platform
     */
    public static final String HTTP_HEADER_PLATFORM = "Platform";
}
