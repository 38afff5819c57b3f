/*
 * Holds the computer-related permission flags of an administrator role as twelve nullable Boolean
 * fields. Each field can be read through an is-getter and written through a void setter or a
 * chaining with-method. The Swagger annotations only document the model, and the Jackson root name
 * takes effect only when the mapper wraps or unwraps root values. No rules link the flags: setting
 * one never changes another, and no method checks a value or supplies a default.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Computer right details.")
@JsonRootName("computerRights")
public class ComputerRights {

    /**
     * Using boxed Boolean instead of primitive boolean is what lets a flag stay null. Code reading
     * these values must handle null before unboxing, or an if test on the result throws
     * NullPointerException.
     */
    @ApiModelProperty(
            value = "Right to add and remove computer groups.")
    private Boolean canAddAndRemoveComputerGroups;

    @ApiModelProperty(
            value = "Right to create new computers.")
    private Boolean canCreateNewComputers;

    @ApiModelProperty(
            value = "Right to delete computers.")
    private Boolean canDeleteComputers;

    @ApiModelProperty(
            value = "Right to dismiss computer alerts.")
    private Boolean canDismissAlerts;

    @ApiModelProperty(
            value = "Right to edit computer properties.")
    private Boolean canEditComputerProperties;

    @ApiModelProperty(
            value = "Right to import computers.")
    private Boolean canImportComputers;

    @ApiModelProperty(
            value = "Right to manage cloud accounts.")
    private Boolean canManageCloudAccounts;

    @ApiModelProperty(
            value = "Right to manage directories.")
    private Boolean canManageDirectories;

    /**
     * No check ties vCenter management to any other right, because each flag is stored on its own.
     */
    @ApiModelProperty(
            value = "Right to manage VMware vCenters.")
    private Boolean canManageVCenters;

    @ApiModelProperty(
            value = "Right to tag computers.")
    private Boolean canTagComputers;

    @ApiModelProperty(
            value = "Right to view events and alerts not related to computers.")
    private Boolean canViewNotRelatedToComputers;

    @ApiModelProperty(
            value = "Right to view non-selected computers.")
    private Boolean canViewOtherComputers;

    /**
     * Returns the stored reference unchanged, so the result may be null, TRUE or FALSE; no default
     * is substituted.
     */
    public Boolean isCanAddAndRemoveComputerGroups() {
        return canAddAndRemoveComputerGroups;
    }

    /**
     * Accepts null, which clears the flag back to its unset state.
     */
    public void setCanAddAndRemoveComputerGroups(Boolean canAddAndRemoveComputerGroups) {
        this.canAddAndRemoveComputerGroups = canAddAndRemoveComputerGroups;
    }

    /**
     * Changes this same instance and returns it, so chained calls build one object step by step.
     * For example, new
     * ComputerRights().withCanCreateNewComputers(true).withCanDeleteComputers(false) leaves create
     * true, delete false and the other ten flags null.
     */
    public ComputerRights withCanAddAndRemoveComputerGroups(Boolean canAddAndRemoveComputerGroups) {
        this.canAddAndRemoveComputerGroups = canAddAndRemoveComputerGroups;
        return this;
    }

    public Boolean isCanCreateNewComputers() {
        return canCreateNewComputers;
    }

    public void setCanCreateNewComputers(Boolean canCreateNewComputers) {
        this.canCreateNewComputers = canCreateNewComputers;
    }

    public ComputerRights withCanCreateNewComputers(Boolean canCreateNewComputers) {
        this.canCreateNewComputers = canCreateNewComputers;
        return this;
    }

    public Boolean isCanDeleteComputers() {
        return canDeleteComputers;
    }

    public void setCanDeleteComputers(Boolean canDeleteComputers) {
        this.canDeleteComputers = canDeleteComputers;
    }

    /**
     * No copy is made, so calling this on an object that other code also holds changes the value
     * every holder sees.
     */
    public ComputerRights withCanDeleteComputers(Boolean canDeleteComputers) {
        this.canDeleteComputers = canDeleteComputers;
        return this;
    }

    public Boolean isCanDismissAlerts() {
        return canDismissAlerts;
    }

    public void setCanDismissAlerts(Boolean canDismissAlerts) {
        this.canDismissAlerts = canDismissAlerts;
    }

    public ComputerRights withCanDismissAlerts(Boolean canDismissAlerts) {
        this.canDismissAlerts = canDismissAlerts;
        return this;
    }

    public Boolean isCanEditComputerProperties() {
        return canEditComputerProperties;
    }

    public void setCanEditComputerProperties(Boolean canEditComputerProperties) {
        this.canEditComputerProperties = canEditComputerProperties;
    }

    /**
     * The setter and the with-method store the same field, so mixing setCanEditComputerProperties
     * and withCanEditComputerProperties on one object keeps whichever ran last.
     */
    public ComputerRights withCanEditComputerProperties(Boolean canEditComputerProperties) {
        this.canEditComputerProperties = canEditComputerProperties;
        return this;
    }

    public Boolean isCanImportComputers() {
        return canImportComputers;
    }

    public void setCanImportComputers(Boolean canImportComputers) {
        this.canImportComputers = canImportComputers;
    }

    public ComputerRights withCanImportComputers(Boolean canImportComputers) {
        this.canImportComputers = canImportComputers;
        return this;
    }

    public Boolean isCanManageCloudAccounts() {
        return canManageCloudAccounts;
    }

    public void setCanManageCloudAccounts(Boolean canManageCloudAccounts) {
        this.canManageCloudAccounts = canManageCloudAccounts;
    }

    public ComputerRights withCanManageCloudAccounts(Boolean canManageCloudAccounts) {
        this.canManageCloudAccounts = canManageCloudAccounts;
        return this;
    }

    public Boolean isCanManageDirectories() {
        return canManageDirectories;
    }

    public void setCanManageDirectories(Boolean canManageDirectories) {
        this.canManageDirectories = canManageDirectories;
    }

    public ComputerRights withCanManageDirectories(Boolean canManageDirectories) {
        this.canManageDirectories = canManageDirectories;
        return this;
    }

    public Boolean isCanManageVCenters() {
        return canManageVCenters;
    }

    public void setCanManageVCenters(Boolean canManageVCenters) {
        this.canManageVCenters = canManageVCenters;
    }

    public ComputerRights withCanManageVCenters(Boolean canManageVCenters) {
        this.canManageVCenters = canManageVCenters;
        return this;
    }

    public Boolean isCanTagComputers() {
        return canTagComputers;
    }

    public void setCanTagComputers(Boolean canTagComputers) {
        this.canTagComputers = canTagComputers;
    }

    public ComputerRights withCanTagComputers(Boolean canTagComputers) {
        this.canTagComputers = canTagComputers;
        return this;
    }

    /**
     * Returns null when the flag was never set, and deciding whether null means granted or denied
     * is left to the caller.
     */
    public Boolean isCanViewNotRelatedToComputers() {
        return canViewNotRelatedToComputers;
    }

    public void setCanViewNotRelatedToComputers(Boolean canViewNotRelatedToComputers) {
        this.canViewNotRelatedToComputers = canViewNotRelatedToComputers;
    }

    public ComputerRights withCanViewNotRelatedToComputers(Boolean canViewNotRelatedToComputers) {
        this.canViewNotRelatedToComputers = canViewNotRelatedToComputers;
        return this;
    }

    public Boolean isCanViewOtherComputers() {
        return canViewOtherComputers;
    }

    public void setCanViewOtherComputers(Boolean canViewOtherComputers) {
        this.canViewOtherComputers = canViewOtherComputers;
    }

    /**
     * The last flag follows the same pattern: the with-method returns this after assigning, so it
     * can end a chain, and passing null through it unsets the flag.
     */
    public ComputerRights withCanViewOtherComputers(Boolean canViewOtherComputers) {
        this.canViewOtherComputers = canViewOtherComputers;
        return this;
    }
}
