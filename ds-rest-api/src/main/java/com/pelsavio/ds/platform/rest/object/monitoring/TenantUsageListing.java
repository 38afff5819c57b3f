/*
 * JAXB root element "TenantUsageListing" that wraps a list of tenant usage entries for XML
 * marshalling.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantUsageListing")
public class TenantUsageListing {

	private List<TenantUsageElement> usages;

	public TenantUsageListing() {

	}

	public TenantUsageListing(List<TenantUsageElement> usages) {
		this.usages = usages;
	}
	
	/**
	 * Each list entry marshals as its own repeated TenantUsage element with no wrapper element,
	 * and a null list emits none.
	 */
	@XmlElement(name = "TenantUsage")
	public List<TenantUsageElement> getUsages() {
		return usages;
	}

	public void setUsages(List<TenantUsageElement> usages) {
		this.usages = usages;
	}

}
