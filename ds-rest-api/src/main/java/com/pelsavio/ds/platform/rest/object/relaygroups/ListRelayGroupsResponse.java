/*
 * Holds RelayGroup entries under the root ListRelayGroupsResponse, with hasMore marking whether
 * more follow. The list starts null and is filled by a setter, a with method or repeated
 * addRelayGroup calls. addRelayGroup appends to whatever list is already stored.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListRelayGroupsResponse")
public class ListRelayGroupsResponse {

	private List<RelayGroup> relayGroups;
	private Boolean hasMore;

	@XmlElement(required = true)
	public List<RelayGroup> getRelayGroups() {
		return relayGroups;
	}

	public void setRelayGroups(List<RelayGroup> relayGroups) {
		this.relayGroups = relayGroups;
	}

	public ListRelayGroupsResponse withRelayGroups(List<RelayGroup> relayGroups) {
		this.relayGroups = relayGroups;

		return this;
	}

	/**
	 * Copies the varargs into a new ArrayList, so the stored list is independent of the array and
	 * accepts addRelayGroup. With no arguments it stores an empty list, not null.
	 */
	public ListRelayGroupsResponse withRelayGroups(RelayGroup... relayGroups) {
		this.relayGroups = new ArrayList<RelayGroup>(Arrays.asList(relayGroups));

		return this;
	}

	/**
	 * The list is created on the first call. It must be growable: the varargs
	 * withRelayGroups stores a copy that can grow.
	 */
	public void addRelayGroup(RelayGroup relayGroup) {
		if (this.relayGroups == null) {
			this.relayGroups = new ArrayList<RelayGroup>();
		}
		this.relayGroups.add(relayGroup);
	}

	/**
	 * The Java field is boxed and still reads null until set; the defaultValue lives only in the
	 * XML mapping.
	 */
	@XmlElement(required = true, defaultValue = "false")
	public Boolean getHasMore() {
		return hasMore;
	}

	public void setHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
	}

	public ListRelayGroupsResponse withHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
		return this;
	}
}
