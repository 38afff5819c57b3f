/*
 * Wraps one RelayGroup as the XML root element DescribeRelayGroupResponse. The field starts null
 * and is marked required. The setter and the chaining withRelayGroup overwrite the same field, so
 * the last call wins.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeRelayGroupResponse")
public class DescribeRelayGroupResponse {
	
	private RelayGroup relayGroup;

	@XmlElement(required = true)
	public RelayGroup getRelayGroup() {
		return relayGroup;
	}

	public void setRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
	}

	public DescribeRelayGroupResponse withRelayGroup(RelayGroup relayGroup) {
		this.relayGroup = relayGroup;
		
		return this;
	}
		
}
