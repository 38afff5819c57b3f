/*
 * Holds three nullable flags for creating, deleting and editing MAC list objects. Each has an
 * is-getter, a setter and a chaining with-method that mutates and returns this instance.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.firewall;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The root name macListRights matches the JSON property name that FirewallRights pins on its
 * getter for this type.
 */
@ApiModel(description = "MAC list right details.")
@JsonRootName("macListRights")
public class MACListRights {

    @ApiModelProperty("Right to create new MAC List objects.")
    private Boolean canCreateNewMACLists;

    @ApiModelProperty("Right to delete MAC List objects.")
    private Boolean canDeleteMACLists;

    @ApiModelProperty("Right to edit MAC List object properties.")
    private Boolean canEditMACListProperties;

    public Boolean isCanCreateNewMACLists() {
        return canCreateNewMACLists;
    }

    public void setCanCreateNewMACLists(final Boolean canCreateNewMACLists) {
        this.canCreateNewMACLists = canCreateNewMACLists;
    }

    /**
     * The setter and the with-method write the same field, so the last call wins:
     * withCanCreateNewMACLists(true) followed by setCanCreateNewMACLists(false) leaves false.
     */
    public MACListRights withCanCreateNewMACLists(final Boolean canCreateNewMACLists) {
        this.canCreateNewMACLists = canCreateNewMACLists;
        return this;
    }

    public Boolean isCanDeleteMACLists() {
        return canDeleteMACLists;
    }

    public void setCanDeleteMACLists(final Boolean canDeleteMACLists) {
        this.canDeleteMACLists = canDeleteMACLists;
    }

    public MACListRights withCanDeleteMACLists(final Boolean canDeleteMACLists) {
        this.canDeleteMACLists = canDeleteMACLists;
        return this;
    }

    /**
     * Like the other getters here, returns the stored wrapper untouched, null included.
     */
    public Boolean isCanEditMACListProperties() {
        return canEditMACListProperties;
    }

    public void setCanEditMACListProperties(final Boolean canEditMACListProperties) {
        this.canEditMACListProperties = canEditMACListProperties;
    }

    public MACListRights withCanEditMACListProperties(final Boolean canEditMACListProperties) {
        this.canEditMACListProperties = canEditMACListProperties;
        return this;
    }
}
