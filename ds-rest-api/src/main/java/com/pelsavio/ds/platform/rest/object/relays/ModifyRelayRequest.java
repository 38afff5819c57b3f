/*
 * JAXB root element ModifyRelayRequest that carries the one Relay to change; withRelay sets the
 * same field as setRelay and returns this instance for chaining.
 */
package com.pelsavio.ds.platform.rest.object.relays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyRelayRequest")
public class ModifyRelayRequest {
	
	private Relay relay;

	@XmlElement(required = true)
	public Relay getRelay() {
		return relay;
	}

	public void setRelay(Relay relay) {
		this.relay = relay;
	}

	public ModifyRelayRequest withRelay(Relay relay) {
		this.relay = relay;
		return this;
	}
	
}
