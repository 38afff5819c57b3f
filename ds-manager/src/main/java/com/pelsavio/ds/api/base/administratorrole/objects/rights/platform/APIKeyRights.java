/*
 * Describes four optional flags for API keys (create, delete, edit and view) as a mutable bean
 * that Jackson serializes and Swagger documents. Every flag is reached through an is-getter, a
 * setter and a with-method returning this, all sharing one field.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "API Key right details.")
@JsonRootName(value = "apiKeyRights")
public class APIKeyRights {

    @ApiModelProperty(value = "Right to create new api keys.")
    private Boolean canCreateNewApiKeys;
    @ApiModelProperty(value = "Right to delete api keys.")
    private Boolean canDeleteApiKeys;
    @ApiModelProperty(value = "Right to edit api keys.")
    private Boolean canEditApiKeyProperties;
    /**
     * Like the other three flags, view may be null. It is held apart from create, delete and edit,
     * so no combination of them is enforced here.
     */
    @ApiModelProperty(value = "Right to view api keys.")
    private Boolean canViewApiKeys;

    public Boolean isCanCreateNewApiKeys() {
        return canCreateNewApiKeys;

    }

    public void setCanCreateNewApiKeys(Boolean canCreateNewApiKeys) {
        this.canCreateNewApiKeys = canCreateNewApiKeys;
    }

    public APIKeyRights withCanCreateNewApiKeys(Boolean canCreateNewApiKeys) {
        this.canCreateNewApiKeys = canCreateNewApiKeys;
        return this;
    }

    public Boolean isCanDeleteApiKeys() {
        return canDeleteApiKeys;

    }

    public void setCanDeleteApiKeys(Boolean canDeleteApiKeys) {
        this.canDeleteApiKeys = canDeleteApiKeys;
    }

    public APIKeyRights withCanDeleteApiKeys(Boolean canDeleteApiKeys) {
        this.canDeleteApiKeys = canDeleteApiKeys;
        return this;
    }

    public Boolean isCanEditApiKeyProperties() {
        return canEditApiKeyProperties;

    }

    public void setCanEditApiKeyProperties(Boolean canEditApiKeyProperties) {
        this.canEditApiKeyProperties = canEditApiKeyProperties;
    }

    public APIKeyRights withCanEditApiKeyProperties(Boolean canEditApiKeyProperties) {
        this.canEditApiKeyProperties = canEditApiKeyProperties;
        return this;
    }

    public Boolean isCanViewApiKeys() {
        return canViewApiKeys;

    }

    public void setCanViewApiKeys(Boolean canViewApiKeys) {
        this.canViewApiKeys = canViewApiKeys;
    }

    /**
     * Returns this, so new APIKeyRights().withCanViewApiKeys(true) yields view true with the other
     * three flags null.
     */
    public APIKeyRights withCanViewApiKeys(Boolean canViewApiKeys) {
        this.canViewApiKeys = canViewApiKeys;
        return this;
    }
}
