/*
 * Wraps a list of SoftwareInventory for responses, adds a chaining add method, and exposes the
 * inherited objectList as the softwareInventories JSON property.
 */
package com.pelsavio.ds.api.base.softwareinventory.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "Software inventories.")
@JsonRootName("softwareInventories")
public class SoftwareInventories extends APIArrayList<SoftwareInventory> {

    public SoftwareInventories withSoftwareInventory(SoftwareInventory softwareInventory) {
        this.add(softwareInventory);
        return this;
    }

    @JsonProperty("softwareInventories")
    public List<SoftwareInventory> list() {
        // Returns the inherited field itself, not a copy.
        return objectList;
    }
}
