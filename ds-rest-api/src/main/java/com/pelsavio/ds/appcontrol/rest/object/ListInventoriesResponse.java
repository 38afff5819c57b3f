/*
 * Declares the JAXB root element ListInventoriesResponse, which holds a list of
 * InventoryMetadataItem entries. The list starts out null. It is supplied whole through the setter
 * or the fluent withInventories, or it is built up one entry at a time by addInventory.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListInventoriesResponse")
public class ListInventoriesResponse {

  private List<InventoryMetadataItem> inventories;
  
  @XmlElement(required = true)
  public List<InventoryMetadataItem> getInventories() {
    // With no list set, a new empty list is returned but not stored, so entries added to the
    // returned list are not kept; addInventory is the way to grow an unset list.
    if ( this.inventories == null ) {
      return new ArrayList<InventoryMetadataItem>();
    }
    return this.inventories;
  }

  public void setInventories(List<InventoryMetadataItem> inventories) {
    this.inventories = inventories;
  }

  public ListInventoriesResponse withInventories(List<InventoryMetadataItem> inventories) {
    this.inventories = inventories;
    return this;
  }

  
  public void addInventory(InventoryMetadataItem inventory) {
    // The list is created on the first add, so callers never have to set one first.
    if ( this.inventories == null ) {
      this.inventories = new ArrayList<InventoryMetadataItem>();
    }
    
    this.inventories.add(inventory);
  }

}
