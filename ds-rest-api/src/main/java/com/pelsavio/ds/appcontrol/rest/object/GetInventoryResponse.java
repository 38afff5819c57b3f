/*
 * Holds a list of InventoryItem under the root element GetInventoryResponse. The list starts
 * empty, so getInventoryItems returns a list rather than null until it is replaced.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetInventoryResponse")
public class GetInventoryResponse {
	private List<InventoryItem> inventoryItems = new ArrayList<InventoryItem>();

	@XmlElement(required = true)
	public List<InventoryItem> getInventoryItems() {
		return inventoryItems;
	}

	/**
	 * Stores the caller's list itself rather than a copy; null is accepted and is then returned by
	 * the getter.
	 */
	public void setInventoryItems(List<InventoryItem> inventoryList) {
		this.inventoryItems = inventoryList;
	}

	public GetInventoryResponse withInventoryItems(List<InventoryItem> inventoryList) {
		this.inventoryItems = inventoryList;
		return this;
	}

	/**
	 * Arrays.asList gives a fixed-size view of the varargs array. Adding to or removing from the
	 * list returned later throws UnsupportedOperationException, and with no arguments the list is
	 * empty.
	 */
	public GetInventoryResponse withInventoryItems(InventoryItem... inventoryItems) {
		this.inventoryItems = Arrays.asList(inventoryItems);
		return this;
	}
}
