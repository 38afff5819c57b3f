/*
 * Holds five optional policy permissions: creating, deleting, editing properties, importing, and
 * viewing policies beyond the selected ones. It is the policy area of PlatformRights. Each flag
 * has a getter, a void setter, and a with-method that writes the same field and returns this for
 * chaining.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Policy right details.")
@JsonRootName("policyRights")
public class PolicyRights {

    /**
     * The flags use the Boolean wrapper, so each can be true, false or null. Null means the value
     * was never given, not false, and unboxing a null flag into a boolean throws
     * NullPointerException.
     */
    @ApiModelProperty(value = "Right to create new policies.")
    private Boolean canCreateNewPolicies;

    @ApiModelProperty(value = "Right to delete policies.")
    private Boolean canDeletePolicies;

    @ApiModelProperty(value = "Right to edit policy properties.")
    private Boolean canEditPolicyProperties;

    @ApiModelProperty(value = "Right to import policies.")
    private Boolean canImportPolicies;

    @ApiModelProperty(value = "Right to view non-selected policies.")
    private Boolean canViewOtherPolicies;

    /**
     * Returns the wrapper as stored. Where the flag may be unset,
     * Boolean.TRUE.equals(isCanCreateNewPolicies()) treats null as not granted without risking an
     * unboxing failure.
     */
    public Boolean isCanCreateNewPolicies() {
        return canCreateNewPolicies;
    }

    public void setCanCreateNewPolicies(Boolean canCreateNewPolicies) {
        this.canCreateNewPolicies = canCreateNewPolicies;
    }

    /**
     * The with-methods chain on one instance. For example, new
     * PolicyRights().withCanCreateNewPolicies(true).withCanDeletePolicies(false) gives create true
     * and delete false, and leaves the other three flags null.
     */
    public PolicyRights withCanCreateNewPolicies(Boolean canCreateNewPolicies) {
        this.canCreateNewPolicies = canCreateNewPolicies;
        return this;
    }

    public Boolean isCanDeletePolicies() {
        return canDeletePolicies;
    }

    public void setCanDeletePolicies(Boolean canDeletePolicies) {
        this.canDeletePolicies = canDeletePolicies;
    }

    public PolicyRights withCanDeletePolicies(Boolean canDeletePolicies) {
        this.canDeletePolicies = canDeletePolicies;
        return this;
    }

    public Boolean isCanEditPolicyProperties() {
        return canEditPolicyProperties;
    }

    public void setCanEditPolicyProperties(Boolean canEditPolicyProperties) {
        this.canEditPolicyProperties = canEditPolicyProperties;
    }

    public PolicyRights withCanEditPolicyProperties(Boolean canEditPolicyProperties) {
        this.canEditPolicyProperties = canEditPolicyProperties;
        return this;
    }

    public Boolean isCanImportPolicies() {
        return canImportPolicies;
    }

    public void setCanImportPolicies(Boolean canImportPolicies) {
        this.canImportPolicies = canImportPolicies;
    }

    public PolicyRights withCanImportPolicies(Boolean canImportPolicies) {
        this.canImportPolicies = canImportPolicies;
        return this;
    }

    /**
     * The same null rules hold for this flag. A null result here says nothing about the other four
     * flags, which are stored and returned on their own.
     */
    public Boolean isCanViewOtherPolicies() {
        return canViewOtherPolicies;
    }

    public void setCanViewOtherPolicies(Boolean canViewOtherPolicies) {
        this.canViewOtherPolicies = canViewOtherPolicies;
    }

    public PolicyRights withCanViewOtherPolicies(Boolean canViewOtherPolicies) {
        this.canViewOtherPolicies = canViewOtherPolicies;
        return this;
    }
}
