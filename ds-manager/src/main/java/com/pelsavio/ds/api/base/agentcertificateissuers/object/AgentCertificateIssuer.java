/*
 * Holds an agent certificate issuer as two Base64 strings, the certificate and its encrypted
 * private key, for Jackson and Swagger. The plain setters follow bean form, and the with* setters
 * store the value and return this so calls can be chained.
 */
package com.pelsavio.ds.api.base.agentcertificateissuers.object;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The Swagger description is itself a JSON object string, built by concatenation, holding the text
 * plus a dsmswaggerDocumentTypes list.
 */
@ApiModel(description = "{\"description\":\"A certificate that agent certificates may be issued by, with its private key when the manager holds it\","
        + "\"dsmswaggerDocumentTypes\":[\"" + "DSM_SWAGGER_DOC_TYPE:MICROSERVICE" + "\"]}")
@JsonRootName("agentcertificateissuer")
public class AgentCertificateIssuer {

    @ApiModelProperty(value = "The certificate, DER encoded in Base64.")
    private String certificate;

    /**
     * Null is a normal value here, as the documented bootstrap case shows, and nothing in this
     * class checks either field's format.
     */
    @ApiModelProperty(value = "The private key of the certificate, encrypted with the shared secret and encoded in Base64. Absent for bootstrap certificates.")
    private String privateKey;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public AgentCertificateIssuer withCertificate(String certificate) {
        this.certificate = certificate;
        return this;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public AgentCertificateIssuer withPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }
}
