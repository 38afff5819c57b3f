/*
 * Holds twelve tenant-administration permission flags as nullable Boolean fields. They cover
 * creating and deleting tenants, editing tenant properties, tenant database servers, API keys,
 * signing in as a tenant and viewing tenants. Each flag has an is-getter, a void setter and a
 * with-method that assigns the value and returns the same instance so calls can chain. No method
 * validates input, supplies defaults or keeps the flags consistent with each other, and the
 * Jackson root name only matters when the mapper wraps root values.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A new instance has all twelve flags null, which is not the same as false, and callers decide
 * what an unset right means.
 */
@ApiModel(description = "Multi tenant right details.")
@JsonRootName("multiTenantRights")
public class MultiTenantRights {

    /**
     * Boxed Boolean is what allows the null state, and unboxing an unset flag in a condition
     * throws NullPointerException.
     */
    @ApiModelProperty(
            value = "Right to create new tenants.")
    private Boolean canCreateTenants;

    @ApiModelProperty(
            value = "Right to delete tenants.")
    private Boolean canDeleteTenants;

    @ApiModelProperty(
            value = "Right to edit tenant general properties.")
    private Boolean canEditTenantGeneralProperties;

    @ApiModelProperty(
            value = "Right to edit tenant modules.")
    private Boolean canEditTenantModules;

    @ApiModelProperty(
            value = "Right to edit tenant account details.")
    private Boolean canEditTenantAccountDetails;

    /**
     * Editing general properties, modules, account details, features and settings are five
     * separate flags. An object can therefore allow editing one part of a tenant while leaving the
     * rest false or null.
     */
    @ApiModelProperty(
            value = "Right to edit tenant features.")
    private Boolean canEditTenantFeatures;

    @ApiModelProperty(
            value = "Right to edit tenant settings.")
    private Boolean canEditTenantSettings;

    /**
     * Creating and editing tenant database servers share this single flag, while deleting them has
     * its own flag below, so granting one never grants the other.
     */
    @ApiModelProperty(
            value = "Right to create and edit tenant database servers.")
    private Boolean canCreateAndEditTenantDatabaseServers;

    @ApiModelProperty(
            value = "Right to delete tenant database servers.")
    private Boolean canDeleteTenantDatabaseServers;

    @ApiModelProperty(
            value = "Right to manage tenant API keys.")
    private Boolean canManageTenantAPIKeys;

    /**
     * Stored independently of canViewTenants; nothing here requires view rights before sign-in
     * rights can be true.
     */
    @ApiModelProperty(
            value = "Right to sign in as tenant.")
    private Boolean canSignInAsTenant;

    @ApiModelProperty(
            value = "Right to view tenants and multi-tenancy system settings.")
    private Boolean canViewTenants;

    public Boolean isCanCreateTenants() {
        return canCreateTenants;
    }

    public void setCanCreateTenants(Boolean canCreateTenants) {
        this.canCreateTenants = canCreateTenants;
    }

    /**
     * For example, new
     * MultiTenantRights().withCanCreateTenants(true).withCanDeleteTenants(false).withCanViewTenants(true)
     * sets three flags on one object and leaves the other nine null.
     */
    public MultiTenantRights withCanCreateTenants(Boolean canCreateTenants) {
        this.canCreateTenants = canCreateTenants;
        return this;
    }

    public Boolean isCanDeleteTenants() {
        return canDeleteTenants;
    }

    public void setCanDeleteTenants(Boolean canDeleteTenants) {
        this.canDeleteTenants = canDeleteTenants;
    }

    public MultiTenantRights withCanDeleteTenants(Boolean canDeleteTenants) {
        this.canDeleteTenants = canDeleteTenants;
        return this;
    }

    public Boolean isCanEditTenantGeneralProperties() {
        return canEditTenantGeneralProperties;
    }

    /**
     * The setter and the with-method write the same field, so on one object the last call wins,
     * whichever style made it.
     */
    public void setCanEditTenantGeneralProperties(Boolean canEditTenantGeneralProperties) {
        this.canEditTenantGeneralProperties = canEditTenantGeneralProperties;
    }

    public MultiTenantRights withCanEditTenantGeneralProperties(Boolean canEditTenantGeneralProperties) {
        this.canEditTenantGeneralProperties = canEditTenantGeneralProperties;
        return this;
    }

    public Boolean isCanEditTenantModules() {
        return canEditTenantModules;
    }

    public void setCanEditTenantModules(Boolean canEditTenantModules) {
        this.canEditTenantModules = canEditTenantModules;
    }

    public MultiTenantRights withCanEditTenantModules(Boolean canEditTenantModules) {
        this.canEditTenantModules = canEditTenantModules;
        return this;
    }

    public Boolean isCanEditTenantAccountDetails() {
        return canEditTenantAccountDetails;
    }

    public void setCanEditTenantAccountDetails(Boolean canEditTenantAccountDetails) {
        this.canEditTenantAccountDetails = canEditTenantAccountDetails;
    }

    public MultiTenantRights withCanEditTenantAccountDetails(Boolean canEditTenantAccountDetails) {
        this.canEditTenantAccountDetails = canEditTenantAccountDetails;
        return this;
    }

    /**
     * Returns the stored reference without a default, so it may be null.
     */
    public Boolean isCanEditTenantFeatures() {
        return canEditTenantFeatures;
    }

    public void setCanEditTenantFeatures(Boolean canEditTenantFeatures) {
        this.canEditTenantFeatures = canEditTenantFeatures;
    }

    public MultiTenantRights withCanEditTenantFeatures(Boolean canEditTenantFeatures) {
        this.canEditTenantFeatures = canEditTenantFeatures;
        return this;
    }

    public Boolean isCanEditTenantSettings() {
        return canEditTenantSettings;
    }

    public void setCanEditTenantSettings(Boolean canEditTenantSettings) {
        this.canEditTenantSettings = canEditTenantSettings;
    }

    public MultiTenantRights withCanEditTenantSettings(Boolean canEditTenantSettings) {
        this.canEditTenantSettings = canEditTenantSettings;
        return this;
    }

    public Boolean isCanCreateAndEditTenantDatabaseServers() {
        return canCreateAndEditTenantDatabaseServers;
    }

    /**
     * Accepts null, which returns the flag to its unset state.
     */
    public void setCanCreateAndEditTenantDatabaseServers(Boolean canCreateAndEditTenantDatabaseServers) {
        this.canCreateAndEditTenantDatabaseServers = canCreateAndEditTenantDatabaseServers;
    }

    public MultiTenantRights withCanCreateAndEditTenantDatabaseServers(Boolean canCreateAndEditTenantDatabaseServers) {
        this.canCreateAndEditTenantDatabaseServers = canCreateAndEditTenantDatabaseServers;
        return this;
    }

    public Boolean isCanDeleteTenantDatabaseServers() {
        return canDeleteTenantDatabaseServers;
    }

    public void setCanDeleteTenantDatabaseServers(Boolean canDeleteTenantDatabaseServers) {
        this.canDeleteTenantDatabaseServers = canDeleteTenantDatabaseServers;
    }

    public MultiTenantRights withCanDeleteTenantDatabaseServers(Boolean canDeleteTenantDatabaseServers) {
        this.canDeleteTenantDatabaseServers = canDeleteTenantDatabaseServers;
        return this;
    }

    /**
     * Returns whatever value the last setter or with-method stored for API key management, or null
     * if none did.
     */
    public Boolean isCanManageTenantAPIKeys() {
        return canManageTenantAPIKeys;
    }

    public void setCanManageTenantAPIKeys(Boolean canManageTenantAPIKeys) {
        this.canManageTenantAPIKeys = canManageTenantAPIKeys;
    }

    public MultiTenantRights withCanManageTenantAPIKeys(Boolean canManageTenantAPIKeys) {
        this.canManageTenantAPIKeys = canManageTenantAPIKeys;
        return this;
    }

    public Boolean isCanSignInAsTenant() {
        return canSignInAsTenant;
    }

    public void setCanSignInAsTenant(Boolean canSignInAsTenant) {
        this.canSignInAsTenant = canSignInAsTenant;
    }

    /**
     * The object is changed rather than copied, so applying this to an instance shared with other
     * code also changes what that code reads.
     */
    public MultiTenantRights withCanSignInAsTenant(Boolean canSignInAsTenant) {
        this.canSignInAsTenant = canSignInAsTenant;
        return this;
    }

    public Boolean isCanViewTenants() {
        return canViewTenants;
    }

    public void setCanViewTenants(Boolean canViewTenants) {
        this.canViewTenants = canViewTenants;
    }

    /**
     * Last with-method; because it returns this, it can close a chain that started at any of the
     * other eleven.
     */
    public MultiTenantRights withCanViewTenants(Boolean canViewTenants) {
        this.canViewTenants = canViewTenants;
        return this;
    }
}
