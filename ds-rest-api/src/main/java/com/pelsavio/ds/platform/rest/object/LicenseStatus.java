/*
 * Wraps one nullable Boolean saying whether something is licensed. Its fluent setter is named
 * withLicenseStatus, not withLicensed, and returns this object so calls chain.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LicenseStatus")
public class LicenseStatus {

    private Boolean licensed;

    @XmlElement(name = "licensed", required = true)
    public Boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(Boolean licensed) {
        this.licensed = licensed;
    }

    public LicenseStatus withLicenseStatus(Boolean licensed) {
        this.licensed = licensed;
        return this;
    }
}
