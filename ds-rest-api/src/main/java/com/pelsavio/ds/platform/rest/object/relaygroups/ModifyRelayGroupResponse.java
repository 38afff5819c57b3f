/*
 * Wraps one RelayGroup as the XML root element ModifyRelayGroupResponse. The field starts null and
 * is marked required. The setter and the chaining withRelayGroup both overwrite it, so the last
 * call decides the content.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyRelayGroupResponse")
public class ModifyRelayGroupResponse {
	
	private RelayGroup relayGroup;

	@XmlElement(required = true)
	public RelayGroup getRelayGroup() {
		return relayGroup;
	}

	public void setRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
	}

	public ModifyRelayGroupResponse withRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
		
		return this;
	}
}
