/*
 * JAXB root element DescribeRelayResponse that carries one Relay under the element relay.
 */
package com.pelsavio.ds.platform.rest.object.relays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeRelayResponse")
public class DescribeRelayResponse {
	
	private Relay relay;

	/**
	 * The element is marked required, yet nothing here checks it: the getter returns null until a
	 * relay is set.
	 */
	@XmlElement(name = "relay", required = true)
	public Relay getRelay() {
		return relay;
	}

	public void setRelay(Relay relay) {
		this.relay = relay;
	}

	public DescribeRelayResponse withRelay(Relay relay) {
		this.relay = relay;
		return this;
	}
	
}
