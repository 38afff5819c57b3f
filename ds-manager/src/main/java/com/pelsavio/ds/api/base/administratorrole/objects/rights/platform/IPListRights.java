/*
 * Holds three nullable Boolean flags for creating, deleting and editing IP lists. Each flag has an
 * is-getter, a void setter and a with-method that changes the object and returns the same
 * instance.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The Jackson root name ipListRights applies only when the mapper is configured to wrap or unwrap
 * root values.
 */
@ApiModel(description = "IP List right details.")
@JsonRootName("ipListRights")
public class IPListRights {

    @ApiModelProperty(
            value = "Right to create new IP lists.")
    private Boolean canCreateNewIPLists;

    @ApiModelProperty(
            value = "Right to delete IP lists.")
    private Boolean canDeleteIPLists;

    @ApiModelProperty(
            value = "Right to edit IP lists.")
    private Boolean canEditIPListProperties;

    public Boolean isCanCreateNewIPLists() {
        return canCreateNewIPLists;
    }

    public void setCanCreateNewIPLists(Boolean canCreateNewIPLists) {
        this.canCreateNewIPLists = canCreateNewIPLists;
    }

    /**
     * A chain such as new IPListRights().withCanCreateNewIPLists(true).withCanDeleteIPLists(false)
     * sets two flags and leaves the edit flag null.
     */
    public IPListRights withCanCreateNewIPLists(Boolean canCreateNewIPLists) {
        this.canCreateNewIPLists = canCreateNewIPLists;
        return this;
    }

    public Boolean isCanDeleteIPLists() {
        return canDeleteIPLists;
    }

    public void setCanDeleteIPLists(Boolean canDeleteIPLists) {
        this.canDeleteIPLists = canDeleteIPLists;
    }

    public IPListRights withCanDeleteIPLists(Boolean canDeleteIPLists) {
        this.canDeleteIPLists = canDeleteIPLists;
        return this;
    }

    public Boolean isCanEditIPListProperties() {
        return canEditIPListProperties;
    }

    /**
     * Passing null resets the flag to the unset state that a new instance starts with.
     */
    public void setCanEditIPListProperties(Boolean canEditIPListProperties) {
        this.canEditIPListProperties = canEditIPListProperties;
    }

    public IPListRights withCanEditIPListProperties(Boolean canEditIPListProperties) {
        this.canEditIPListProperties = canEditIPListProperties;
        return this;
    }
}
