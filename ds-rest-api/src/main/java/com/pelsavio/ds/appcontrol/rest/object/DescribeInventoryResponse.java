package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describe local inventory.
 *
 */
@XmlRootElement(name = "DescribeInventoryResponse")
public class DescribeInventoryResponse {
	
	/**
	 * Null until set. withInventoryMetadata assigns the field directly, so logic added to
	 * setInventoryMetadata would not run for it.
	 */
	private InventoryMetadataItem inventoryMetadata;

	public DescribeInventoryResponse() {
		// default constructor
	}
	
	/**
	 * Return inventoryMetadta object, with more files information of this inventory.
	 * @return inventoryMetadta object
	 */
	@XmlElement(required = true)
	public InventoryMetadataItem getInventoryMetadata() {
		return inventoryMetadata;
	}

	public void setInventoryMetadata(InventoryMetadataItem inventoryMetadata) {
		this.inventoryMetadata = inventoryMetadata;
	}
	
	public DescribeInventoryResponse withInventoryMetadata(InventoryMetadataItem inventoryMetadata) {
		this.inventoryMetadata = inventoryMetadata;
		return this;
	}
	
}
