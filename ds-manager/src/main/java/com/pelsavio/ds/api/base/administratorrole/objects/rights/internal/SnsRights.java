/*
 * Keeps two nullable flags, one for updating SNS status and one for viewing SNS configuration,
 * each with a getter, a setter and a with-method that returns this object for chaining.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.internal;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "{\"description\":\"SNS right details\"," +
        "\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
@JsonRootName(value = "snsRights")
public class SnsRights
{
    /**
     * Null, the initial value, means unset and is distinct from false.
     */
    @ApiModelProperty(value = "Right to update the SNS status.")
    private Boolean canUpdateSnsStatus;
    @ApiModelProperty(value = "Right to view SNS configuration information.")
    private Boolean canViewSnsConfiguration;

    public Boolean isCanUpdateSnsStatus()
    {
        return canUpdateSnsStatus;
    }

    public void setCanUpdateSnsStatus(Boolean canUpdateSnsStatus)
    {
        this.canUpdateSnsStatus = canUpdateSnsStatus;
    }

    /**
     * Example: new SnsRights().withCanUpdateSnsStatus(true) leaves canViewSnsConfiguration null.
     */
    public SnsRights withCanUpdateSnsStatus(Boolean canUpdateSnsStatus)
    {
        this.canUpdateSnsStatus = canUpdateSnsStatus;
        return this;
    }

    public Boolean isCanViewSnsConfiguration()
    {
        return canViewSnsConfiguration;
    }

    public void setCanViewSnsConfiguration(Boolean canViewSnsConfiguration)
    {
        this.canViewSnsConfiguration = canViewSnsConfiguration;
    }

    /**
     * Makes the same assignment as the setter; the only difference is that it returns this.
     */
    public SnsRights withCanViewSnsConfiguration(Boolean canViewSnsConfiguration)
    {
        this.canViewSnsConfiguration = canViewSnsConfiguration;
        return this;
    }
}
