/*
 * Collects GCPConnector objects in the list inherited from APIArrayList and exposes it as the JSON
 * array "gcpconnectors"; withGCPConnector appends one connector and returns this.
 */
package com.pelsavio.ds.api.base.gcpconnector.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class GCPConnectors extends APIArrayList<GCPConnector> {

	public GCPConnectors withGCPConnector(GCPConnector gcpConnector) {
		this.add(gcpConnector);
		return this;
	}

	/**
	 * Returns the inherited objectList itself, so changes made through the returned list change
	 * this collection.
	 */
	@JsonProperty("gcpconnectors")
	public List<GCPConnector> list() {
		return objectList;
	}

}
