/*
 * Builds the update body by chaining: each with method sets one of the three fields and returns
 * the same object, so several calls can follow one another.
 */
package com.pelsavio.ds.xdr.provision.model;

import java.io.Serializable;

/**
 * Body of the request that updates a registered device's version, license (AC) and, on request,
 * its client certificate.
 */
public class UpdateRequestObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceVersion;
    /**
     * A Boolean rather than a boolean, so besides true and false it stays null until
     * withCertRequested is called, and getCertRequested can then return null.
     */
    private Boolean certRequested;
    private String ac;

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public UpdateRequestObject withDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        return this;
    }

    public Boolean getCertRequested() {
        return certRequested;
    }

    public UpdateRequestObject withCertRequested(Boolean certRequested) {
        this.certRequested = certRequested;
        return this;
    }

    public String getAc() {
        return ac;
    }

    public UpdateRequestObject withAc(String ac) {
        this.ac = ac;
        return this;
    }
}
