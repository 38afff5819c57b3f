package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A certificate object that contains the thumbprint of the certificate as well as the actual certificate data.
 */
public class InventoryCertificate {

    /**
     * Both fields are read and written by Jackson under their field names, so renaming either
     * field changes the serialized form.
     */
    @JsonProperty
    private String thumbprintSha1;

    @JsonProperty
    private String certificate;

    public String getThumbprintSha1() {
        return thumbprintSha1;
    }

    public void setThumbprintSha1(String thumbprintSha1) {
        this.thumbprintSha1 = thumbprintSha1;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
