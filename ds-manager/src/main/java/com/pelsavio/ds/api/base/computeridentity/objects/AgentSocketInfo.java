/*
 * Carries the agent connection's InetAddress as a Jackson and Swagger model. The identity API
 * takes both the fallback hostname and the IP address string from this address.
 */
package com.pelsavio.ds.api.base.computeridentity.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.InetAddress;

@JsonRootName("agentSocketInfo")
@ApiModel(description = "{\"description\":\"Information used to uniquely identify an agent socket.\"," + //
	"\"dsmswaggerDocumentTypes\":["
	+ "\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"" + //
	"]}")
public class AgentSocketInfo {
    @ApiModelProperty(value = "InetAddress used to access hostname and host address")
    private InetAddress agentIPAddress;

    public AgentSocketInfo() {
    }

    public AgentSocketInfo(InetAddress agentIPAddress) {
        this.agentIPAddress = agentIPAddress;
    }

    public InetAddress getAgentIPAddress() {
        return agentIPAddress;
    }

    public void setAgentIPAddress(InetAddress agentIPAddress) {
        this.agentIPAddress = agentIPAddress;
    }

    @Override
    public String toString() {
        // This string appears inside IdentityRequest.toString, which the identity API writes to
        // the debug log.
        return "AgentSocketInfo [agentIPAddress=" + agentIPAddress + "]";
    }
}
