/*
 * Wraps a single RelayGroup as the XML root element CreateRelayGroupResponse. The getter is marked
 * required. setRelayGroup and the chaining withRelayGroup write the same field, so whichever runs
 * last decides what is marshalled.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateRelayGroupResponse")
public class CreateRelayGroupResponse {
	
	private RelayGroup relayGroup;

	@XmlElement(required = true)
	public RelayGroup getRelayGroup() {
		return relayGroup;
	}

	public void setRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
	}

	public CreateRelayGroupResponse withRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
		
		return this;
	}
		
}
