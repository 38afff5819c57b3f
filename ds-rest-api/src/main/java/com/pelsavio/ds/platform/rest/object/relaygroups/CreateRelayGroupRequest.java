/*
 * Wraps a single RelayGroup as the XML root element CreateRelayGroupRequest. The property is
 * declared required. The setter and the chaining withRelayGroup both overwrite the one field, so
 * the last call wins.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateRelayGroupRequest")
public class CreateRelayGroupRequest {
	
	private RelayGroup relayGroup;
	
	@XmlElement(required = true)
	public RelayGroup getRelayGroup() {
		return relayGroup;
	}

	public void setRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
	}

	public CreateRelayGroupRequest withRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
		
		return this;
	}
		
}
