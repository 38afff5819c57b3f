/*
 * JAXB-bound request with a required ScopeWithHostGroup and optional count and start paging
 * values, under the root ListComputerDriftRequest. Each field has a setter and a chaining
 * with-method returning this.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListComputerDriftRequest")
public class ListComputerDriftRequest {
	@XmlElement(required = true)
	public ScopeWithHostGroup getScope() {
		return scope;
	}

	public void setScope(ScopeWithHostGroup scope) {
		this.scope = scope;
	}

	public ListComputerDriftRequest withScope(ScopeWithHostGroup scope) {
		this.scope = scope;
		return this;
	}

	@XmlElement(required = false)
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ListComputerDriftRequest withCount(int count) {
		this.count = count;
		return this;
	}

	/**
	 * Optional in the XML, so an absent start or count reads as 0.
	 */
	@XmlElement(required = false)
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public ListComputerDriftRequest withStart(int start) {
		this.start = start;
		return this;
	}

	private ScopeWithHostGroup scope;
	private int count;
	private int start;
}
