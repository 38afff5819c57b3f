/*
 * Holds a license's state for XML binding under the root element LicenseInfo: whether it is
 * licensed, a status, a type, an activation code and two Long dates. Each value has a getter and
 * setter, and licensed also has a chaining withLicensed that returns this. Only licensed is marked
 * required. The type, activation code and dates are marked optional, and status carries no
 * annotation.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LicenseInfo")
public class LicenseInfo {

	private Boolean licensed;
	private String licenseStatus;
	private String licenseType;
	private String activationCode;
	private Long expiryDate;
	private Long graceDate;

	public LicenseInfo withLicensed(Boolean isLicensed) {
		this.licensed = isLicensed;
		return this;
	}

	/**
	 * Names the element licensed and marks it required. The field is a Boolean, so it can still
	 * hold null when never set.
	 */
	@XmlElement(name="licensed", required = true)
	public Boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(Boolean isLicensed) {
		this.licensed = isLicensed;
	}

	public String getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	@XmlElement(required = false)
    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @XmlElement(required = false)
    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

	/**
	 * Kept as a Long with no conversion in this class, and null when unset, as is graceDate.
	 */
	@XmlElement(required = false)
	public Long getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Long expiryDate) {
		this.expiryDate = expiryDate;
	}

	@XmlElement(required = false)
	public Long getGraceDate() {
		return graceDate;
	}

	public void setGraceDate(Long graceDate) {
		this.graceDate = graceDate;
	}

}
