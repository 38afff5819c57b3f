/*
 * Holds four nullable permission flags for SAML identity provider operations: create, delete, edit
 * and view. The class has no logic and only carries values. Jackson maps it to JSON, under the
 * root name samlIdentityProviderRights when root wrapping is enabled, and the Swagger annotations
 * only feed generated API documentation. Each flag has a getter, a void setter, and a with-method
 * that sets the same field and returns this instance, so several flags can be set in one chained
 * expression. The flags are independent: setting one never changes another, and none is checked
 * against the others.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "SAML Identity Provider right details.")
@JsonRootName("samlIdentityProviderRights")
public class SAMLIdentityProviderRights {

    /**
     * Boxed Boolean rather than boolean, so each flag has three states: true, false, or null when
     * it was never set.
     */
    @ApiModelProperty(value = "Right to create new SAML identity providers.")
    private Boolean canCreateNewSAMLIdentityProviders;

    @ApiModelProperty(value = "Right to delete SAML identity providers.")
    private Boolean canDeleteSAMLIdentityProviders;

    @ApiModelProperty(value = "Right to edit SAML identity providers.")
    private Boolean canEditSAMLIdentityProviders;

    @ApiModelProperty(value = "Right to view SAML identity providers.")
    private Boolean canViewSAMLIdentityProviders;

    /**
     * Returns the stored value as is, so a caller that unboxes it into a boolean gets a
     * NullPointerException while it is still null.
     */
    public Boolean isCanCreateNewSAMLIdentityProviders() {
        return canCreateNewSAMLIdentityProviders;
    }

    public void setCanCreateNewSAMLIdentityProviders(Boolean canCreateNewSAMLIdentityProviders) {
        this.canCreateNewSAMLIdentityProviders = canCreateNewSAMLIdentityProviders;
    }

    /**
     * Changes and returns this same object rather than a copy. For example, new
     * SAMLIdentityProviderRights().withCanCreateNewSAMLIdentityProviders(true).withCanViewSAMLIdentityProviders(false)
     * leaves delete and edit null.
     */
    public SAMLIdentityProviderRights withCanCreateNewSAMLIdentityProviders(Boolean canCreateNewSAMLIdentityProviders) {
        this.canCreateNewSAMLIdentityProviders = canCreateNewSAMLIdentityProviders;
        return this;
    }

    public Boolean isCanDeleteSAMLIdentityProviders() {
        return canDeleteSAMLIdentityProviders;
    }

    public void setCanDeleteSAMLIdentityProviders(Boolean canDeleteSAMLIdentityProviders) {
        this.canDeleteSAMLIdentityProviders = canDeleteSAMLIdentityProviders;
    }

    public SAMLIdentityProviderRights withCanDeleteSAMLIdentityProviders(Boolean canDeleteSAMLIdentityProviders) {
        this.canDeleteSAMLIdentityProviders = canDeleteSAMLIdentityProviders;
        return this;
    }

    public Boolean isCanEditSAMLIdentityProviders() {
        return canEditSAMLIdentityProviders;
    }

    public void setCanEditSAMLIdentityProviders(Boolean canEditSAMLIdentityProviders) {
        this.canEditSAMLIdentityProviders = canEditSAMLIdentityProviders;
    }

    public SAMLIdentityProviderRights withCanEditSAMLIdentityProviders(Boolean canEditSAMLIdentityProviders) {
        this.canEditSAMLIdentityProviders = canEditSAMLIdentityProviders;
        return this;
    }

    public Boolean isCanViewSAMLIdentityProviders() {
        return canViewSAMLIdentityProviders;
    }

    public void setCanViewSAMLIdentityProviders(Boolean canViewSAMLIdentityProviders) {
        this.canViewSAMLIdentityProviders = canViewSAMLIdentityProviders;
    }

    public SAMLIdentityProviderRights withCanViewSAMLIdentityProviders(Boolean canViewSAMLIdentityProviders) {
        this.canViewSAMLIdentityProviders = canViewSAMLIdentityProviders;
        return this;
    }
}
