/*
 * Carries a list of UpdateSource entries as the XML root ListAvailableUpdateSourcesResponse. The
 * field starts as an empty ArrayList, so a fresh object returns an empty list rather than null,
 * unless a setter passes null.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListAvailableUpdateSourcesResponse")
public class ListAvailableUpdateSourcesResponse {
	
	private List<UpdateSource> availableUpdateSources = new ArrayList<UpdateSource>();

	@XmlElement(required = true)
	public List<UpdateSource> getAvailableUpdateSources() {
		return availableUpdateSources;
	}

	public void setAvailableUpdateSources(List<UpdateSource> availableUpdateSources) {
		this.availableUpdateSources = availableUpdateSources;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes made through either reference
	 * are shared.
	 */
	public ListAvailableUpdateSourcesResponse withAvailableUpdateSources(List<UpdateSource> availableUpdateSources) {
		this.availableUpdateSources = availableUpdateSources;
		
		return this;
	}

	/**
	 * Arrays.asList wraps the varargs array in a fixed-size list backed by that array. Calling add
	 * or remove on the stored list throws UnsupportedOperationException.
	 */
	public ListAvailableUpdateSourcesResponse withAvailableUpdateSources(UpdateSource... availableUpdateSources) {
		this.availableUpdateSources = Arrays.asList(availableUpdateSources);
		
		return this;
	}
	
}
