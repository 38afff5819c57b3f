/*
 * JAXB root element ModifyRelayResponse returning one Relay; the required flag on the getter is
 * not checked here, so it yields null until a relay is set.
 */
package com.pelsavio.ds.platform.rest.object.relays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyRelayResponse")
public class ModifyRelayResponse {
	
	private Relay relay;

	@XmlElement(required = true)
	public Relay getRelay() {
		return relay;
	}

	public void setRelay(Relay relay) {
		this.relay = relay;
	}

	public ModifyRelayResponse withRelay(Relay relay) {
		this.relay = relay;
		return this;
	}
	
}
