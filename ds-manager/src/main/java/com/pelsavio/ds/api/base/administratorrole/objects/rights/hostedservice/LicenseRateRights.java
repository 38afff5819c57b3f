/*
 * Holds two independent nullable flags, one for saving and one for viewing license rates. Each has
 * an is-getter, a setter and a with-method that returns this object for chaining.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "License rate right details.")
@JsonRootName("licenseRateRights")
public class LicenseRateRights {

    /**
     * The two flags are not tied together: setting the save right to true leaves the view right as
     * it was, which is null by default.
     */
    @ApiModelProperty("Right to save license rates.")
    private Boolean canSaveLicenseRates;

    @ApiModelProperty("Right to view license rates.")
    private Boolean canViewLicenseRates;

    public Boolean isCanSaveLicenseRates() {
        return canSaveLicenseRates;
    }

    public void setCanSaveLicenseRates(final Boolean canSaveLicenseRates) {
        this.canSaveLicenseRates = canSaveLicenseRates;
    }

    public LicenseRateRights withCanSaveLicenseRates(final Boolean canSaveLicenseRates) {
        this.canSaveLicenseRates = canSaveLicenseRates;
        return this;
    }

    public Boolean isCanViewLicenseRates() {
        return canViewLicenseRates;
    }

    public void setCanViewLicenseRates(final Boolean canViewLicenseRates) {
        this.canViewLicenseRates = canViewLicenseRates;
    }

    /**
     * Returns this, so both flags can be set in one chain.
     */
    public LicenseRateRights withCanViewLicenseRates(final Boolean canViewLicenseRates) {
        this.canViewLicenseRates = canViewLicenseRates;
        return this;
    }
}
