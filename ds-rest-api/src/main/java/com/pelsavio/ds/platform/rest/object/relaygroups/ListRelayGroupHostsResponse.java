/*
 * Holds HostTransport entries for a relay group under the root ListRelayGroupHostsResponse, with
 * hasMore marking whether more follow. Unlike the candidate response, the host list starts null,
 * so getRelayGroupHosts returns null until a setter runs.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import com.pelsavio.ds.platform.rest.object.host.HostTransport;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListRelayGroupHostsResponse")
public class ListRelayGroupHostsResponse {

	private List<HostTransport> relayGroupHosts;
	/**
	 * Boxed, so it stays null until set, even though its getter is marked required.
	 */
	private Boolean hasMore;

	@XmlElement(required = true)
	public List<HostTransport> getRelayGroupHosts() {
		return relayGroupHosts;
	}

	public void setRelayGroupHosts(List<HostTransport> relayGroupHosts) {
		this.relayGroupHosts = relayGroupHosts;
	}

	public ListRelayGroupHostsResponse withRelayGroupHosts(List<HostTransport> relayGroupHosts) {
		this.relayGroupHosts = relayGroupHosts;
		return this;
	}

	/**
	 * Stores a fixed-size Arrays.asList view of the varargs, which cannot grow afterwards.
	 */
	public ListRelayGroupHostsResponse withRelayGroupHosts(HostTransport... relayGroupHosts) {
		this.relayGroupHosts = Arrays.asList(relayGroupHosts);
		return this;
	}

	@XmlElement(required = true)
	public Boolean getHasMore() {
		return hasMore;
	}

	public void setHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
	}

	public ListRelayGroupHostsResponse withHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
		return this;
	}
}
