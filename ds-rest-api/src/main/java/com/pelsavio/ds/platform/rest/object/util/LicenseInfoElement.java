/*
 * Describes one license entry as the JAXB root "licenseInfoElement". It holds text and
 * numeric-identifier forms for module, type and status, plus an activation code and two long
 * dates. The fields are package-private, so JAXB binds the public getter/setter pairs instead.
 */
package com.pelsavio.ds.platform.rest.object.util;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licenseInfoElement")
public class LicenseInfoElement {
	String moduleCodeName;
	String activationCode;
	String licenseType;
	String licenseStatus;
	
	/**
	 * Nullable Integers, unlike the primitive long dates below, so a missing identifier stays
	 * null.
	 */
	Integer moduleCodeNameIdentifier;
	Integer licenseTypeIdentifier;
	Integer licenseStatusIdentifier;
	/**
	 * Primitive long: when unset it is 0, and it is always marshalled even though its getter is
	 * marked optional.
	 */
	long expireDate;
	long graceDate;
	
	public String getModuleCodeName() {
		return moduleCodeName;
	}
	/**
	 * Stores the argument in moduleCodeName.
	 */
	public void setModuleCodeName(String moduleName) {
		this.moduleCodeName = moduleName;
	}
	
	/**
	 * required=false only marks the element optional in a generated schema; a null value is simply
	 * left out when marshalling.
	 */
	@XmlElement(required = false)
	public String getActivationCode() {
		return activationCode;
	}
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
	
	@XmlElement(required = false)
	public String getLicenseType() {
		return licenseType;
	}
	/**
	 * Writes licenseType; licenseStatus has its own setter further down.
	 */
	public void setLicenseType(String status) {
		this.licenseType = status;
	}
	
	@XmlElement(required = false)
	public long getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(long expiredDate) {
		this.expireDate = expiredDate;
	}
	public String getLicenseStatus() {
		return licenseStatus;
	}
	public void setLicenseStatus(String status) {
		this.licenseStatus = status;
	}
	
	@XmlElement(required = false)
	public long getGraceDate() {
		return graceDate;
	}
	public void setGraceDate(long graceDate) {
		this.graceDate = graceDate;
	}
	
	public Integer getModuleCodeNameIdentifier() {
		return moduleCodeNameIdentifier;
	}
	public void setModuleCodeNameIdentifier(Integer moduleCodeNameIdentifier) {
		this.moduleCodeNameIdentifier = moduleCodeNameIdentifier;
	}
	public Integer getLicenseTypeIdentifier() {
		return licenseTypeIdentifier;
	}
	public void setLicenseTypeIdentifier(Integer licenseTypeIdentifier) {
		this.licenseTypeIdentifier = licenseTypeIdentifier;
	}
	public Integer getLicenseStatusIdentifier() {
		return licenseStatusIdentifier;
	}
	public void setLicenseStatusIdentifier(Integer licenseStatusIdentifier) {
		this.licenseStatusIdentifier = licenseStatusIdentifier;
	}
}
