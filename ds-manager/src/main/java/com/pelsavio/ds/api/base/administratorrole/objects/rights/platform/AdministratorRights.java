/*
 * Holds four optional flags for managing administrators (create, delete, edit and view) as a
 * mutable bean that Jackson serializes and Swagger documents. Each flag is read by an is-getter
 * and written by either a setter or a chaining with-method on the same field, so the most recent
 * write wins.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Administrator right details.")
@JsonRootName(value = "administratorRights")
public class AdministratorRights {

    /**
     * The four flags are independent Boolean wrappers. Nothing here makes edit or delete imply
     * view, so a payload may grant delete while view is false or null.
     */
    @ApiModelProperty(value = "Right to create new administrators.")
    private Boolean canCreateNewAdministrators;
    @ApiModelProperty(value = "Right to delete administrators.")
    private Boolean canDeleteAdministrators;
    @ApiModelProperty(value = "Right to edit administrators.")
    private Boolean canEditAdministratorProperties;
    @ApiModelProperty(value = "Right to view administrators.")
    private Boolean canViewAdministrators;

    public Boolean isCanCreateNewAdministrators() {
        return canCreateNewAdministrators;

    }

    public void setCanCreateNewAdministrators(Boolean canCreateNewAdministrators) {
        this.canCreateNewAdministrators = canCreateNewAdministrators;
    }

    /**
     * Writes the same field as the setter but returns this, so several flags can be set in one
     * expression on a single instance.
     */
    public AdministratorRights withCanCreateNewAdministrators(Boolean canCreateNewAdministrators) {
        this.canCreateNewAdministrators = canCreateNewAdministrators;
        return this;
    }

    public Boolean isCanDeleteAdministrators() {
        return canDeleteAdministrators;

    }

    public void setCanDeleteAdministrators(Boolean canDeleteAdministrators) {
        this.canDeleteAdministrators = canDeleteAdministrators;
    }

    public AdministratorRights withCanDeleteAdministrators(Boolean canDeleteAdministrators) {
        this.canDeleteAdministrators = canDeleteAdministrators;
        return this;
    }

    public Boolean isCanEditAdministratorProperties() {
        return canEditAdministratorProperties;

    }

    public void setCanEditAdministratorProperties(Boolean canEditAdministratorProperties) {
        this.canEditAdministratorProperties = canEditAdministratorProperties;
    }

    public AdministratorRights withCanEditAdministratorProperties(Boolean canEditAdministratorProperties) {
        this.canEditAdministratorProperties = canEditAdministratorProperties;
        return this;
    }

    /**
     * Returns null when view was never set, so a test such as if
     * (rights.isCanViewAdministrators()) throws a NullPointerException on unboxing.
     * Boolean.TRUE.equals on the result treats null as not granted.
     */
    public Boolean isCanViewAdministrators() {
        return canViewAdministrators;

    }

    public void setCanViewAdministrators(Boolean canViewAdministrators) {
        this.canViewAdministrators = canViewAdministrators;
    }

    public AdministratorRights withCanViewAdministrators(Boolean canViewAdministrators) {
        this.canViewAdministrators = canViewAdministrators;
        return this;
    }


}
