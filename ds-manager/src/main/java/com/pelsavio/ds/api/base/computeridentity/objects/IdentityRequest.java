/*
 * Holds the JSON body of an identity request as a mutable bean with a no-argument constructor and
 * setters for JSON binding. The API rejects the request unless agentID, correlationID and hostInfo
 * are non-empty and agentSocketInfo, isBootstrapAgent and activationParameters are non-null. The
 * API passes tenantSecret and agentGUID on to the host lookup without checking them.
 */
package com.pelsavio.ds.api.base.computeridentity.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@JsonRootName("identityRequest")
@ApiModel(description = "{\"description\":\"Information used to uniquely identify an agent.\"," + //
        "\"dsmswaggerDocumentTypes\":[" + "\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"" + //
        "]}")
public class IdentityRequest {

    @ApiModelProperty(value = "A secret required if the agent is attempting to activate.")
    private String tenantSecret;

    @ApiModelProperty(value = "A temporary agent identifier which can be used to communicate to the agent via the dsm-comms service.")
    private String agentID;

    @ApiModelProperty(value = "A UUID generated for the agent upon initial activation, used to try and find a matching host.")
    private String agentGUID;

    /**
     * The API parses this as newline-separated name:value lines and rejects text that yields no
     * pair. A hostname entry here can become the hostname override.
     */
    @ApiModelProperty(value = "A set of metadata from the host computer collected by the agent in JSON format.")
    private String hostInfo;

    /**
     * The API also puts this value in the logging MDC under CCID for the rest of the call.
     */
    @ApiModelProperty(value = "Used for correlating logs to a specific request when troubleshooting.")
    private String correlationID;

    /**
     * This is a Boolean rather than a boolean so that a missing value stays null, and the API
     * treats null as a bad request.
     */
    @ApiModelProperty(value = "Flag indicating if this is a bootstrap agent.")
    private Boolean isBootstrapAgent;

    @ApiModelProperty(value = "Object containing information about the agent's socket.")
    private AgentSocketInfo agentSocketInfo;

    /**
     * Keys starting with x-dsa-userdata-, in any case, lose that prefix before use. A resulting
     * key of exactly hostname can override the agent's hostname when the system setting allows it.
     */
    @ApiModelProperty(value = "Any headers that were supplied along with an agent-initiated activation request, used to set additional options.")
    private Map<String, String> activationParameters;

    public String getTenantSecret() {
        return tenantSecret;
    }

    public void setTenantSecret(String tenantSecret) {
        this.tenantSecret = tenantSecret;
    }

    public String getAgentID() {
        return agentID;
    }

    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    public String getAgentGUID() {
        return agentGUID;
    }

    public void setAgentGUID(String agentGUID) {
        this.agentGUID = agentGUID;
    }

    public String getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(String hostInfo) {
        this.hostInfo = hostInfo;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public Boolean getIsBootstrapAgent() {
        return isBootstrapAgent;
    }

    public void setIsBootstrapAgent(Boolean isBootstrapAgent) {
        this.isBootstrapAgent = isBootstrapAgent;
    }

    public AgentSocketInfo getAgentSocketInfo() {
        return agentSocketInfo;
    }

    public void setAgentSocketInfo(AgentSocketInfo agentSocketInfo) {
        this.agentSocketInfo = agentSocketInfo;
    }

    public Map<String, String> getActivationParameters() {
        return activationParameters;
    }

    public void setActivationParameters(Map<String, String> activationParameters) {
        this.activationParameters = activationParameters;
    }

    /**
     * tenantSecret is not among the appended fields, so it stays out of the debug log line the API
     * builds from this string.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IdentityRequest [agentID=");
        builder.append(agentID);
        builder.append(", agentGUID=");
        builder.append(agentGUID);
        builder.append(", hostInfo=");
        builder.append(hostInfo);
        builder.append(", correlationID=");
        builder.append(correlationID);
        builder.append(", isBootstrapAgent=");
        builder.append(isBootstrapAgent);
        builder.append(", agentSocketInfo=");
        builder.append(agentSocketInfo);
        builder.append(", activationParameters=");
        builder.append(activationParameters);
        builder.append("]");
        return builder.toString();
    }
}
