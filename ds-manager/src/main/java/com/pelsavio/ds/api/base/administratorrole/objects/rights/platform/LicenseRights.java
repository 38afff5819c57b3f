/*
 * Holds two independent nullable Boolean flags, to view and to change the license, each reached
 * through an is-getter, a setter and a chaining with-method.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "License right details.")
@JsonRootName("licenseRights")
public class LicenseRights {

    @ApiModelProperty(
            value = "Right to change license.")
    private Boolean canChangeLicense;

    @ApiModelProperty(
            value = "Right to view license.")
    private Boolean canViewLicense;

    /**
     * Returns the stored Boolean as it is, so null means the flag was never set; no default
     * applies.
     */
    public Boolean isCanChangeLicense() {
        return canChangeLicense;
    }

    public void setCanChangeLicense(Boolean canChangeLicense) {
        this.canChangeLicense = canChangeLicense;
    }

    /**
     * Nothing ties change to view, so change can be true while view is false or null.
     */
    public LicenseRights withCanChangeLicense(Boolean canChangeLicense) {
        this.canChangeLicense = canChangeLicense;
        return this;
    }

    public Boolean isCanViewLicense() {
        return canViewLicense;
    }

    public void setCanViewLicense(Boolean canViewLicense) {
        this.canViewLicense = canViewLicense;
    }

    /**
     * Changes this object and returns it, so callers holding the same reference see the change.
     */
    public LicenseRights withCanViewLicense(Boolean canViewLicense) {
        this.canViewLicense = canViewLicense;
        return this;
    }
}
