/*
 * Models a JAXB root element listing host groups; it starts with an empty list that callers can
 * replace wholesale or append to one at a time.
 */
package com.pelsavio.ds.platform.rest.object.hostgroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListHostGroupsResponse")
public class ListHostGroupsResponse {
	private List<HostGroup> hostGroups;

	public ListHostGroupsResponse() {
		// Starting non-null lets addHostGroup work on a fresh instance.
		hostGroups = new ArrayList<HostGroup>();
	}
	
	@XmlElement(required = true)
	public List<HostGroup> getHostGroups() {
		return hostGroups;
	}

	public void setHostGroups(List<HostGroup> hostGroups) {
		this.hostGroups = hostGroups;
	}

	/**
	 * Keeps the caller's list itself, so later appends land in that list; passing null makes
	 * addHostGroup throw.
	 */
	public ListHostGroupsResponse withHostGroups(List<HostGroup> hostGroups) {
		this.hostGroups = hostGroups;
		return this;
	}

	/**
	 * Copies the array into a growable ArrayList, so a later addHostGroup works.
	 */
	public ListHostGroupsResponse withHostGroups(HostGroup... hostGroups) {
		this.hostGroups = new ArrayList<HostGroup>(Arrays.asList(hostGroups));
		return this;
	}

	public void addHostGroup(HostGroup hg) {
		// Appends to whichever list was last set.
		this.hostGroups.add(hg);
	}
}
