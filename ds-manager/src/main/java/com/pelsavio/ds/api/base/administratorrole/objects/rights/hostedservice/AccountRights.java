/*
 * Holds three nullable flags about accounts: deleting, updating and viewing billing. Each has an
 * is-getter, a setter, and a with-method that assigns the value and returns this object for
 * chaining.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Account right details.")
@JsonRootName("accountRights")
public class AccountRights {

    /**
     * No default value is assigned, so each flag reads null until a setter or with-method supplies
     * one.
     */
    @ApiModelProperty("Right to delete accounts.")
    private Boolean canDeleteAccounts;

    @ApiModelProperty("Right to update accounts.")
    private Boolean canUpdateAccounts;

    @ApiModelProperty("Right to view account billing.")
    private Boolean canViewAccountBilling;

    public Boolean isCanDeleteAccounts() {
        return canDeleteAccounts;
    }

    public void setCanDeleteAccounts(final Boolean canDeleteAccounts) {
        this.canDeleteAccounts = canDeleteAccounts;
    }

    /**
     * Mutates this instance and returns it. For example, new
     * AccountRights().withCanDeleteAccounts(false).withCanViewAccountBilling(true) leaves
     * canUpdateAccounts null.
     */
    public AccountRights withCanDeleteAccounts(final Boolean canDeleteAccounts) {
        this.canDeleteAccounts = canDeleteAccounts;
        return this;
    }

    public Boolean isCanUpdateAccounts() {
        return canUpdateAccounts;
    }

    public void setCanUpdateAccounts(final Boolean canUpdateAccounts) {
        this.canUpdateAccounts = canUpdateAccounts;
    }

    public AccountRights withCanUpdateAccounts(final Boolean canUpdateAccounts) {
        this.canUpdateAccounts = canUpdateAccounts;
        return this;
    }

    /**
     * Passes the stored wrapper back unchanged. A null here means the value was never set on this
     * object.
     */
    public Boolean isCanViewAccountBilling() {
        return canViewAccountBilling;
    }

    public void setCanViewAccountBilling(final Boolean canViewAccountBilling) {
        this.canViewAccountBilling = canViewAccountBilling;
    }

    public AccountRights withCanViewAccountBilling(final Boolean canViewAccountBilling) {
        this.canViewAccountBilling = canViewAccountBilling;
        return this;
    }
}
