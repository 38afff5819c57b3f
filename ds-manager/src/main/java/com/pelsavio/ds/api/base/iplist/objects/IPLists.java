/*
 * Response wrapper that serializes a collection of IP lists under the ipLists key; searchIPLists
 * fills it with add, and withIPList allows chained adds.
 */
package com.pelsavio.ds.api.base.iplist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

@JsonRootName("ipLists")
public class IPLists extends APIArrayList<IPList> {
	public IPLists withIPList(IPList ipList) {
		add(ipList);
		return this;
	}
	
	/**
	 * Exposes the inherited objectList as the ipLists JSON property.
	 */
	@JsonProperty("ipLists")
	public List<IPList> list() {
		return objectList;
	}
}
