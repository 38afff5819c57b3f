/*
 * Groups six nullable flags in two sets of three: software (import, delete and edit properties)
 * and rule updates (import, delete and view). There is no view flag for software and no edit flag
 * for rule updates. The class links none of the flags, so importing rule updates can be granted
 * while viewing them is left null. Each flag is reached through a getter, a void setter, and a
 * with-method that writes the same field and returns this instance. Jackson serializes the object
 * under the root name updateRights when root wrapping is enabled.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Update right details.")
@JsonRootName("updateRights")
public class UpdateRights {

    @ApiModelProperty(value = "Right to import software.")
    private Boolean canImportSoftware;

    @ApiModelProperty(value = "Right to delete software.")
    private Boolean canDeleteSoftware;

    @ApiModelProperty(value = "Right to edit software properties.")
    private Boolean canEditSoftwareProperties;

    /**
     * A single flag covers what the description calls importing and applying; there is no separate
     * apply flag.
     */
    @ApiModelProperty(value = "Right to import and apply rule updates.")
    private Boolean canImportRuleUpdates;

    @ApiModelProperty(value = "Right to delete rule updates.")
    private Boolean canDeleteRuleUpdates;

    @ApiModelProperty(value = "Right to view rule updates.")
    private Boolean canViewRuleUpdates;

    /**
     * Like every getter here, passes back the stored Boolean untouched, which stays null until a
     * setter, a with-method or Jackson fills it.
     */
    public Boolean isCanImportSoftware() {
        return canImportSoftware;
    }

    public void setCanImportSoftware(Boolean canImportSoftware) {
        this.canImportSoftware = canImportSoftware;
    }

    public UpdateRights withCanImportSoftware(Boolean canImportSoftware) {
        this.canImportSoftware = canImportSoftware;
        return this;
    }

    public Boolean isCanDeleteSoftware() {
        return canDeleteSoftware;
    }

    public void setCanDeleteSoftware(Boolean canDeleteSoftware) {
        this.canDeleteSoftware = canDeleteSoftware;
    }

    public UpdateRights withCanDeleteSoftware(Boolean canDeleteSoftware) {
        this.canDeleteSoftware = canDeleteSoftware;
        return this;
    }

    public Boolean isCanEditSoftwareProperties() {
        return canEditSoftwareProperties;
    }

    public void setCanEditSoftwareProperties(Boolean canEditSoftwareProperties) {
        this.canEditSoftwareProperties = canEditSoftwareProperties;
    }

    public UpdateRights withCanEditSoftwareProperties(Boolean canEditSoftwareProperties) {
        this.canEditSoftwareProperties = canEditSoftwareProperties;
        return this;
    }

    public Boolean isCanImportRuleUpdates() {
        return canImportRuleUpdates;
    }

    public void setCanImportRuleUpdates(Boolean canImportRuleUpdates) {
        this.canImportRuleUpdates = canImportRuleUpdates;
    }

    /**
     * Chaining example: new
     * UpdateRights().withCanImportRuleUpdates(true).withCanViewRuleUpdates(true) sets two flags on
     * one object and leaves the other four null.
     */
    public UpdateRights withCanImportRuleUpdates(Boolean canImportRuleUpdates) {
        this.canImportRuleUpdates = canImportRuleUpdates;
        return this;
    }

    public Boolean isCanDeleteRuleUpdates() {
        return canDeleteRuleUpdates;
    }

    public void setCanDeleteRuleUpdates(Boolean canDeleteRuleUpdates) {
        this.canDeleteRuleUpdates = canDeleteRuleUpdates;
    }

    public UpdateRights withCanDeleteRuleUpdates(Boolean canDeleteRuleUpdates) {
        this.canDeleteRuleUpdates = canDeleteRuleUpdates;
        return this;
    }

    public Boolean isCanViewRuleUpdates() {
        return canViewRuleUpdates;
    }

    public void setCanViewRuleUpdates(Boolean canViewRuleUpdates) {
        this.canViewRuleUpdates = canViewRuleUpdates;
    }

    public UpdateRights withCanViewRuleUpdates(Boolean canViewRuleUpdates) {
        this.canViewRuleUpdates = canViewRuleUpdates;
        return this;
    }
}
