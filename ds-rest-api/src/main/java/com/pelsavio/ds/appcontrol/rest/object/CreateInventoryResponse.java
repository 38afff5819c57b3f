package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response data with the new inventory's ID.
 *
 */
@XmlRootElement(name = "CreateInventoryResponse")
public class CreateInventoryResponse {
	
	/**
	 * Null until set. The getter is marked required, so set it before the response is marshalled.
	 */
	private Long inventoryID;

	public CreateInventoryResponse() {
		// default constructor
	}
	
	/**
	 * Return ID of the new created inventory. 
	 * @return ID of the new created inventory
	 */
	@XmlElement(required = true)
	public Long getInventoryID() {
		return inventoryID;
	}

	public void setInventoryID(Long inventoryID) {
		this.inventoryID = inventoryID;
	}
	
	/**
	 * Fluent setter that returns this for chaining.
	 */
	public CreateInventoryResponse withInventoryID(Long inventoryID) {
		this.inventoryID = inventoryID;
		return this;
	}
	
}
