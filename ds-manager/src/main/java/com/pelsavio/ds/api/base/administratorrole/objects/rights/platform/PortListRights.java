/*
 * Holds three optional port-list permissions: creating, deleting, and editing properties. It is
 * the port-list area of PlatformRights. Each right is a Boolean field with a getter, a void
 * setter, and a with-method that assigns it and returns this for chaining.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Port list right details.")
@JsonRootName("portListRights")
public class PortListRights {

    /**
     * Each flag is a Boolean wrapper that starts as null. Unboxing an unset flag into a boolean
     * throws, so compare against Boolean.TRUE when the value may be missing.
     */
    @ApiModelProperty(value = "Right to create new port lists.")
    private Boolean canCreateNewPortLists;

    @ApiModelProperty(value = "Right to delete port lists.")
    private Boolean canDeletePortLists;

    @ApiModelProperty(value = "Right to edit port list properties.")
    private Boolean canEditPortListProperties;

    public Boolean isCanCreateNewPortLists() {
        return canCreateNewPortLists;
    }

    public void setCanCreateNewPortLists(Boolean canCreateNewPortLists) {
        this.canCreateNewPortLists = canCreateNewPortLists;
    }

    /**
     * Returns this after assigning, so new
     * PortListRights().withCanCreateNewPortLists(true).withCanEditPortListProperties(true) grants
     * create and edit and leaves the delete flag null.
     */
    public PortListRights withCanCreateNewPortLists(Boolean canCreateNewPortLists) {
        this.canCreateNewPortLists = canCreateNewPortLists;
        return this;
    }

    public Boolean isCanDeletePortLists() {
        return canDeletePortLists;
    }

    public void setCanDeletePortLists(Boolean canDeletePortLists) {
        this.canDeletePortLists = canDeletePortLists;
    }

    public PortListRights withCanDeletePortLists(Boolean canDeletePortLists) {
        this.canDeletePortLists = canDeletePortLists;
        return this;
    }

    public Boolean isCanEditPortListProperties() {
        return canEditPortListProperties;
    }

    public void setCanEditPortListProperties(Boolean canEditPortListProperties) {
        this.canEditPortListProperties = canEditPortListProperties;
    }

    public PortListRights withCanEditPortListProperties(Boolean canEditPortListProperties) {
        this.canEditPortListProperties = canEditPortListProperties;
        return this;
    }
}
