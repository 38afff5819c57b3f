/*
 * Wraps the billing information rights in one nested object, with a getter, a setter and a
 * with-method that assigns the reference and returns this for chaining; the nested object stays
 * null until set.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.awsmarketplace;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "AWS marketplace rights details.")
@JsonRootName(value = "awsMarketplaceRights")
public class AWSMarketplaceRights {

    @ApiModelProperty(value = "Rights related to billing information.")
    private BillingInformationRights billingInformationRights;

    public BillingInformationRights getBillingInformationRights() {
        return billingInformationRights;
    }

    public void setBillingInformationRights(BillingInformationRights billingInformationRights) {
        this.billingInformationRights = billingInformationRights;
    }

    /**
     * Stores the passed reference itself, so later changes to that object show through this one.
     */
    public AWSMarketplaceRights withBillingInformationRights(BillingInformationRights theBillingInformationRights) {
        this.billingInformationRights = theBillingInformationRights;
        return this;
    }
}
