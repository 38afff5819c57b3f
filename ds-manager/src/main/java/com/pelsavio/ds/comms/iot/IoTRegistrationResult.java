/*
 * Immutable outcome of registering an agent or updating its IoT configuration. It pairs a success
 * flag with the failure cause, the agent identity and the configuration sent, and its constructor
 * rejects flag and cause pairs that contradict each other.
 */
package com.pelsavio.ds.comms.iot;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.iot.protocol.AgentIoTConfig;

public class IoTRegistrationResult {
    private final boolean isRegistered;
    private final Throwable registrationFailureCause;
    private final AgentIdentity agentIdentity;
    private final AgentIoTConfig agentIotConfig;

    public IoTRegistrationResult(boolean isRegistered, Throwable registrationFailureCause,
            AgentIdentity agentIdentity, AgentIoTConfig agentIotConfig) {
        // Success requires a null cause and a non-null config, while failure requires a cause and
        // allows the config to be null; the identity is never checked and may be null. Any other
        // combination throws IllegalArgumentException.
        Preconditions.checkArgument(
                ((isRegistered && registrationFailureCause == null && agentIotConfig != null)
                        || (!isRegistered && registrationFailureCause != null)));
        this.isRegistered = isRegistered;
        this.registrationFailureCause = registrationFailureCause;
        this.agentIdentity = agentIdentity;
        this.agentIotConfig = agentIotConfig;
    }

    public boolean isRegistered() {
        return this.isRegistered;
    }

    public Throwable getRegistrationFailureCause() {
        return this.registrationFailureCause;
    }

    public AgentIdentity getAgentIdentity() {
        return this.agentIdentity;
    }

    public AgentIoTConfig getAgentIotConfig() {
        return this.agentIotConfig;
    }

    @Override
    public String toString() {
        return "IoTRegistrationResult [isRegistered=" + isRegistered + ", registrationFailureCause="
                + registrationFailureCause + ", agentIdentity=" + agentIdentity + ", agentIotConfig="
                + agentIotConfig + "]";
    }
}
