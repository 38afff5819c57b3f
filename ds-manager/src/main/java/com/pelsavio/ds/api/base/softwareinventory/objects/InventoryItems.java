/*
 * Wraps a list of InventoryItem for responses, adds a chaining add method, and exposes the
 * inherited objectList as the inventoryItems JSON property.
 */
package com.pelsavio.ds.api.base.softwareinventory.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "Software inventory items.")
@JsonRootName("inventoryItems")
public class InventoryItems extends APIArrayList<InventoryItem> {

    /**
     * Adds one item and returns this so calls can chain.
     */
    public InventoryItems withInventoryItems(InventoryItem inventoryItem) {
        this.add(inventoryItem);
        return this;
    }

    @JsonProperty("inventoryItems")
    public List<InventoryItem> list() {
        return objectList;
    }
}
