/*
 * Carries two optional Date values as a JAXB root element. Each value has only a getter and a
 * setter, with no chaining method or toString.
 */
package com.pelsavio.ds.platform.rest.object.suspiciousobject;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * When the suspicious objects list was last checked for changes and last downloaded.
 */
@XmlRootElement(name = "UpdateSuspiciousObjectsListResponse")
public class UpdateSuspiciousObjectsListResponse {

	/**
	 * Both start null and stay null until set. A null date is left out of the marshalled XML,
	 * since the elements are not required.
	 */
	private Date lastCheckTime;
	private Date lastDownloadTime;

	@XmlElement(required = false)
	public Date getLastCheckTime() {
		return lastCheckTime;
	}

	public void setLastCheckTime(Date lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
	}

	@XmlElement(required = false)
	public Date getLastDownloadTime() {
		return lastDownloadTime;
	}

	public void setLastDownloadTime(Date lastDownloadTime) {
		this.lastDownloadTime = lastDownloadTime;
	}
}
