/*
 * Holds a single value, the external ID, in a body rooted at "awsConnectorSettings". The
 * with-method sets it and returns the same instance for chaining.
 */
package com.pelsavio.ds.api.base.awsconnectorsettings.object;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Settings for adding AWS connectors.")
@JsonRootName("awsConnectorSettings")
public class AwsConnectorSettings {

    /**
     * Null stands for the disabled case that the property description names.
     */
    @ApiModelProperty(value = "The external ID to use in the trust policy of a cross-account role for an AWS connector. Absent when external ID retrieval is disabled.")
    private String externalId;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public AwsConnectorSettings withExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }
}
