/*
 * Holds three optional relay-group permissions: creating, deleting, and editing properties. It is
 * the relay-group area of PlatformRights. Each right is a Boolean with a getter, a void setter,
 * and a with-method that writes the same field and returns this so several rights can be set in
 * one expression.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Relay group right details.")
@JsonRootName("relayGroupRights")
public class RelayGroupRights {

    /**
     * Boolean wrappers keep an unset right, which is null, apart from an explicit false. Code that
     * unboxes these values must handle null first.
     */
    @ApiModelProperty(value = "Right to create new relay groups.")
    private Boolean canCreateNewRelayGroups;

    @ApiModelProperty(value = "Right to delete relay groups.")
    private Boolean canDeleteRelayGroups;

    @ApiModelProperty(value = "Right to edit relay group properties.")
    private Boolean canEditRelayGroupProperties;

    public Boolean isCanCreateNewRelayGroups() {
        return canCreateNewRelayGroups;
    }

    public void setCanCreateNewRelayGroups(Boolean canCreateNewRelayGroups) {
        this.canCreateNewRelayGroups = canCreateNewRelayGroups;
    }

    /**
     * For example, new RelayGroupRights().withCanCreateNewRelayGroups(true) gives create true
     * while delete and edit stay null.
     */
    public RelayGroupRights withCanCreateNewRelayGroups(Boolean canCreateNewRelayGroups) {
        this.canCreateNewRelayGroups = canCreateNewRelayGroups;
        return this;
    }

    public Boolean isCanDeleteRelayGroups() {
        return canDeleteRelayGroups;
    }

    public void setCanDeleteRelayGroups(Boolean canDeleteRelayGroups) {
        this.canDeleteRelayGroups = canDeleteRelayGroups;
    }

    public RelayGroupRights withCanDeleteRelayGroups(Boolean canDeleteRelayGroups) {
        this.canDeleteRelayGroups = canDeleteRelayGroups;
        return this;
    }

    public Boolean isCanEditRelayGroupProperties() {
        return canEditRelayGroupProperties;
    }

    public void setCanEditRelayGroupProperties(Boolean canEditRelayGroupProperties) {
        this.canEditRelayGroupProperties = canEditRelayGroupProperties;
    }

    /**
     * Last of the fluent setters. Passing null clears the edit flag and still returns this, so it
     * can sit in the middle of a chain.
     */
    public RelayGroupRights withCanEditRelayGroupProperties(Boolean canEditRelayGroupProperties) {
        this.canEditRelayGroupProperties = canEditRelayGroupProperties;
        return this;
    }
}
