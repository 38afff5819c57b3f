/*
 * Holds four optional flags for managing administrator roles (create, delete, edit and view) as a
 * mutable bean that Jackson serializes and Swagger documents. Each flag lives in one field that an
 * is-getter reads and that a setter or a with-method returning this writes. Calls through either
 * writer overwrite one another in call order.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * This root name is used only if the Jackson mapper wraps root values. Without that setting, the
 * four flags are written at the top level.
 */
@ApiModel(description = "Administrator role right details.")
@JsonRootName(value = "administratorRoleRights")
public class AdministratorRoleRights {

    /**
     * Each flag is a Boolean wrapper with three states: null when never set, plus true and false.
     * No rule here ties one flag to another.
     */
    @ApiModelProperty(value = "Right to create new administrator roles.")
    private Boolean canCreateNewAdministratorRoles;
    @ApiModelProperty(value = "Right to delete administrator roles.")
    private Boolean canDeleteAdministratorRoles;
    @ApiModelProperty(value = "Right to edit administrator roles.")
    private Boolean canEditAdministratorRoleProperties;
    @ApiModelProperty(value = "Right to view administrator roles.")
    private Boolean canViewAdministratorRoles;

    public Boolean isCanCreateNewAdministratorRoles() {
        return canCreateNewAdministratorRoles;

    }

    public void setCanCreateNewAdministratorRoles(Boolean canCreateNewAdministratorRoles) {
        this.canCreateNewAdministratorRoles = canCreateNewAdministratorRoles;
    }

    /**
     * Returns this instance rather than a copy. For example, new
     * AdministratorRoleRights().withCanCreateNewAdministratorRoles(true).withCanViewAdministratorRoles(true)
     * leaves create and view true, with delete and edit null.
     */
    public AdministratorRoleRights withCanCreateNewAdministratorRoles(Boolean canCreateNewAdministratorRoles) {
        this.canCreateNewAdministratorRoles = canCreateNewAdministratorRoles;
        return this;
    }

    public Boolean isCanDeleteAdministratorRoles() {
        return canDeleteAdministratorRoles;

    }

    public void setCanDeleteAdministratorRoles(Boolean canDeleteAdministratorRoles) {
        this.canDeleteAdministratorRoles = canDeleteAdministratorRoles;
    }

    public AdministratorRoleRights withCanDeleteAdministratorRoles(Boolean canDeleteAdministratorRoles) {
        this.canDeleteAdministratorRoles = canDeleteAdministratorRoles;
        return this;
    }

    public Boolean isCanEditAdministratorRoleProperties() {
        return canEditAdministratorRoleProperties;

    }

    public void setCanEditAdministratorRoleProperties(Boolean canEditAdministratorRoleProperties) {
        this.canEditAdministratorRoleProperties = canEditAdministratorRoleProperties;
    }

    public AdministratorRoleRights withCanEditAdministratorRoleProperties(Boolean canEditAdministratorRoleProperties) {
        this.canEditAdministratorRoleProperties = canEditAdministratorRoleProperties;
        return this;
    }

    public Boolean isCanViewAdministratorRoles() {
        return canViewAdministratorRoles;

    }

    public void setCanViewAdministratorRoles(Boolean canViewAdministratorRoles) {
        this.canViewAdministratorRoles = canViewAdministratorRoles;
    }

    /**
     * Shares its field with setCanViewAdministratorRoles. Calling
     * setCanViewAdministratorRoles(false) after withCanViewAdministratorRoles(true) leaves the
     * flag false.
     */
    public AdministratorRoleRights withCanViewAdministratorRoles(Boolean canViewAdministratorRoles) {
        this.canViewAdministratorRoles = canViewAdministratorRoles;
        return this;
    }

}
