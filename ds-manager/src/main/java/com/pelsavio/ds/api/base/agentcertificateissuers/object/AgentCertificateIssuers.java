/*
 * Wraps a list of AgentCertificateIssuer entries as the JSON response body for the agent
 * certificate issuers endpoint.
 */
package com.pelsavio.ds.api.base.agentcertificateissuers.object;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * An array list of {@link AgentCertificateIssuer}
 */
@ApiModel(description = "{\"description\":\"List of DSMCredential objects\","
        + "\"dsmswaggerDocumentTypes\":[\"" + "DSM_SWAGGER_DOC_TYPE:MICROSERVICE" + "\"]}")
public class AgentCertificateIssuers extends APIArrayList<AgentCertificateIssuer> {
    /**
     * Returns the inherited objectList itself, not a copy, and names it agentcertificateissuers in
     * the JSON.
     */
    @JsonProperty("agentcertificateissuers")
    public List<AgentCertificateIssuer> list()  {
        return objectList;
    }
}
