/*
 * Extends a microservice API key with the URN of its role and its tenant ID, both output-only in
 * JSON, and serializes under its own root name. Its only constructor copies every field of a base
 * key, after which roleURN and tenantID stay null until set through the setters or with-methods.
 */
package com.pelsavio.ds.api.base.microserviceapikey.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("microserviceAPIKeyCurrent")
@ApiModel(description = "{\"description\":\"Details of a microservice API key. Use microservice API keys to authenticate requests with "
        + "Deep Security Manager via the microservice port.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
public class MicroserviceAPIKeyCurrent extends MicroserviceAPIKey {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Uniform resource name of the role assigned to the MicroserviceAPIKey."
            , accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String roleURN;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Tenant ID of the MicroserviceAPIKey."
            , accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer tenantID;

    public MicroserviceAPIKeyCurrent(MicroserviceAPIKey microserviceAPIKey) {
        super(microserviceAPIKey);
    }

    public String getRoleURN() {
        return roleURN;
    }

    public void setRoleURN(String roleURN) {
        this.roleURN = roleURN;
    }

    /**
     * Returns the subclass type so a chain keeps access to these methods; the inherited
     * with-methods return MicroserviceAPIKey, so call these first in a chain.
     */
    public MicroserviceAPIKeyCurrent withRoleURN(String roleURN) {
        this.roleURN = roleURN;
        return this;
    }

    public Integer getTenantID() {
        return tenantID;
    }

    public void setTenantID(Integer tenantID) {
        this.tenantID = tenantID;
    }

    public MicroserviceAPIKeyCurrent withTenantID(Integer tenantID) {
        this.tenantID = tenantID;
        return this;
    }
}
