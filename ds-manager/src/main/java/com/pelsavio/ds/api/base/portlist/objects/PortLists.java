/*
 * Holds a list of API port lists, serialized under the portLists key, with a fluent adder that
 * returns the same list.
 */
package com.pelsavio.ds.api.base.portlist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class PortLists extends APIArrayList<PortList> {

	public PortLists withPortList(PortList portList) {
		add(portList);
		return this;
	}

	@JsonProperty("portLists")
	public List<PortList> list() {
		return objectList;
	}
}
