/*
 * Holds three optional flags for asset values (create, delete and edit) as a mutable bean that
 * Jackson serializes and Swagger documents. Each field is read by an is-getter and written by a
 * setter or a with-method returning this, so the last write wins.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Asset value right details.")
@JsonRootName(value = "assetValueRights")
public class AssetValueRights {

    /**
     * The flags are independent Boolean wrappers, and each may be null when never set. There is no
     * view flag here, unlike the administrator and API key rights.
     */
    @ApiModelProperty(value = "Right to create new asset values.")
    private Boolean canCreateNewAssetValues;
    @ApiModelProperty(value = "Right to delete asset values.")
    private Boolean canDeleteAssetValues;
    @ApiModelProperty(value = "Right to edit asset value properties.")
    private Boolean canEditAssetValueProperties;

    public Boolean isCanCreateNewAssetValues() {
        return canCreateNewAssetValues;

    }

    public void setCanCreateNewAssetValues(Boolean canCreateNewAssetValues) {
        this.canCreateNewAssetValues = canCreateNewAssetValues;
    }

    public AssetValueRights withCanCreateNewAssetValues(Boolean canCreateNewAssetValues) {
        this.canCreateNewAssetValues = canCreateNewAssetValues;
        return this;
    }

    public Boolean isCanDeleteAssetValues() {
        return canDeleteAssetValues;

    }

    public void setCanDeleteAssetValues(Boolean canDeleteAssetValues) {
        this.canDeleteAssetValues = canDeleteAssetValues;
    }

    public AssetValueRights withCanDeleteAssetValues(Boolean canDeleteAssetValues) {
        this.canDeleteAssetValues = canDeleteAssetValues;
        return this;
    }

    public Boolean isCanEditAssetValueProperties() {
        return canEditAssetValueProperties;

    }

    public void setCanEditAssetValueProperties(Boolean canEditAssetValueProperties) {
        this.canEditAssetValueProperties = canEditAssetValueProperties;
    }

    /**
     * Returns this, so new AssetValueRights().withCanEditAssetValueProperties(true) gives edit
     * true, with create and delete still null.
     */
    public AssetValueRights withCanEditAssetValueProperties(Boolean canEditAssetValueProperties) {
        this.canEditAssetValueProperties = canEditAssetValueProperties;
        return this;
    }
}
