/*
 * Holds three software inventory permissions (create, delete and view) as nullable Boolean flags,
 * each with a getter, a setter and a chaining with-method that assigns the field and returns this
 * instance.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.applicationcontrol;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Software inventory right details.")
@JsonRootName(value = "softwareInventoryRights")
public class SoftwareInventoryRights {

    /**
     * Each flag has three states: true, false, or null when never set, and unboxing a null result
     * from its getter throws NullPointerException.
     */
    @ApiModelProperty(value = "Right to create new software inventory.")
    private Boolean canCreateNewSoftwareInventory;
    @ApiModelProperty(value = "Right to delete software inventory.")
    private Boolean canDeleteSoftwareInventory;
    @ApiModelProperty(value = "Right to view software inventory.")
    private Boolean canViewSoftwareInventory;

    public Boolean isCanCreateNewSoftwareInventory() {
        return canCreateNewSoftwareInventory;
    }

    public void setCanCreateNewSoftwareInventory(Boolean canCreateNewSoftwareInventory) {
        this.canCreateNewSoftwareInventory = canCreateNewSoftwareInventory;
    }

    /**
     * Returns this after assigning, so new
     * SoftwareInventoryRights().withCanViewSoftwareInventory(true) yields an object with view set
     * to true and create and delete still null.
     */
    public SoftwareInventoryRights withCanCreateNewSoftwareInventory(Boolean theCanCreateNewSoftwareInventory) {
        this.canCreateNewSoftwareInventory = theCanCreateNewSoftwareInventory;
        return this;
    }

    public Boolean isCanDeleteSoftwareInventory() {
        return canDeleteSoftwareInventory;
    }

    public void setCanDeleteSoftwareInventory(Boolean canDeleteSoftwareInventory) {
        this.canDeleteSoftwareInventory = canDeleteSoftwareInventory;
    }

    public SoftwareInventoryRights withCanDeleteSoftwareInventory(Boolean theCanDeleteSoftwareInventory) {
        this.canDeleteSoftwareInventory = theCanDeleteSoftwareInventory;
        return this;
    }

    public Boolean isCanViewSoftwareInventory() {
        return canViewSoftwareInventory;
    }

    public void setCanViewSoftwareInventory(Boolean canViewSoftwareInventory) {
        this.canViewSoftwareInventory = canViewSoftwareInventory;
    }

    public SoftwareInventoryRights withCanViewSoftwareInventory(Boolean theCanViewSoftwareInventory) {
        this.canViewSoftwareInventory = theCanViewSoftwareInventory;
        return this;
    }
}
