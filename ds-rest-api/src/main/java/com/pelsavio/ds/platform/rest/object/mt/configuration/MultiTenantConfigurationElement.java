/*
 * JAXB root element "multiTenantConfiguration" holding three string settings, bound through the
 * public getter and setter pairs because the fields are private.
 */
package com.pelsavio.ds.platform.rest.object.mt.configuration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiTenantConfiguration")
public class MultiTenantConfigurationElement {

	/**
	 * All three values are plain strings with no parsing or checks here, and a null value is left
	 * out of the XML.
	 */
	private String activationCode;
	private String configurationType;
	private String licenseModeType;

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getConfigurationType() {
		return configurationType;
	}

	public void setConfigurationType(String configurationType) {
		this.configurationType = configurationType;
	}

	public String getLicenseModeType() {
		return licenseModeType;
	}

	public void setLicenseModeType(String licenseModeType) {
		this.licenseModeType = licenseModeType;
	}

}
