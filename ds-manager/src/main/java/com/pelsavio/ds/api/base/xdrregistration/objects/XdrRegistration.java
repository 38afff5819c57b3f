/*
 * Carries one XDR registration as a JSON and Swagger model, wrapped under the root name
 * xdrRegistration. The id and status are marked read-only, so Jackson writes them in responses but
 * ignores them when reading a request body. The registration token is read and written both ways.
 * Each field has a plain setter and a with-variant that sets the same field and returns this, so
 * calls can be chained.
 */
package com.pelsavio.ds.api.base.xdrregistration.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "{\"description\":\"XDR registration details.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:CONTROLLED_BY_FEATURE_FLAG\"]}")
@JsonRootName("xdrRegistration")
public class XdrRegistration {

    /**
     * Each constant is read and written as the lower-case hyphenated string in its annotation
     * rather than its Java name, so CERT_EXPIRED appears in JSON as cert-expired.
     */
    public enum Status {
        @JsonProperty("registered")
        REGISTERED,
        @JsonProperty("pending")
        PENDING,
        @JsonProperty("failed")
        FAILED,
        @JsonProperty("none")
        NONE,
        @JsonProperty("cert-expired")
        CERT_EXPIRED,
        @JsonProperty("connector-not-found")
        CONNECTOR_NOT_FOUND;
    }

    /**
     * Serialized under the upper-case key ID rather than id.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the XDR registration.", example = "5", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long id;

    @ApiModelProperty(value = "XDR registration token.", example = "XDR registration token (only in requests)")
    private String registrationToken;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "XDR registration status.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Status status;

    public String getRegistrationToken() { return registrationToken; }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public XdrRegistration withRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
        return this;
    }

    public Status getStatus() { return status; }

    public void setStatus(Status status) { this.status = status; }

    public XdrRegistration withStatus(Status status) {
        this.status = status;
        return this;
    }

    public Long getId() { return id; }

    public void setId(Long id){ this.id = id; }

    /**
     * Lets a caller build a value in one expression, for example new
     * XdrRegistration().withId(5L).withStatus(Status.PENDING).
     */
    public XdrRegistration withId(Long id) {
        this.id = id;
        return this;
    }
}
