/*
 * Request bound to the importPackageRequest XML root element, naming a package file by absolute
 * path together with a signed flag and the ID and title of its software.
 */
package com.pelsavio.ds.platform.rest.internalobject.software;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "importPackageRequest")
public class ImportPackageRequest extends WebServiceRequest {
    
	private String absoluteFilePath;
	/**
	 * The isSigned/setSigned accessor pair gives the bean property the name signed, so JAXB writes
	 * it as a signed element.
	 */
	private boolean isSigned;
	/**
	 * Primitive, so an omitted softwareId reads as 0.
	 */
	private int softwareId;
	private String softwareTitle;

	public String getAbsoluteFilePath() {
		return absoluteFilePath;
	}
	public void setAbsoluteFilePath(String absoluteFilePath){
		this.absoluteFilePath = absoluteFilePath;
	}
	public boolean isSigned() {
		return isSigned;
	}
	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
	public int getSoftwareId() {
		return softwareId;
	}
	public void setSoftwareId(int softwareId) {
		this.softwareId = softwareId;
	}
	public String getSoftwareTitle() {
		return softwareTitle;
	}
	public void setSoftwareTitle(String softwareTitle) {
		this.softwareTitle = softwareTitle;
	}
}
