/*
 * Immutable settings for IoT registration: the Lambda client, the registrar function ARN, the DSM
 * GUID and the agent hub poll wait time. Instances come only from the nested Builder, whose build
 * checks that the first three are set and replaces any wait time below 10000 ms with the default.
 * AgentIoTUtilities reads the client, ARN and GUID when it invokes the registrar.
 */
package com.pelsavio.ds.comms.iot;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.lambda.LambdaClient;

/**
 * IoT configuration for enabling/registering a host
 *
 */
public class IoTConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(IoTConfiguration.class);

    /**
     * 150 seconds, which is used both as the builder's starting value and as the replacement for
     * values that are too small.
     */
    public static final int DEFAULT_AGENT_HUB_POLL_WAIT_TIME_MS = 150 * 1000;

    private final LambdaClient lambdaClient;
    private final String registerFunctionArn;
    private final String dsmGuid;
    private final int agentHubPollWaitTimeMs;

    /**
     * Setters may be called in any order; only setLambdaClient validates immediately, and the
     * other required fields are checked in build.
     */
    public static class Builder {

        private LambdaClient lambdaClient;
        private String registerFunctionArn;
        private String dsmGuid;
        private int agentHubPollWaitTimeMs = DEFAULT_AGENT_HUB_POLL_WAIT_TIME_MS;

        public Builder setLambdaClient(LambdaClient lambdaClient) {
            // Rejects null eagerly with IllegalArgumentException, unlike the other setters.
            Preconditions.checkArgument(lambdaClient != null);
            this.lambdaClient = lambdaClient;
            return this;
        }

        public Builder setRegisterFunctionArn(String registerFunctionArn) {
            this.registerFunctionArn = registerFunctionArn;
            return this;
        }

        public Builder setDsmGuid(String dsmGuid) {
            this.dsmGuid = dsmGuid;
            return this;
        }

        public Builder setAgentHubPollWaitTimeMs(int agentHubPollWaitTimeMs) {
            this.agentHubPollWaitTimeMs = agentHubPollWaitTimeMs;
            return this;
        }

        public IoTConfiguration build() {
            Preconditions.checkArgument(this.lambdaClient != null);
            Preconditions.checkArgument(this.registerFunctionArn != null);
            Preconditions.checkArgument(this.dsmGuid != null);
            // For example, 5000 or any negative value is reset to 150000, not raised to 10000,
            // while exactly 10000 is kept.
            if (this.agentHubPollWaitTimeMs < 10000) {
                logger.warn("agentHubPollWaitTimeMs {} < 10000; resetting it to {}",
                        this.agentHubPollWaitTimeMs, IoTConfiguration.DEFAULT_AGENT_HUB_POLL_WAIT_TIME_MS);
                // This writes back into the builder, so later builds from it also use the default.
                this.agentHubPollWaitTimeMs = IoTConfiguration.DEFAULT_AGENT_HUB_POLL_WAIT_TIME_MS;
            }
            return new IoTConfiguration(lambdaClient, registerFunctionArn, dsmGuid,
                    agentHubPollWaitTimeMs);
        }
    }

    /**
     * Private so that the builder's checks cannot be bypassed.
     */
    private IoTConfiguration(LambdaClient lambdaClient, String registerFunctionArn, String dsmGuid,
            int agentHubPollWaitTimeMs) {
        this.lambdaClient = lambdaClient;
        this.registerFunctionArn = registerFunctionArn;
        this.dsmGuid = dsmGuid;
        this.agentHubPollWaitTimeMs = agentHubPollWaitTimeMs;
    }

    public LambdaClient getLambdaClient() {
        return lambdaClient;
    }

    public String getRegisterFunctionArn() {
        return registerFunctionArn;
    }

    public String getDsmGuid() {
        return dsmGuid;
    }

    public int getAgentHubPollWaitTimeMs() {
        return agentHubPollWaitTimeMs;
    }
}
