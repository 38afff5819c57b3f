package com.pelsavio.ds.comms;

/**
 * Container for feature flag names used to control the availability / enablement of specific comms features.
 */
public final class FeatureFlags {

    /**
     * Feature flag name for AgentCommsFacade, given as the name of a VM argument.
     */
    public static final String AGENT_COMMS_FACADE_PROPERTY_NAME = "agentCommsFacade";
    
    // prevent instantiation
    private FeatureFlags() {       
    }
}
