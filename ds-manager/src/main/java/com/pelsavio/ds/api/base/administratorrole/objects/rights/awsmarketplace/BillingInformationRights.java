/*
 * Holds a single nullable Boolean flag for viewing billing information, with a getter, a setter
 * and a with-method that assigns it and returns this instance.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.awsmarketplace;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Billing information right details.")
@JsonRootName(value = "billingInformationRights")
public class BillingInformationRights {

    /**
     * Null means unset, and unboxing the getter's null result into a boolean throws
     * NullPointerException.
     */
    @ApiModelProperty(value = "Right to view AWS billing information.")
    private Boolean canViewAWSBillingInformation;

    public Boolean isCanViewAWSBillingInformation() {
        return canViewAWSBillingInformation;
    }

    public void setCanViewAWSBillingInformation(Boolean canViewAWSBillingInformation) {
        this.canViewAWSBillingInformation = canViewAWSBillingInformation;
    }

    public BillingInformationRights withCanViewAWSBillingInformation(Boolean theCanViewAWSBillingInformation) {
        this.canViewAWSBillingInformation = theCanViewAWSBillingInformation;
        return this;
    }
}
