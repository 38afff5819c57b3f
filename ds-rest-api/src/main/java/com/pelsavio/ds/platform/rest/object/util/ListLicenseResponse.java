/*
 * Wraps a list of LicenseInfoElement as the JAXB root "ListLicenseResponse". The list is held by
 * reference and exposed through one annotated getter.
 */
package com.pelsavio.ds.platform.rest.object.util;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "ListLicenseResponse")
public class ListLicenseResponse {

	/**
	 * Marked transient so JAXB binds the list only through the annotated getter, not a second time
	 * through the field.
	 */
	@XmlTransient
	private List<LicenseInfoElement> licenseInfoElements;
	
	public ListLicenseResponse() {
	}
	
	/**
	 * Goes through the setter, so the caller's list is stored as is.
	 */
	public ListLicenseResponse(List<LicenseInfoElement> licenseDetails) {
		setLicenseInfoElements(licenseDetails);
	}

	/**
	 * required=true affects only the generated schema; a null list is not rejected here.
	 */
	@XmlElement(required = true)
	public List<LicenseInfoElement> getLicenseInfoElements() {
		return licenseInfoElements;
	}

	public void setLicenseInfoElements(
			List<LicenseInfoElement> licenseInfoElements) {
		this.licenseInfoElements = licenseInfoElements;
	}
}
